package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Study keys: a digest of the study and the HTTP session id, so only that session can present it.
 */
public class IMKey
{
	public static class Base64Encoder
	{
		public String encode(byte[] bytes) {
			return Base64.getEncoder().encodeToString(bytes);
		}
	}

	/**
	 * The encoder holds no state, so one instance serves every call.
	 */
	public static final Base64Encoder m_base64Encoder = new Base64Encoder();

	public static String genStudyKey(String study, String sid) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// "|" separates the study from the session id. The key is the 44-character Base64 form
			// of the 32-byte SHA-256 digest.
			return m_base64Encoder.encode(md.digest((study + "|" + sid).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-256, so this is not expected.
			throw new IllegalStateException(e);
		}
	}
}
