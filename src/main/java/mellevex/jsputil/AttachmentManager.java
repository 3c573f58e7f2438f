package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.IMProperties;

/**
 * Which document types each location may show: gui.conf's "attachments.LOCATION", a
 * comma-separated list.
 */
public class AttachmentManager
{
	public enum LOCATION
	{
		THUMBNAILPANEL
	}

	/** The document types the location shows, separated by "|". */
	public static String getAccessInfoForDoctypes(String user, LOCATION location) {
		// An unset key gives no types; the user plays no part in the answer.
		String[] types = IMProperties.readValuesFromFile(IMEnv.GUI_CONF, "attachments." + location.name(), new String[0]);
		return IMProperties.assemble(types, "|");
	}
}
