package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * User-visible texts from messages.properties.
 */
public class LocalizedMessage
{
	static final Properties MESSAGES = new Properties();
	static {
		// getResourceAsStream gives null when the file is missing, and load then throws
		// NullPointerException. Catching it lets the class load with no texts.
		try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages.properties")) {
			MESSAGES.load(in);
		} catch (IOException | NullPointerException e) {
			Helper.ERRORLOG("LocalizedMessage", e.toString());
		}
	}

	/** The text of key, or the key itself when it has none. */
	public static String getSimpleMessage(String key) {
		// A missing text shows its key rather than nothing.
		return MESSAGES.getProperty(key, key);
	}

	/** The text of key with {0}, {1}... replaced by args, each through its format when given. */
	public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean htmlEncode) {
		// MessageFormat treats ' as a quote, so a literal ' in a text must be written ''.
		MessageFormat mf = new MessageFormat(getSimpleMessage(key));
		if (formats != null)
			for (int i = 0; i < formats.length; i++)
				if (formats[i] != null)
					mf.setFormatByArgumentIndex(i, formats[i]);
		String s = mf.format(args);
		// Encoding after formatting encodes the arguments as well.
		return htmlEncode ? Helper.htmlEncode(s) : s;
	}
}
