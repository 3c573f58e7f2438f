package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The query/retrieve configuration, DICOM_VAR/qr.cfg: a section [NAME] for each DICOM_VAR/devices/NAME.cfg
 * with the settings that apply to it (its own, else the global pb-scp.cfg, else the default).
 */
public class ConfigQR
{
	public static void generateQRConfig() {
		String var = IMEnvBase.getEnv("DICOM_VAR");
		String[] files = new File(var + "/devices").list();
		// A missing devices folder gives an empty qr.cfg rather than an error.
		if (files == null)
			files = new String[0];
		// Sorting keeps the sections in name order, so the file is the same across runs.
		Arrays.sort(files);
		// qr.cfg is rewritten whole on each call.
		try (PrintWriter out = new PrintWriter(new FileWriter(var + "/qr.cfg"))) {
			for (String f : files) {
				if (!f.endsWith(".cfg"))
					continue;
				// Strips ".cfg", so "PACS1.cfg" gives the section [PACS1].
				String device = f.substring(0, f.length() - 4);
				Properties settings = new Properties();
				new DeviceConfig(device).fillSettings(settings);
				out.println("[" + device + "]");
				// The TreeMap sorts the keys; Properties keeps no order.
				for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(settings).entrySet())
					out.println(e.getKey() + "=" + e.getValue());
				// A blank line ends each section.
				out.println();
			}
		} catch (IOException e) {
			// The error is only logged, so the file may be left partly written.
			Helper.ERRORLOG("ConfigQR.generateQRConfig", e.toString());
		}
	}
}
