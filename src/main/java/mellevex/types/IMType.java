package mellevex.types;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * A field type (the Dctypes code): how its values are shown.
 */
public class IMType
{
	protected String m_code;

	protected IMType(String code) {
		m_code = code;
	}

	public static IMType getTypeFor(String code) {
		// Makes a new instance on every call, whatever the code.
		return new IMType(code);
	}

	/** The value as shown; a person name "Family^Given" as "Family, Given"; null as "". */
	public String display(String value) {
		if (value == null)
			return "";
		// Every ^ becomes ", ", so "Doe^John" shows as "Doe, John".
		if ("PN".equals(m_code))
			return value.replace("^", ", ");
		return value;
	}

	public String displayText(String value) {
		return display(value);
	}

	/** The folder, made when missing, of the lists of the given type that owner (a user or "#group") keeps. */
	public static String getFilterDirectoryName(int type, String owner) {
		// The path is FILTER_DIR/type/owner; type 2 and owner "#staff" give FILTER_DIR/2/#staff.
		File dir = new File(IMEnvBase.getEnv("FILTER_DIR") + "/" + type + "/" + owner);
		dir.mkdirs();
		// The path is returned whether or not mkdirs made the folder.
		return dir.getPath();
	}
}
