package mellevex.jsputil;

import mellevex.imsession.IMSession;

public class Defs
{
	IMSession m_is;

	/**
	 * The list is not kept; the filter user is always the signed-in user.
	 */
	public Defs(IMSession is, String list) {
		m_is = is;
	}

	/** The user whose worklist applies: the signed-in user. */
	public String getFilterUser() {
		return m_is.regID;
	}
}
