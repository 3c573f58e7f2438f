package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMSQLFieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of a table, the one whose key colid has the given value; read on first use.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
	/**
	 * One field manager per table, shared by every source; access goes through a lock on the map.
	 */
	static final Map<String, IMSQLFieldManager> MANAGERS = new HashMap<String, IMSQLFieldManager>();

	String m_table;
	String m_keyColid;
	String m_key;
	IMSQLFieldManager m_fm;
	/** column -> value; null when there is no such row */
	Map<String, String> m_row;
	/**
	 * Set before the query, so a failing query runs only once and m_row stays null.
	 */
	boolean m_read;

	public DBLayoutDataSource(IMSession is, LayoutDataSource parent, String table, String keyColid, String key) {
		super(is, parent);
		m_table = table;
		m_keyColid = keyColid;
		m_key = key;
		synchronized (MANAGERS) {
			m_fm = MANAGERS.computeIfAbsent(table, t -> new IMSQLFieldManager("Dcfields", "Dctypes", new String[] { t }));
		}
	}

	public IMSQLFieldManager getFieldManager() {
		return m_fm;
	}

	/** The value of a colid of the table in the row; null when there is no such row or colid. */
	public String getValue(String colid) {
		try {
			if (!m_read) {
				m_read = true;
				PreparedStatement st = IMEnv.getDB().prepareStatement(
						"select * from " + m_table + " where " + m_fm.getColumnName(m_keyColid) + "=?");
				st.setString(1, m_key);
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					m_row = new HashMap<String, String>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						m_row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rs.close();
			}
			String column = m_fm.getColumnName(colid);
			// Null when the row is missing or the colid has no column in the table.
			return m_row == null || column == null ? null : m_row.get(column.toUpperCase());
		} catch (SQLException e) {
			Helper.ERRORLOG("DBLayoutDataSource", Helper.throwable2String(e));
			return null;
		}
	}
}
