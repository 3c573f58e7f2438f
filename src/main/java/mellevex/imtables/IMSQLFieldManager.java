/*
 * Maps colids to their table, column, type and header. Both the fields table, limited to the given
 * tables, and the whole types table are loaded in one pass on first use. Every getter goes through
 * getField, so whichever is called first does the loading. The maps are then kept for the object's
 * life.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The colids of the given tables, read from the fields table (COLID, TBL, COL, TYPE, HEADER) and
 * the types table (TYPE, FTYPE).
 */
public class IMSQLFieldManager extends FieldManager
{
	String m_fieldsTable;
	String m_typesTable;
	String[] m_tables;
	/** colid -> { table, column, type, header } */
	Map<String, String[]> m_fields;
	/** type -> formula type */
	Map<String, String> m_formulaTypes;

	public IMSQLFieldManager(String fieldsTable, String typesTable, String[] tables) {
		m_fieldsTable = fieldsTable;
		m_typesTable = typesTable;
		m_tables = tables;
	}

	/**
	 * Synchronized so that concurrent first callers load only once; on an SQL error nothing is
	 * stored and null is returned, so the next call tries again.
	 */
	synchronized String[] getField(String colid) {
		if (m_fields == null) {
			Map<String, String[]> fields = new HashMap<String, String[]>();
			Map<String, String> types = new HashMap<String, String>();
			try {
				// One placeholder per table, so three tables give ?,?,?; at least one table is
				// needed, since repeat throws on a count of -1.
				String in = "?" + ",?".repeat(m_tables.length - 1);
				PreparedStatement st = IMEnv.getDB().prepareStatement("select COLID, TBL, COL, TYPE, HEADER from "
						+ m_fieldsTable + " where TBL in (" + in + ")");
				for (int i = 0; i < m_tables.length; i++)
					st.setString(i + 1, m_tables[i]);
				ResultSet rs = st.executeQuery();
				while (rs.next())
					fields.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
				rs.close();
				rs = IMEnv.getDB().prepareStatement("select TYPE, FTYPE from " + m_typesTable).executeQuery();
				while (rs.next())
					types.put(rs.getString(1), rs.getString(2));
				rs.close();
			} catch (SQLException e) {
				Helper.ERRORLOG("IMSQLFieldManager", Helper.throwable2String(e));
				return null;
			}
			// Both maps are stored only after both reads succeed, and m_fields last, as it is what
			// marks the load as done.
			m_formulaTypes = types;
			m_fields = fields;
		}
		return colid == null ? null : m_fields.get(colid);
	}

	public String getTableName(String colid) {
		String[] f = getField(colid);
		return f == null ? null : f[0];
	}

	public String getColumnName(String colid) {
		String[] f = getField(colid);
		return f == null ? null : f[1];
	}

	public String getType(String colid) {
		String[] f = getField(colid);
		return f == null ? null : f[2];
	}

	/** string, number, boolean or datetime; null for an unknown colid. */
	public String getFormulaType(String colid) {
		String type = getType(colid);
		// A colid whose type has no row in the types table also gives null.
		return type == null ? null : m_formulaTypes.get(type);
	}

	public String getHeaderName(String colid) {
		String[] f = getField(colid);
		// Falls back to the colid itself when the field is unknown or has no header.
		return f == null || f[3] == null ? colid : f[3];
	}

	public String displayProcessable(String value, String colid) {
		return value;
	}

	public String displayText(String value, String colid, Result result, Properties ps) {
		return IMType.getTypeFor(getType(colid)).displayText(value);
	}
}
