package mellevex.expression;

/**
 * A parsed formula or part of one: its type (string, number, boolean, datetime), its SQL, its
 * formula text and its value, as far as the mode that made it fills them.
 */
public class IMExpression
{
	/**
	 * Any of type, SQL, formula and value may be null, depending on which mode built the
	 * expression.
	 */
	String m_type;
	String m_sql;
	String m_formula;
	String m_value;

	public IMExpression(String type) {
		this(type, null, null, null);
	}

	public IMExpression(String type, String sql) {
		this(type, sql, null, null);
	}

	public IMExpression(String type, String sql, String formula) {
		this(type, sql, formula, null);
	}

	/**
	 * All shorter constructors end here with nulls for what they leave out.
	 */
	public IMExpression(String type, String sql, String formula, String value) {
		m_type = type;
		m_sql = sql;
		m_formula = formula;
		m_value = value;
	}

	public String getType() { return m_type; }
	public String getSQL() { return m_sql; }
	/**
	 * The SQL is the only field that can change after construction.
	 */
	public void setSQL(String sql) { m_sql = sql; }
	public String getFormula() { return m_formula; }
	public String getValue() { return m_value; }
}
