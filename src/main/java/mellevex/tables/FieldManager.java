package mellevex.tables;

import java.util.Properties;

/**
 * What a table knows of its fields (colids): where they live, their headers and display text.
 */
public abstract class FieldManager
{
	/** The table behind the colid, or null when the colid is unknown. */
	public abstract String getTableName(String colid);

	/**
	 * The column heading for the colid; DataHeader HTML-encodes it.
	 */
	public abstract String getHeaderName(String colid);

	/** The value as scripts read it. */
	public abstract String displayProcessable(String value, String colid);

	/** The value as a person reads it. */
	public abstract String displayText(String value, String colid, Result result, Properties ps);
}
