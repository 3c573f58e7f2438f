package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings: the environment variable of the same name, else the default in imenv.properties.
 */
public class IMEnvBase
{
	static final Properties DEFAULTS = new Properties();
	static {
		// Without the resource there are no defaults, and getEnv returns null for unset variables.
		try (InputStream in = IMEnvBase.class.getResourceAsStream("/imenv.properties")) {
			if (in != null)
				DEFAULTS.load(in);
		} catch (IOException e) {
			System.err.println("IMEnvBase: " + e);
		}
	}

	public static String getEnv(String key) {
		String value = System.getenv(key);
		// A variable set to an empty string still wins over the default.
		return value != null ? value : DEFAULTS.getProperty(key);
	}
}
