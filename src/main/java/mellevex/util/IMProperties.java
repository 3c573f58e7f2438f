package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties read from and written to configuration files.
 */
public class IMProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/** Loads the file if it exists. */
	public void recRead(String filename) {
		File f = new File(filename);
		// A missing file, or a folder of that name, leaves the properties as they are.
		if (!f.isFile())
			return;
		try (InputStream in = new FileInputStream(f)) {
			// load adds to the keys already held and replaces equal ones, so files read in turn
			// let the later one win.
			load(in);
		} catch (IOException e) {
			// A read error is logged, not thrown.
			Helper.ERRORLOG("IMProperties.recRead", filename + ": " + e);
		}
	}

	public void recWrite(String filename) {
		File f = new File(filename);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			// With a null comment, store writes only its date comment line as a header.
			store(out, null);
		} catch (IOException e) {
			Helper.ERRORLOG("IMProperties.recWrite", filename + ": " + e);
		}
	}

	/** The comma-separated values of key in the file, or the defaults when it has none. */
	public static String[] readValuesFromFile(String filename, String key, String[] defaults) {
		IMProperties p = new IMProperties();
		p.recRead(filename);
		String value = p.getProperty(key);
		if (value == null)
			return defaults;
		// "a, b ,c" gives [a, b, c]. An empty value gives one empty string, not the defaults.
		String[] values = value.split(",");
		for (int i = 0; i < values.length; i++)
			values[i] = values[i].trim();
		return values;
	}

	public static String assemble(String[] values, String separator) {
		// With separator "," this gives text that readValuesFromFile splits back into the same
		// values, trimmed.
		return String.join(separator, values);
	}
}
