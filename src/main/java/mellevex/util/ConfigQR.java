package mellevex.util;

public class ConfigQR
{
	public static void generateQRConfig() {
		throw new UnsupportedOperationException("issue 7");
	}
}
