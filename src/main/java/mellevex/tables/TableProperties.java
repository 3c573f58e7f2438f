package mellevex.tables;

import java.util.Properties;

/**
 * The pages and settings a table links to; "page.NAME" gives a page's URL.
 */
public class TableProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null when no such property is set; getPage("edit") reads "page.edit".
	 */
	public String getPage(String name) {
		return getProperty("page." + name);
	}
}
