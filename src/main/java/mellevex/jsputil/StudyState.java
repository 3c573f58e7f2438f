/*
 * Captures a study's state at one moment so two captures can be compared: the time checksum from
 * GetpbsToolbox plus the MAINST and RPSTATUS columns of its Dcstudy row. Equality and hashing use
 * exactly these three values, so two captures are equal only when none of them changed.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * What a viewer saw of a study: the checksum of its objects' times, its status and its report
 * status.
 */
public class StudyState implements Serializable
{
	private static final long serialVersionUID = 1L;

	String m_timeCheckSum;
	String m_status;
	String m_reportStatus;

	public StudyState(ViewSessionProps vsp, String study, IMSession is) throws SQLException {
		m_timeCheckSum = GetpbsToolbox.getTimeCheckSum(study);
		PreparedStatement st = IMEnv.getDB().prepareStatement("select MAINST, RPSTATUS from Dcstudy where STYIUID=?");
		st.setString(1, study);
		ResultSet rs = st.executeQuery();
		// When no Dcstudy row matches, both statuses stay null, and Objects.equals counts two
		// nulls as equal.
		if (rs.next()) {
			m_status = rs.getString(1);
			m_reportStatus = rs.getString(2);
		}
		rs.close();
	}

	public boolean equals(Object o) {
		if (!(o instanceof StudyState))
			return false;
		StudyState s = (StudyState)o;
		return Objects.equals(m_timeCheckSum, s.m_timeCheckSum) && Objects.equals(m_status, s.m_status)
				&& Objects.equals(m_reportStatus, s.m_reportStatus);
	}

	public int hashCode() {
		return Objects.hash(m_timeCheckSum, m_status, m_reportStatus);
	}
}
