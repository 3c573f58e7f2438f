package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Whether the user may open a study: with a key made for this session, with right A, or because
 * the study is in the user's worklist.
 */
public class Check
{
	String m_study;
	String m_key;

	public Check(String study, String key) {
		m_study = study;
		m_key = key;
	}

	public String getStudy() {
		return m_study;
	}

	public String getKey() {
		return m_key;
	}

	/** Null when the user may open the study, else the message why not. */
	public String hasAccess(IMSession is, WorklistResult worklist) {
		// The study must exist first, so an unknown uid gets its own message even with a valid
		// key.
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement("select STYIUID from Dcstudy where STYIUID=?");
			st.setString(1, m_study);
			ResultSet rs = st.executeQuery();
			boolean exists = rs.next();
			rs.close();
			if (!exists)
				return "The study " + m_study + " does not exist.";
		} catch (SQLException e) {
			Helper.ERRORLOG("Check", Helper.throwable2String(e));
			// A database error refuses access.
			return "The study " + m_study + " cannot be checked.";
		}
		// Only a key made from this study and is._sid matches, so a key from another session is
		// refused.
		if (m_key != null && m_key.equals(IMKey.genStudyKey(m_study, is._sid)))
			return null;
		// Right A, or the study being in the given worklist, is enough. A null worklist grants
		// nothing.
		if (is.hasRight("A") || (worklist != null && worklist.contains(m_study)))
			return null;
		return "You are not allowed to open the study " + m_study + ".";
	}

	/** Null when the user has the rights to open studies as asked, else the message why not. */
	public static String checkRights(IMSession is, boolean transcribe, boolean editReport) {
		// Right O is needed in every case. Only editReport asks for a further right, R.
		if (!is.hasRight("O"))
			return "You have no right to open studies.";
		if (editReport && !is.hasRight("R"))
			return "You have no right to edit reports.";
		return null;
	}
}
