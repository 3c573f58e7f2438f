/*
 * Wraps one row map as a result with the cursor already on that row, so getValue works at once and
 * next() returns false.
 */
package mellevex.tables;

import java.util.Map;

/**
 * One row, read locally or from another server.
 */
public class SingleRowResult extends Result
{
	String m_recordSource;

	public SingleRowResult(Map<String, String> row, String idField, String recordSource) {
		m_rows.add(row);
		m_idField = idField;
		m_recordSource = recordSource;
		m_cursor = 0;
	}

	public String getRecordSource() {
		return m_recordSource;
	}

	public int countAll() {
		return 1;
	}

	/**
	 * Puts the cursor back onto the single row.
	 */
	public void generateResult() {
		m_cursor = 0;
	}
}
