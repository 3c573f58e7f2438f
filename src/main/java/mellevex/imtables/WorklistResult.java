/*
 * Reads worklist rows from Dcstudy by building SQL from the table params' filters and fields, plus
 * an optional extra condition, then paging the result and capping it at the limit. The constructor
 * reads the request (the row-refresh ids and cResultLimit), registers itself with the table
 * descriptor and fetches the first page at once. where() builds the shared from/where text and
 * fills the argument list in placeholder order, so every query that reuses it binds the arguments
 * in that same order. The unlimited count is cached until generateResult runs again; findRowByID
 * and expandRow run their own queries without the filters.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The studies of the worklist: the params' fields of Dcstudy where the filters hold, newest first,
 * one page at a time, cut at the result limit (cResultLimit). Expanding a row gives the other
 * studies of its patient.
 */
public class WorklistResult extends Result implements ExpandableResult, Limited
{
	IMSQLFieldManager m_fm;
	boolean m_expanded;
	boolean m_postLimit;
	/**
	 * -1 means no limit; it stays -1 when cResultLimit is missing or not an integer.
	 */
	int m_limit = -1;
	/**
	 * -1 means not counted since the last generateResult.
	 */
	int m_count = -1;
	/** An extra condition and its values, for results of one patient. */
	String m_condition;
	List<String> m_conditionArgs;

	public WorklistResult(IMSession is, TableDescriptor td, boolean expanded, boolean postLimit) {
		this(is, td, expanded, postLimit, null);
	}

	protected WorklistResult(IMSession is, TableDescriptor td, boolean expanded, boolean postLimit, String condition,
			String... conditionArgs) {
		m_condition = condition;
		// Copied into a growable list, because the row-refresh ids are appended below and
		// Arrays.asList alone has a fixed size.
		m_conditionArgs = new ArrayList<String>(Arrays.asList(conditionArgs));
		if (is.request != null && "true".equals(is.imRequest.getVal("cAJAX"))) {
			// a row refresh reads only the rows asked for (id_ROWID), all in one page
			StringBuilder in = new StringBuilder("STYIUID in (null");
			// Each parameter named id_X adds X as a study id; the leading null keeps the list
			// valid when no ids are given, and it matches no row.
			for (String param : is.request.getParameterMap().keySet())
				if (param.startsWith("id_")) {
					in.append(",?");
					m_conditionArgs.add(param.substring(3));
				}
			// The ids are ANDed with any patient condition, so a refresh returns only the
			// requested rows that also meet it.
			m_condition = (condition == null ? "" : condition + " and ") + in + ")";
			// A page size of -1 makes generateResult read from offset 0 with no size cap.
			td.getTableParams().m_pageSize = -1;
		}
		m_fm = (IMSQLFieldManager)td.getFieldManager();
		m_tableParams = td.getTableParams();
		m_expanded = expanded;
		m_postLimit = postLimit;
		m_idField = "SYUI";
		String limit = is.imRequest.getVal("cResultLimit");
		if (limit != null)
			try {
				m_limit = Integer.parseInt(limit.trim());
			} catch (NumberFormatException e) {
			}
		td.setResult(this);
		// Fetches the first page now, so the rows are ready once the constructor returns.
		generateResult();
	}

	/**
	 * The SQL condition of a filter: "!" before it negates it, a quoted value matches exactly,
	 * any other matches with "*" as the wildcard.
	 */
	static String condition(String column, String filter, List<String> args) {
		// For example, !"CT" gives (col IS NULL OR NOT col=?) with the argument CT, and AB* gives
		// col LIKE ? with AB%; the negated form also keeps NULL rows, which NOT alone would drop.
		boolean not = filter.startsWith("!");
		if (not)
			filter = filter.substring(1);
		String cond;
		// The length check makes a lone quote a LIKE pattern rather than an empty exact match.
		if (filter.length() > 1 && filter.startsWith("\"") && filter.endsWith("\"")) {
			cond = column + "=?";
			args.add(filter.substring(1, filter.length() - 1));
		} else {
			cond = column + " LIKE ?";
			// Only * is turned into a wildcard; a % or _ in the filter is passed on and also acts
			// as a LIKE wildcard.
			args.add(filter.replace("*", "%"));
		}
		return not ? "(" + column + " IS NULL OR NOT " + cond + ")" : cond;
	}

	String where(List<String> args) {
		StringBuilder sb = new StringBuilder(" from Dcstudy where 1=1");
		for (Enumeration<?> e = m_tableParams.getFilters().propertyNames(); e.hasMoreElements();) {
			String colid = (String)e.nextElement();
			// Filters on colids of other tables add no condition.
			if ("Dcstudy".equals(m_fm.getTableName(colid)))
				sb.append(" and ").append(condition(m_fm.getColumnName(colid), m_tableParams.getFilters().getProperty(colid), args));
		}
		if (m_condition != null) {
			sb.append(" and ").append(m_condition);
			// The condition's arguments go after the filters' arguments, matching the order of the
			// placeholders, since the condition text comes last.
			args.addAll(m_conditionArgs);
		}
		return sb.toString();
	}

	List<Map<String, String>> query(String where, List<String> args, String tail) {
		Set<String> colids = new LinkedHashSet<String>();
		// SYUI is the row id and PAID is read by expandRow, so these are selected even when the
		// fields do not list them.
		colids.add("SYUI");
		colids.add("PAID");
		colids.add("STAT");
		for (String f : m_tableParams.getFields())
			if ("Dcstudy".equals(m_fm.getTableName(f)))
				colids.add(f);
		StringBuilder sql = new StringBuilder("select ");
		for (String colid : colids)
			sql.append(m_fm.getColumnName(colid)).append(" as ").append(colid).append(",");
		// Drops the trailing comma.
		sql.setLength(sql.length() - 1);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			PreparedStatement st = IMEnv.getDB().prepareStatement(sql + where + tail);
			for (int i = 0; i < args.size(); i++)
				st.setString(i + 1, args.get(i));
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (String colid : colids)
					row.put(colid, rs.getString(colid));
				rows.add(row);
			}
			rs.close();
		} catch (SQLException e) {
			// The error is logged and the rows read before it are returned, often none.
			Helper.ERRORLOG("WorklistResult", Helper.throwable2String(e));
		}
		return rows;
	}

	public void generateResult() {
		m_count = -1;
		// With page size 20, page 3 and limit 50: the offset is 40 and the size is min(20, 50 -
		// 40) = 10; page 4 gets size max(0, -10) = 0; a page below 1 is read as page 1.
		int size = m_tableParams.m_pageSize > 0 ? m_tableParams.m_pageSize : Integer.MAX_VALUE;
		int offset = m_tableParams.m_pageSize > 0 ? (Math.max(m_tableParams.m_page, 1) - 1) * size : 0;
		if (m_limit != -1)
			size = Math.max(0, Math.min(size, m_limit - offset));
		List<String> args = new ArrayList<String>();
		// STYIUID breaks ties in date and time, so the rows keep one order from page to page.
		m_rows = query(where(args), args, " order by THEDATE desc, THETIME desc, STYIUID limit " + size + " offset " + offset);
		// The cursor starts before the first row.
		m_cursor = -1;
	}

	int countUnlimited() {
		if (m_count == -1) {
			List<String> args = new ArrayList<String>();
			try {
				PreparedStatement st = IMEnv.getDB().prepareStatement("select count(*)" + where(args));
				for (int i = 0; i < args.size(); i++)
					st.setString(i + 1, args.get(i));
				ResultSet rs = st.executeQuery();
				rs.next();
				m_count = rs.getInt(1);
				rs.close();
			} catch (SQLException e) {
				Helper.ERRORLOG("WorklistResult", Helper.throwable2String(e));
				// A failed count is stored as 0, so it is not tried again until generateResult
				// runs.
				m_count = 0;
			}
		}
		return m_count;
	}

	public int countAll() {
		// With limit 50 and 120 matching studies this gives 50.
		return m_limit == -1 ? countUnlimited() : Math.min(m_limit, countUnlimited());
	}

	public boolean isComplete() {
		// Complete when every matching study fits under the limit.
		return m_limit == -1 || countUnlimited() <= m_limit;
	}

	public boolean isPostLimit() {
		return m_postLimit;
	}

	public int getLimit() {
		return m_limit;
	}

	public boolean isExpanded() {
		return m_expanded;
	}

	/** True when the study is in the list, on any page. */
	public boolean contains(String study) {
		List<String> args = new ArrayList<String>();
		// Uses the filters and the extra condition, but no paging and no limit.
		String where = where(args) + " and STYIUID=?";
		args.add(study);
		return !query(where, args, "").isEmpty();
	}

	/** Makes the row of the study current, reading it when it is not on this page. */
	public boolean findRowByID(String study) {
		// Searches the current page first, matching on SYUI.
		for (int i = 0; i < m_rows.size(); i++)
			if (study.equals(m_rows.get(i).get("SYUI"))) {
				m_cursor = i;
				return true;
			}
		List<String> args = new ArrayList<String>();
		args.add(study);
		// The fallback ignores the filters, and the row it finds is appended to the current page.
		List<Map<String, String>> rows = query(" from Dcstudy where STYIUID=?", args, "");
		if (rows.isEmpty())
			return false;
		m_rows.add(rows.get(0));
		m_cursor = m_rows.size() - 1;
		return true;
	}

	/** The other studies of the current row's patient, newest first. */
	public SingleRowResult[] expandRow(IMSession ses, boolean all) {
		// Reads the patient from the current row, so a row must be current.
		String pid = getValue("PAID");
		if (pid == null)
			return new SingleRowResult[0];
		List<String> args = new ArrayList<String>();
		args.add(pid);
		args.add(getRowID());
		// Excludes the current study and ignores the filters and the limit.
		List<Map<String, String>> rows = query(" from Dcstudy where PID=? and STYIUID<>?", args,
				" order by THEDATE desc, THETIME desc, STYIUID");
		SingleRowResult[] result = new SingleRowResult[rows.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = new SingleRowResult(rows.get(i), "SYUI", "LOCAL");
		return result;
	}
}
