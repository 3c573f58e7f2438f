package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.types.date.IMTypeDA_TM;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The leaves of a formula in a layout of one study (pacsStudy) or order (schOrder): a quoted string,
 * a number, or a colid of the layout's table, whose value is the record's.
 */
public class IMExpressionContextLayout extends IMExpressionContext
{
	/** The colids a query must select. */
	public Set<String> m_colids = new LinkedHashSet<String>();

	String m_layoutType;
	DBLayoutDataSource m_ds;

	/** key: the study UID, or for schOrder the order id. */
	public IMExpressionContextLayout(IMSession is, String layoutType, String key) {
		m_layoutType = layoutType;
		boolean order = "schOrder".equals(layoutType);
		// Only schOrder reads SchedulerOrder by 0ZID; any other layout type, null included, reads
		// Dcstudy by SYUI.
		m_ds = new DBLayoutDataSource(is, null, order ? "SchedulerOrder" : "Dcstudy", order ? "0ZID" : "SYUI", key);
	}

	public String getLayoutType() {
		return m_layoutType;
	}

	public String getType(String leaf) throws IMException {
		return leaf(leaf, 0);
	}

	public String getSQL(String leaf) throws IMException {
		return leaf(leaf, 1);
	}

	public String getValue(String leaf) throws IMException {
		return leaf(leaf, 2);
	}

	/**
	 * The type (mode 0), SQL (1) or value (2) of a leaf. An empty leaf is the empty string; a
	 * boolean field is true when it holds "Y"; a field without value is "".
	 */
	String leaf(String leaf, int mode) throws IMException {
		// && binds tighter than ||: the empty leaf, or a quoted leaf of at least two characters. A
		// lone quote falls through to the field lookup.
		if (leaf.isEmpty() || leaf.length() > 1 && leaf.startsWith("\"") && leaf.endsWith("\"")) {
			// Each backslash escape is reduced to its character: \" becomes " and \\ becomes \.
			String s = leaf.isEmpty() ? "" : leaf.substring(1, leaf.length() - 1).replaceAll("\\\\(.)", "$1");
			// In SQL, backslashes and single quotes are escaped again: a'b becomes 'a''b'.
			return mode == 0 ? "string" : mode == 1 ? "'" + s.replace("\\", "\\\\").replace("'", "''") + "'" : s;
		}
		try {
			// Anything BigDecimal parses is a number, such as -0.5 or 1e3; its SQL and value are
			// the leaf text itself.
			new BigDecimal(leaf);
			return mode == 0 ? "number" : leaf;
		} catch (NumberFormatException e) {
		}
		IMSQLFieldManager fm = m_ds.getFieldManager();
		String type = fm.getFormulaType(leaf);
		if (type == null)
			throw new IMException("Field '" + leaf + "' does not exist");
		if (mode == 0)
			return type;
		if (mode == 1) {
			// Only SQL mode records the colid, so the query selects exactly the fields the SQL
			// uses.
			m_colids.add(leaf);
			String col = fm.getTableName(leaf) + "." + fm.getColumnName(leaf);
			// Booleans become 1 or 0 in SQL, and a NULL string column becomes '', matching the
			// values below.
			return type.equals("datetime") ? IMTypeDA_TM.getMySQLClause(col) : type.equals("boolean") ? "(" + col + "='Y')"
					: type.equals("string") ? "ifnull(" + col + ",'')" : col;
		}
		String v = m_ds.getValue(leaf);
		v = v == null ? "" : v;
		// A value of 8 digits gets 000000 appended, the start of that day; booleans become 1 or 0.
		return type.equals("datetime") && v.length() == 8 ? v + "000000" : type.equals("boolean") ? ("Y".equals(v) ? "1" : "0") : v;
	}
}
