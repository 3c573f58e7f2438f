/*
 * Reads the CHANGED column of the study's Dcstudy row, found by its uid.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The changed flag of a study: "Y" when it changed after it was read.
 */
public class IMTypeCHGD extends IMType
{
	protected IMTypeCHGD(String code) {
		super(code);
	}

	public static boolean isIndicatedAsChanged(String study) {
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement("select CHANGED from Dcstudy where STYIUID=?");
			st.setString(1, study);
			ResultSet rs = st.executeQuery();
			// False when no row matches or CHANGED holds anything but "Y". An SQL error is logged
			// and also yields false.
			boolean changed = rs.next() && "Y".equals(rs.getString(1));
			rs.close();
			return changed;
		} catch (SQLException e) {
			Helper.ERRORLOG("IMTypeCHGD", Helper.throwable2String(e));
			return false;
		}
	}
}
