package mellevex.layout;

import java.util.Properties;

/**
 * A part of a page layout; a macro draws it.
 */
public class LayoutPart
{
	/**
	 * The properties are not kept; the part holds no state.
	 */
	public LayoutPart(Properties props) {
	}
}
