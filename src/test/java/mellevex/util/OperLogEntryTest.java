/*
 * Checks OperLogEntry, which sends each operation as a syslog datagram and, except at OBJECT level
 * in these tests, writes an OperLog row. A UDP socket bound to a free local port receives the
 * syslog line. entry builds entries from field/value pairs, and log sends one and returns the row
 * found above the highest LOGID before the call. assertRow compares chosen columns. Tests cover
 * level mapping, "-" and null fields, message text per action, host formatting and order lookup.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.TestPage;
import mellevex.imsession.IMEnv;
import mellevex.util.OperLogEntry.FIELD;
import mellevex.util.OperLogEntry.LEVEL;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class OperLogEntryTest
{
	/**
	 * Bound once in setUp and shared by all tests.
	 */
	static DatagramSocket s_syslog;
	/**
	 * Syslog text after the tag, set by each log call.
	 */
	String m_line;

	@BeforeClass
	public static void setUp() throws Exception {
		s_syslog = new DatagramSocket(0, InetAddress.getByName("localhost"));
		// receive waits at most 5 s, so a missing datagram fails with a timeout instead of
		// hanging.
		s_syslog.setSoTimeout(5000);
	}

	/**
	 * fieldValues alternates FIELD and String; an odd count throws ArrayIndexOutOfBoundsException
	 * and a wrong type throws ClassCastException.
	 */
	static OperLogEntry entry(LEVEL level, String action, Object... fieldValues) {
		OperLogEntry e = new OperLogEntry(level, action);
		for (int i = 0; i < fieldValues.length; i += 2)
			e.setField((FIELD)fieldValues[i], (String)fieldValues[i + 1]);
		return e;
	}

	/** Logs e as server code does; keeps the syslog text after the tag, returns the new row (column -> value) or null. */
	Map<String, String> log(OperLogEntry e, int level) throws Exception {
		// Highest LOGID before logging, 0 on an empty table, so only rows this call adds are read
		// back.
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select coalesce(max(LOGID), 0) from OperLog");
		rs.next();
		int last = rs.getInt(1);
		// A level of 6 comes out as INFO and 3 as ERROR, as the tests show.
		e.log("localhost", s_syslog.getLocalPort(), level);
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s_syslog.receive(p);
		// Keeps what follows the first ": ", dropping the syslog header and tag; a datagram
		// without it throws ArrayIndexOutOfBoundsException.
		m_line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(": ", 2)[1];
		rs = IMEnv.getDB().createStatement().executeQuery("select * from OperLog where LOGID>" + last);
		// null means no row was written, as for OBJECT-level entries.
		if (!rs.next())
			return null;
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
		return row;
	}

	/**
	 * The column name is used as the failure message.
	 */
	static void assertRow(Map<String, String> row, String... columnValues) {
		for (int i = 0; i < columnValues.length; i += 2)
			assertEquals(columnValues[i], columnValues[i + 1], row.get(columnValues[i]));
	}

	@Test
	public void deleteWritesSyslogLineAndRow() throws Exception {
		Map<String, String> row = log(entry(LEVEL.STUDY, "delete", FIELD.USER, "admin", FIELD.STUDY, "oplog.1",
				FIELD.PNAME, "Doe^John", FIELD.PARTIAL, "yes"), 6);
		// Unset fields print as "-", so each value keeps its position in the line; PARTIAL comes
		// last.
		assertEquals("INFO STUDY delete admin oplog.1 Doe^John - - - - - - - - - yes", m_line);
		// LOGINFO shows Doe^John as "Doe, John" and adds "partial".
		assertRow(row, "LOGTYPE", "INFO", "LOGACTION", "delete", "LOGUSER", "admin", "LOGINFO", "admin partial deleted Doe, John",
				"STYIUID", "oplog.1", "LOGPNAME", "Doe^John", "LOGPARTIAL", "yes", "LOGLEVEL", "STUDY", "ORDERID", null,
				"LOGEVENTDATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		// Only the length of the event time is checked, since its value varies.
		assertEquals(6, row.get("LOGEVENTTIME").length());
	}

	@Test
	public void levels() throws Exception {
		// At OTHER level the STYIUID column stays null even though STUDY is set.
		assertRow(log(entry(LEVEL.OTHER, "signon", FIELD.USER, "admin", FIELD.STUDY, "oplog.1"), 3),
				"LOGTYPE", "ERROR", "LOGINFO", "admin signed on", "LOGLEVEL", "OTHER", "STYIUID", null);
		assertEquals("ERROR OTHER signon admin oplog.1", m_line);
		// OBJECT-level entries reach syslog but write no row; the space in the file name is sent
		// as %20.
		assertNull(log(entry(LEVEL.OBJECT, "delete", FIELD.USER, "admin", FIELD.FNAME, "f 1"), 6));
		assertEquals("INFO OBJECT delete admin - - - - - - - - - - - - f%201", m_line);
		assertRow(log(entry(LEVEL.TIMESTAMP, "timestamp", FIELD.TIMESTAMP_DIFFSECONDS, "5", FIELD.TIMESTAMP_PARENT, "p"), 6),
				"LOGTSDIFF", "5", "LOGTSPARENT", "p", "LOGINFO", "Time difference to parent (p) is 5", "LOGLEVEL", "TIMESTAMP");
	}

	@Test
	public void studyOrderAndFields() throws Exception {
		// The study points to a new order by ORDERNUM; the logged row's ORDERID must equal that
		// order's ORDERID.
		TestPage.sql("delete from SchedulerOrder where ORDERNUM='oplog-ord'",
				"insert into SchedulerOrder (ORDERNUM) values ('oplog-ord')",
				"replace into Dcstudy (STYIUID, PID, PNAME, THEDATE, MODALITY, ORDERNUM) values ('oplog.2', 'P2', 'Roe^Jane', '20240102', 'MR', 'oplog-ord')");
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select ORDERID from SchedulerOrder where ORDERNUM='oplog-ord'");
		rs.next();
		assertRow(log(entry(LEVEL.STUDY, "open", FIELD.USER, "admin", FIELD.STUDY, "oplog.2", FIELD.PNAME, "Roe^Jane",
				FIELD.MODALITY, "MR"), 6), "ORDERID", rs.getString(1), "LOGINFO", "admin opened Roe, Jane [MR]");
		Properties fields = new Properties();
		// Collects log fields from the study row; a TreeMap sorts them so the string comparison is
		// stable.
		OperLogEntry.makeLogFieldsFromStudyOrPACSOrder(null, "oplog.2", fields, null);
		assertEquals("{0LLP=Roe^Jane, 0LMO=MR, 0LPD=P2, 0LSD=20240102, 0LTA=STUDY, SYUI=oplog.2}", new TreeMap<Object, Object>(fields).toString());
	}

	@Test
	public void messages() throws Exception {
		// PARTIAL "-" counts as unset: no "partial" in the text and a null column.
		assertRow(log(entry(LEVEL.STUDY, "delete", FIELD.USER, "admin", FIELD.PNAME, "Doe^John", FIELD.PARTIAL, "-"), 6),
				"LOGINFO", "admin deleted Doe, John", "LOGPARTIAL", null);
		OperLogEntry fax = entry(LEVEL.STUDY, "fax", FIELD.USER, "admin", FIELD.STUDY, "oplog.1", FIELD.PNAME, "Doe^John",
				FIELD.MODALITY, "CT", FIELD.STUDYDATE, "20240101", FIELD.FAX_NUMBER, "555");
		assertRow(log(fax, 6), "LOGINFO", "admin faxed the report of Doe, John [CT] [20240101] to the fax number: 555");
		fax.setField(FIELD.MESSAGE, "busy");
		// Once MESSAGE is set, the text becomes a PROBLEM line ending with ", BUT: " and the
		// message.
		assertRow(log(fax, 6), "LOGINFO", "PROBLEM: admin tried to fax the report of the study oplog.1] to the fax number: 555, BUT: busy");
		OperLogEntry fwd = entry(LEVEL.OTHER, "reportfwd", FIELD.USER, "admin", FIELD.PNAME, "Doe^John", FIELD.HOST, "pacs.local.104.AET1");
		// A host of the form name.port.AET becomes "name:port [AEtitle: AET]"; a plain host is
		// stored as given and null gives a null column. A missing modality prints as [-].
		assertRow(log(fwd, 6), "LOGHOST", "pacs.local:104 [AEtitle: AET1]", "LOGINFO", "admin forwarded the report of Doe, John [-]");
		fwd.setField(FIELD.HOST, "pacs");
		assertRow(log(fwd, 6), "LOGHOST", "pacs");
		fwd.setField(FIELD.HOST, null);
		assertRow(log(fwd, 6), "LOGHOST", null, "LOGINFO", "admin forwarded the report of Doe, John [-]");
		// An entry built without arguments logs action "-" at level OTHER, with the message as its
		// text.
		OperLogEntry note = new OperLogEntry();
		note.setField(FIELD.MESSAGE, "note");
		assertRow(log(note, 6), "LOGACTION", "-", "LOGINFO", "note", "LOGLEVEL", "OTHER");
		// "Adding bob" yields the change record "User added: bob", while "Skipping bob" yields a
		// different text and no change record.
		OperLogEntry users = entry(LEVEL.OTHER, "importusers", FIELD.USER_MODIFIED, "Adding bob");
		assertRow(log(users, 6), "LOGINFO", "Adding user bob", "LOGCHANGES", "User added: bob");
		users.setField(FIELD.USER_MODIFIED, "Skipping bob");
		assertRow(log(users, 6), "LOGINFO", "Skipping existing user bob", "LOGCHANGES", null);
	}
}
