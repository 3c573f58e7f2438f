package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * Where a layout's values come from.
 */
public abstract class LayoutDataSource
{
	protected IMSession m_is;

	/**
	 * The parent is not kept; values come only from this source.
	 */
	public LayoutDataSource(IMSession is, LayoutDataSource parent) {
		m_is = is;
	}

	public IMSession getSession() {
		return m_is;
	}

	/** The value of the colid, or null. */
	public abstract String getValue(String colid);
}
