package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StudyToolbox
{
	/** One line per object file of the study: its name and the time it was last written. */
	public static String[] getCurrentFingerprint(String study) throws SQLException {
		String folder = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		// Ordered by file name, so an unchanged study gives the same lines in the same order.
		PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from Dcobject where STYIUID=? order by FNAME");
		st.setString(1, study);
		ResultSet rs = st.executeQuery();
		List<String> lines = new ArrayList<String>();
		while (rs.next())
			lines.add(rs.getString(1) + " " + new File(folder, rs.getString(1)).lastModified());
		rs.close();
		return lines.toArray(new String[0]);
	}
}
