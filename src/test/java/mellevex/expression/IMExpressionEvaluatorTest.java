/*
 * Checks that a formula gets the same type and value from the evaluator as from its SQL run by the
 * database. The data is one filled study, one empty study and one scheduler order, written once
 * before the tests. Each case builds a fresh context, which collects the fields the formula reads
 * in m_colids. Errors are checked by message prefix.
 */
package mellevex.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellevex.TestPage;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

public class IMExpressionEvaluatorTest
{
	/**
	 * UID is the filled study; EMPTY has only its uid and a NULL status.
	 */
	static final String UID = "1.2.999.6", EMPTY = "1.2.999.7";
	final IMExpressionEvaluator ev = new IMExpressionEvaluator();

	@BeforeClass
	public static void rows() throws Exception {
		String log = " (LOGSTATE, LOGEVENTDATE, LOGEVENTTIME, STYIUID, ORDERID) values ";
		// Deletes come first so a rerun can insert the same keys again. Order 9006's state-3 times
		// are 20240102 110000 in OperLog and 20231231 090000 in the archive. The other rows add
		// states 2, 4 and 5 for the at-most and at-least functions.
		TestPage.sql("delete from Dcstudy where STYIUID='" + UID + "'", "delete from SchedulerOrder where ORDERID=9006",
				"delete from OperLog where ORDERID=9006", "delete from OperLogArchive where ORDERID=9006",
				"insert into Dcstudy (STYIUID, PNAME, PBDATE, THEDATE, MAINST, CHANGED) values ('" + UID
						+ "', 'Doe^John', '19800515', '20240115', 3, 'Y')",
				"insert into SchedulerOrder (ORDERID, ORDERNUM) values (9006, 'ORD-6')",
				"insert into OperLog" + log + "('3', '20240102', '110000', '" + UID + "', 9006), ('2', '20240104', '130000', '"
						+ UID + "', 9006), ('5', '20240101', '100000', '" + UID + "', 9006)",
				"insert into OperLogArchive" + log + "('3', '20231231', '090000', '" + UID + "', 9006), ('4', '20231229', '070000', '"
						+ UID + "', 9006)");
		for (String q : new String[] { "delete from Dcstudy where STYIUID=?", "insert into Dcstudy (STYIUID, MAINST) values (?, NULL)" }) {
			PreparedStatement st = IMEnv.getDB().prepareStatement(q);
			st.setString(1, EMPTY);
			st.executeUpdate();
		}
	}

	static IMExpressionContextLayout cxt(String layout) {
		// Only the schOrder layout takes the order id 9006; all others read the study UID.
		return new IMExpressionContextLayout(new IMSession("admin"), layout, "schOrder".equals(layout) ? "9006" : UID);
	}

	String select(String f, IMExpressionContextLayout c) throws Exception {
		return select(f, c, UID);
	}

	/** The formula's SQL run by MariaDB for the layout's record: the order, or the study uid. */
	String select(String f, IMExpressionContextLayout c, String uid) throws Exception {
		// For schOrder the uid is unused and the single order row is read.
		boolean order = "schOrder".equals(c.getLayoutType());
		PreparedStatement st = IMEnv.getDB().prepareStatement("select " + ev.getSQL(f, c) + " from "
				+ (order ? "SchedulerOrder where ORDERID=9006" : "Dcstudy where STYIUID=?"));
		if (!order)
			st.setString(1, uid);
		ResultSet rs = st.executeQuery();
		// The row is assumed to exist; rows() creates it.
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void formulaOfAStudy() throws Exception {
		IMExpressionContextLayout c = cxt("pacsStudy");
		String f = "if(STAT > 2, PNAM, \"-\")";
		assertEquals("string", ev.checkSyntax(f, c));
		assertEquals("Doe^John", select(f, c));
		// The fields come in the order the formula names them. STAT is 3, so the if yields the raw
		// PNAM.
		assertEquals(List.of("STAT", "PNAM"), List.copyOf(c.m_colids));
		assertEquals("Doe^John", ev.getValue(f, c));
	}

	/** Type, value, and the same value from MariaDB running the SQL. */
	@Test
	public void functionsTypesAndValues() throws Exception {
		// "1=1 | 1=1 & 1=2" gives 0, matching (true | true) & false, so & does not bind tighter
		// than |. "2*3-STAT/2" is 6 - 3/2 = 4.5, and results carry the decimals the database
		// prints: four for one division, eight for "12/2/3". "\"B\" < \"a\"" holds only when case
		// counts, since 'B' precedes 'a'. count skips the unset ACCN and "".
		String[][] cases = {
			{ "1+2*3", "number", "7" }, { "(1+2)*3", "number", "9" }, { "10-4-3", "number", "3" },
			{ "12/2/3", "number", "2.00000000" }, { "2*3-STAT/2", "number", "4.5000" },
			{ "1=1 | 1=1 & 1=2", "boolean", "0" }, { "not(1=2) & (2>1)", "boolean", "1" },
			{ "\"a\"+\"b\"", "string", "ab" }, { "\"1+(\\\"2\\\\\" + \"it's\"", "string", "1+(\"2\\it's" },
			{ "if(1<2, \"y\", \"n\")", "string", "y" }, { "\"B\" < \"a\"", "boolean", "1" },
			{ "min(3,1,2)", "number", "1" }, { "max(3,1,2)", "number", "3" }, { "sum(1,2.5)", "number", "3.5" },
			{ "avg(1,2)", "number", "1.5000" }, { "count(1, ACCN, \"\", PNAM)", "number", "2" },
			{ "countif(1<2, 2<1, 1=1)", "number", "2" }, { "hasvalue(ACCN) ^ hasvalue(PNAM)", "boolean", "1" },
			{ "STDA", "datetime", "20240115000000" }, { "max(STDA, PBDT) = STDA", "boolean", "1" },
			{ "age(STDA) < age(PBDT)", "boolean", "1" }, { "curdatetime() > STDA", "boolean", "1" },
			{ "not(CHGD)", "boolean", "0" },
		};
		for (String[] k : cases) {
			IMExpressionContextLayout c = cxt("pacsStudy");
			assertEquals(k[0], k[1], ev.checkSyntax(k[0], c));
			assertEquals(k[0], k[2], ev.getValue(k[0], c));
			assertEquals(k[0], k[2], select(k[0], c));
		}
	}

	/** A study without birth date and status: empty fields, or a division by zero, give the empty value, as the SQL gives NULL. */
	@Test
	public void valuesOverEmptyFields() throws Exception {
		for (String f : new String[] { "age(PBDT)", "STAT + 1", "STAT / 0", "if(hasvalue(PBDT), age(PBDT), 0)" }) {
			IMExpressionContextLayout c = new IMExpressionContextLayout(new IMSession("admin"), "pacsStudy", EMPTY);
			// Objects.toString maps SQL NULL to "", the value getValue is expected to give; "STAT
			// / 0" is NULL in SQL.
			assertEquals(f, Objects.toString(select(f, c, EMPTY), ""), ev.getValue(f, c));
		}
	}

	/** The log rows' times, from the live log first (max) or the archive first (min). */
	@Test
	public void stateTimesInSQL() throws Exception {
		// maxstatetime("3") takes the latest state-3 time over both logs, and minstatetime the
		// earliest. atmoststatemaxtime takes the latest of states up to 3 (20240104, state 2).
		// atleaststatemintime takes the earliest of states from 3 up (20231229, state 4).
		String[][] cases = { { "maxstatetime(\"3\")", "20240102110000" }, { "minstatetime(\"3\")", "20231231090000" },
			{ "atmoststatemaxtime(\"3\")", "20240104130000" }, { "atleaststatemintime(\"3\")", "20231229070000" } };
		for (String layout : new String[] { "pacsStudy", "schOrder" })
			for (String[] k : cases) {
				IMExpressionContextLayout c = cxt(layout);
				assertEquals(k[0], "datetime", ev.checkSyntax(k[0], c));
				assertEquals(layout + k[0], k[1], select(k[0], c));
				// The only field read is the record's key, 0ZID for orders and SYUI for studies;
				// the "3" is a literal.
				assertEquals(List.of(layout.equals("schOrder") ? "0ZID" : "SYUI"), List.copyOf(c.m_colids));
			}
		assertEquals("ORD-6", ev.getValue("0ZNR", cxt("schOrder")));
	}

	@Test
	public void errors() throws Exception {
		String[][] cases = { { "(1+2", "Bracket mismatch!" }, { "1+2)", "Bracket mismatch!" }, { "1+\"a", "Quote mismatch!" },
			{ "x(1)", "Undefined function: x" }, { "+1", "Left parameter of operator '+' is missing" },
			{ "1*", "Right parameter of operator '*' is missing" },
			{ "1+\"a\"", "Function 'add' called with wrong number or type of parameters: (number, string)" },
			{ "min()", "Function 'min' called with wrong number or type of parameters: ()" },
			{ "if(1=1, 1, \"a\")", "Function 'if' called with wrong number or type of parameters: (boolean, number, string)" },
			{ "maxstatetime(3)", "Function 'maxstatetime' called with illegal type: number" },
			{ "minstatetime(\"3\", \"4\")", "Function 'minstatetime' called with 2 parameters" },
			{ "0ZID", "Field '0ZID' does not exist" } };
		for (String[] k : cases)
			assertError(k[0], k[1], cxt("pacsStudy"));
		// The state-time functions are refused outside order and study layouts, here in the report
		// layout.
		assertError("atleaststatemintime(\"3\")", "Function 'atleaststatemintime' can only be used at SchedulerOrder or Study layouts.",
				cxt("report"));
	}

	void assertError(String f, String message, IMExpressionContext c) {
		try {
			ev.checkSyntax(f, c);
			fail(f);
		} catch (IMException e) {
			// Only the message's start is compared, so an error may add detail after the expected
			// text.
			assertEquals(f, message, e.getMessage().substring(0, Math.min(message.length(), e.getMessage().length())));
		}
	}
}
