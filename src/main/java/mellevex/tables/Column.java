/*
 * Holds a table column's parts: the header printed above it, the cell drawn in each row, and an
 * optional footer.
 */
package mellevex.tables;

public class Column
{
	DataHeader m_header;
	public Cell m_cell;
	Footer m_footer;

	public Column(DataHeader header, Cell cell, String field) {
		m_header = header;
		m_cell = cell;
	}

	public DataHeader getHeader() { return m_header; }
	public Cell getCell() { return m_cell; }
	/** Null: no footer of its own. */
	public Footer getFooter() { return m_footer; }
}
