package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The settings of a DICOM device, from DICOM_VAR/devices/NAME.cfg.
 */
public class DotcomConfig
{
	IMProperties m_props = new IMProperties();

	/**
	 * The file is read once here; later changes to it are not seen by this object.
	 */
	DotcomConfig(String device) {
		m_props.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg");
	}

	/** The device this process runs as, named by setting SELF_DEVICE. */
	public static DotcomConfig selfDevice() throws IMException {
		String device = IMEnvBase.getEnv("SELF_DEVICE");
		if (device == null || device.length() == 0)
			throw new IMException("No device is set for this process (SELF_DEVICE).");
		return new DotcomConfig(device);
	}

	/** A device that only writes the database: a DICOM process. */
	public boolean isDbOnly() {
		String value = m_props.getProperty("DB_ONLY");
		// Only exactly "true" or "YES" count; "yes", "TRUE" or a missing key give false.
		return "true".equals(value) || "YES".equals(value);
	}
}
