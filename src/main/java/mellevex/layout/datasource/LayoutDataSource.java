package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * Where a layout's values come from.
 */
public abstract class LayoutDataSource
{
	protected IMSession m_is;
	protected LayoutDataSource m_parent;

	public LayoutDataSource(IMSession is, LayoutDataSource parent) {
		m_is = is;
		m_parent = parent;
	}

	public IMSession getSession() {
		return m_is;
	}

	/** The value of the colid, or null. */
	public abstract String getValue(String colid);
}
