package mellevex.layout;

import java.util.Properties;

/**
 * A part of a page layout; a macro draws it.
 */
public class LayoutPart
{
	protected Properties m_props;

	public LayoutPart(Properties props) {
		m_props = props == null ? new Properties() : props;
	}
}
