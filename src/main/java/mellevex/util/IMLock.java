package mellevex.util;

import mellevex.imsession.IMSession;

public class IMLock
{
	/** The lock id of the session, made on first use. */
	public static String getLockIDFromIS(IMSession is) {
		// Kept in the session variables, so every call in one session returns the same id.
		String id = is.sessionVariables.getProperty("IMLockID");
		if (id == null) {
			id = Lock.generateID();
			is.sessionVariables.setProperty("IMLockID", id);
		}
		return id;
	}
}
