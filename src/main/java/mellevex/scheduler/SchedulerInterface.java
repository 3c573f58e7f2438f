package mellevex.scheduler;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The operations log table and the orders, as the log sees them.
 */
public class SchedulerInterface
{
	/** The log's colids; SYUI and 0ZID name columns that the log table has too. */
	static final IMSQLFieldManager FM = new IMSQLFieldManager("Dcfields", "Dctypes",
			new String[] { "OperLog", "Dcstudy", "SchedulerOrder" });

	/** log colid, study colid */
	static final String[] SIMPLE = { "0LLP", "PNAM", "SYUI", "SYUI", "0LPD", "PAID", "0LLA", "ACCN",
			"0LMO", "MODA", "0LDS", "SDES", "0LSD", "STDA" };

	/** Inserts one row of the fields (colid -> value) with the date and time now. */
	public static void logIntoTable(IMSession is, Properties fields) {
		// The first 8 characters (yyyyMMdd) go to 0LED, the last 6 (HHmmss) to 0LET; the caller's
		// fields are changed.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		fields.setProperty("0LED", now.substring(0, 8));
		fields.setProperty("0LET", now.substring(8));
		String columns = "", marks = "";
		List<String> values = new ArrayList<String>();
		// Colids with no column in the manager's tables are skipped; columns, marks and values
		// stay in one order.
		for (String colid : fields.stringPropertyNames()) {
			String column = FM.getColumnName(colid);
			if (column == null)
				continue;
			// Every column but the first is preceded by a comma.
			columns += (values.isEmpty() ? "" : ",") + column;
			marks += (values.isEmpty() ? "?" : ",?");
			values.add(fields.getProperty(colid));
		}
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement(
					"insert into " + FM.getTableName("0LED") + " (" + columns + ") values (" + marks + ")");
			for (int i = 0; i < values.size(); i++)
				st.setString(i + 1, values.get(i));
			st.executeUpdate();
			st.close();
		} catch (SQLException e) {
			Helper.ERRORLOG("SchedulerInterface", "Couldn't log: " + Helper.throwable2String(e));
		}
	}

	/** Adds the id (0ZID) of the order with the given number. */
	public static void makeLogFieldsFromOrder(IMSession is, String orderNumber, Properties fields) {
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement("select ORDERID from SchedulerOrder where ORDERNUM=?");
			st.setString(1, orderNumber);
			ResultSet rs = st.executeQuery();
			// Only the first matching order is used; none leaves 0ZID unset.
			if (rs.next())
				fields.setProperty("0ZID", rs.getString(1));
			st.close();
		} catch (SQLException e) {
			Helper.ERRORLOG("SchedulerInterface", "Couldn't get the order: " + Helper.throwable2String(e));
		}
	}

	/** Adds the study's name, ids, modality, description and date to the log colids. */
	public static void fillLogFieldsWithSimpleData(DBLayoutDataSource ds, String table, String layout, Properties fields) {
		// SIMPLE holds pairs: the log colid at even indexes, the study colid read from the source
		// after it. A null value leaves the log field unset.
		for (int i = 0; i < SIMPLE.length; i += 2) {
			String value = ds.getValue(SIMPLE[i + 1]);
			if (value != null)
				fields.setProperty(SIMPLE[i], value);
		}
	}
}
