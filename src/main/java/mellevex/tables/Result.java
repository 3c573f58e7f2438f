package mellevex.tables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a table: each row maps colids to values; next() walks them.
 */
public abstract class Result
{
	public TableParams m_tableParams;

	/** The colid whose value identifies a row. */
	protected String m_idField;
	protected List<Map<String, String>> m_rows = new ArrayList<Map<String, String>>();
	/**
	 * -1 is before the first row; next() must run before getValue.
	 */
	protected int m_cursor = -1;

	public boolean next() {
		// Stops on the last row without moving, so later calls keep returning false.
		if (m_cursor + 1 >= m_rows.size())
			return false;
		m_cursor++;
		return true;
	}

	public void reset() {
		m_cursor = -1;
	}

	public String getValue(String colid, String def) {
		// With no current row, the ArrayList get throws IndexOutOfBoundsException.
		String value = m_rows.get(m_cursor).get(colid);
		return value == null ? def : value;
	}

	public String getValue(String colid) {
		return getValue(colid, null);
	}

	/** Throws a RuntimeException when the rows have no id. */
	public String getRowID() {
		if (m_idField == null)
			throw new IllegalStateException("no row id");
		return getValue(m_idField);
	}

	/** The number of rows of the whole result, over all pages. */
	public abstract int countAll();

	/** Reads the rows of the current page. */
	public abstract void generateResult();
}
