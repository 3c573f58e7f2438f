package mellevex.tables;

public class Column
{
	DataHeader m_header;
	public Cell m_cell;
	String m_field;
	Footer m_footer;

	public Column(DataHeader header, Cell cell, String field) {
		m_header = header;
		m_cell = cell;
		m_field = field;
	}

	public DataHeader getHeader() { return m_header; }
	public Cell getCell() { return m_cell; }
	/** Null: no footer of its own. */
	public Footer getFooter() { return m_footer; }
}
