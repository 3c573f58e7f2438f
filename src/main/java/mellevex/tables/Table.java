package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistTableParams;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Lock;
import mellevex.util.Syslog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * The Table class is one the main objects of the "mellevex.tables" package.
 * The Table object handles the table drawing. It depends on the local TableDescriptor object for
 * all it's attitudes. The handling of one Table deals with all
 * Rows and Columns of the displayed Table as well as with the separation in
 * pages. The Table object presents it's content in html form. If the content is bigger than the
 * capacity of a single page it is separated into two or more pages.
 * Each row and each column of the table has its proper local preferences.
 * 
 * The Table class is responsible for drawing it's own user interface. The interface
 * handles table specific events like the setting from window properties and the
 * page navigation. To realize this functionality
 * it implements a form that holds a number of hidden fields. These fields stand as attributs
 * the corresponding setting. For every page view there is a new setting for these hidden fields.
 */
public class Table
{
	/** Row count safety limit. */
	public final static int SAFETY_LIMIT = 50;

	/** The number of rows above which a syslog entry is created */
	public final static int WATCH_LIMIT = 30;

	/** The table descriptor object is the connection to
	 * the rest of the table components.*/
	TableDescriptor m_descriptor;

	/**
	 * This array holds local column objects, by which the table is constructed.
	 * There is a column object for every visual column of the table. */
	Column[] m_column;

	/**
	 * There is a column object for every main and for every extended column
	 * of the table. The column "_FIRST" is replaced by the extended first
	 * column of the descriptor if exists.
	 */
	Column[] m_extColumns;

	/** Local width of the table in logical columns. */
	int m_iwidth = 0;

	/** Export requested and available. */
	protected boolean m_bIsExportable = false;

	/**
	 * Return true when current connection is request for export to CSV file.
	 */
	public static boolean isExporting(IMSession ses) {
		// Any value of "cExport", even an empty one, counts as an export request.
		return (null != ses.imRequest.getVal("cExport"));
	}

	/**
	 * Verify allowed export to CSV file by m_bIsExportable flag and activate
	 * exporting by isExporting( ses ) flag.
	 */
	public boolean handleExport(IMSession ses) throws IOException {
		// Allow export to CSV
		m_bIsExportable = true;

		if (isExporting(ses)) {
			ses.response.setContentType("application/vnd.ms-excel");
			ses.response.addHeader("Content-type", "application/vnd.ms-excel");
			ses.response.addHeader("Content-Disposition", "attachment; filename=\"exported.csv\"");
			printCommaSepHeaderRow(ses.out);
			printCommaSepPageContent(ses.out, false);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * This method is called automatically from the constructor of the Table object.
	 * It initiates the columns array and the extColumn vector. It creates
	 * this way the local columns objects, which are used in the following.
	 * The strings of the classes are used to specify the appearance of every
	 * cell of every row or a single cell label.
	 * The initialization means that a local class object is created for each
	 * field of the array which is processed.
	 * The local width, the sum of all colspan properties of all columns,
	 * of the table is calculated in this method.
	 */
	private void tableInit() {
		String[] fields = m_descriptor.getTableParams().getFields();
		Hashtable<String, Column> extraColumns = m_descriptor.getExtraColumns();
		Column column;
		Vector<Column> vColumn = new Vector<Column>();
		DataHeader header;
		DataCell cell;

		// Creates column objects and Vector extColumn. Columns in this vector are
		// exactly accorted with the corresponding column objects in the local
		// field "fields".
		for (int i = 0; i < fields.length; i++) {
			// Excluding fields of missing table name
			if ((null != m_descriptor.getFieldManager())
					&& (null == m_descriptor.getFieldManager().getTableName(fields[i])))
				continue;

			header = new DataHeader(m_descriptor, fields[i]);
			cell = new DataCell(m_descriptor, fields[i]);
			column = new Column(header, cell, fields[i]);
			vColumn.add(column);
			m_iwidth += cell.getColspan();
		}

		// Adding the columns from the hashtable extraColumns; "_FIRST" goes to the beginning of the row.
		boolean hasFirst = false;
		if (extraColumns != null) {
			// Hashtable enumeration order is unspecified, so only "_FIRST" has a fixed place. The
			// order of the other extra columns is not set by the order in which they were added.
			Enumeration<String> e = extraColumns.keys();
			String tag;
			while (e.hasMoreElements()) {
				tag = e.nextElement();
				column = extraColumns.get(tag);
				m_iwidth += column.m_cell.getColspan();
				if (tag.equals("_FIRST")) {
					hasFirst = true;
					vColumn.add(0, column);
				} else
					vColumn.add(column);
			}
		}
		// m_column is taken before the "_FIRST" replacement below. Headers and footers therefore
		// use the extra "_FIRST" column, while data rows use the descriptor's extended first
		// column. m_iwidth also counts the colspan of the extra column, not of its replacement.
		m_column = vColumn.toArray(new Column[0]);

		// "_FIRST" is the special case between the general extended columns,
		// which are necessary for all tables and the temoprary columns with
		// TableParams only. Replaces the column "_FIRST" at the first position
		// with the extended first column of the descriptor.
		// The extended columns are used by the "printDataRow" and
		// "printAJAXRows" methods.
		if (hasFirst) {
			Column firstCel = m_descriptor.getExtFirstCol();
			if (firstCel != null)
				vColumn.set(0, firstCel);
		}
		m_extColumns = vColumn.toArray(new Column[0]);
	}

	/**
	 * This is the Table constructor. It is responsible of the initialization
	 * of a table with default properties and attitudes.
	 */
	public Table(TableDescriptor descriptor) {
		m_descriptor = descriptor;
		m_column = null;
		tableInit();
	}

	/**
	 * This method is called every time, a table must be printed. It prints
	 * the header of the table including a second row table, which is really
	 * a compound part of the header. The first row is announced by <TR>.
	 * The second row is announced by the second <TR> in this method.
	 */
	protected void printHeader(IMSession ses, TableProperties tp) throws IOException {
		printHeader(ses, tp, true);
	}

	protected void printHeader(IMSession ses, TableProperties tp, boolean showDetails) throws IOException {
		/* Starts the first row with <tr> */
		ses.out.println("<TR class=HeaderRow><!--first header row-->");
		for (int i = 0; i < m_column.length; i++)
			m_column[i].getHeader().printFirstRow(ses, showDetails);
		ses.out.println("</TR>");

		/* Starts the second row with <tr> */
		ses.out.println("<TR class=HeaderRow><!--second header row-->");
		for (int i = 0; i < m_column.length; i++)
			m_column[i].getHeader().printSecondRow(ses, showDetails);
		ses.out.println("</TR>");
	}

	protected void printFooter(JspWriter out, TableProperties prop) throws IOException {
		// Verifying the table contents. If there is at least one column with
		// footer printFooter consequently will appear
		boolean blCondition = false;
		// A footer row is printed only if at least one column has a footer.
		for (int i = 0; i < m_column.length; i++)
			blCondition = blCondition || (m_column[i].getFooter() == null ? false : true);

		if (blCondition) {
			out.println("<TR class=BgShadow>");
			Footer fut = new NormalFooter(m_descriptor);
			Footer f;

			// Columns without their own footer share one NormalFooter. Its colspan is reset before
			// each print so that every gap keeps the width of its column.
			for (int i = 0; i < m_column.length; i++) {
				f = m_column[i].getFooter();
				if (null == f) {
					f = fut;
					f.setColspan(m_column[i].getCell().getColspan());
				}
				f.print(out);
			}
			out.println("</TR>");
		}
	}

	/**
	 * Creates a <tr> announcing a new
	 * row within the existing HTML table, whose cells are printed by the
	 * extended columns. </tr> ends the row.
	 */
	protected void printDataRow(IMSession ses, Result result, Result parent, int row_type, int no, boolean expandable) throws IOException {
		ses.out.println("<SCRIPT language=\"JavaScript\">");
		if (m_descriptor.isUpdatable())
			ses.out.println(JSHelper.getPureJSVarDef("rowId_" + no, result.getRowID()));
		if (expandable)
			ses.out.println("expArray[" + no + "]=" + (parent != null));
		ses.out.println("</SCRIPT>\n");
		ses.out.println("<TR class=DataRow>");
		// Offset is the logical column where the cell starts, i.e. the sum of the earlier
		// colspans. Colspans 1, 2 and 1 give offsets 0, 1 and 3.
		int offset = 0;
		for (int column = 0; column < m_extColumns.length; column++) {
			Cell cell = m_extColumns[column].getCell();
			cell.print(ses, result, parent, row_type, offset, no);
			offset += cell.getColspan();
		}
		ses.out.println("</TR>");
	}

	protected void printAJAXRows(IMSession ses, Result result, Result parent, int column_offset) throws IOException {
		int offset = 0;
		for (int column = 0; column < m_extColumns.length; column++) {
			Cell cell = m_extColumns[column].getCell();
			cell.printAJAX(ses, result, parent, offset, column_offset);
			offset += cell.getColspan();
		}
	}

	/**
	 * Prints a table holding only the current row of the local result object.
	 */
	public void printOneRowTable(IMSession ses) throws IOException {
		if (m_column == null)
			return;

		TableProperties tp = m_descriptor.getTableProperties();
		Result result = m_descriptor.getResult();

		ses.out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");
		printHeader(ses, tp, false);

		StringBuffer sbQuery = null;
		/** Query parameters for UpdateRows action */
		try {
			result.getRowID();
			sbQuery = new StringBuffer(1024);
		} catch (RuntimeException ex) {
			sbQuery = null;
		}
		if (null != sbQuery) {
			// A single row table always uses row number 0.
			sbQuery.append("&" + Helper.URLEncode("id_" + result.getRowID()) + "=" + 0);
		}

		printDataRow(ses, result, null, 0, 0, false);

		if (sbQuery != null && sbQuery.length() > 0) {
			// Passing on the "Quick View" row id
			if (null != ses.request.getParameter("cQV"))
				sbQuery.append("&cQV=" + result.getRowID());

			ses.out.println(JSHelper.getJSVarDef("updateDataQuery", sbQuery.toString()));
		}

		ses.out.print("</TABLE>");
	}

	/**
	 * Table without PageNavigation.
	 */
	public void printTableWithoutPageNavigation(IMSession ses) throws IOException {
		printTableWithoutPageNavigation(ses, null, true);
	}

	public void printTableWithoutPageNavigation(IMSession ses, String formName, boolean showDetails) throws IOException {
		StringBuffer sbQuery = null;

		if (m_column == null)
			return;

		TableProperties tp = m_descriptor.getTableProperties();
		Result result = m_descriptor.getResult();

		/*Checking whether Batch and, when so, generating corresponding
		 * correct HTML. */
		boolean ohbatch = false;
		for (int i = 0; i < m_column.length; i++) {
			if (m_column[i].getHeader() instanceof BatchHeader) {
				ohbatch = true;
				break;
			}
		}

		// printing and initialization of batch form definition
		if (ohbatch) {
			ses.out.println("<form STYLE=\"margin: 0px; padding: 0px;\" " + "id=batchForm name="
					+ "Batch" + m_descriptor.formParams + ">");
			if (ses.imRequest != null && ses.imRequest.m_context != null && ses.imRequest.m_context.length() > 0)
				ses.out.println("<input type=hidden " + "name=\"cContext\" value=\""
						+ Helper.htmlEncode(ses.imRequest.m_context) + "\">");
		}

		// printing and initialization of table's form wrap definition
		if (formName != null)
			ses.out.println("<form STYLE=\"margin: 0px; padding: 0px;\" name=" + formName + ">");

		ses.out.print("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");
		// printing colgroups
		if (ohbatch) {
			// The first column group holds the batch column. The second spans all remaining
			// columns.
			ses.out.println("<colgroup><col width=0*></colgroup>");
			ses.out.println("<colgroup span=" + (m_column.length - 1) + "></colgroup>");
		}
		printHeader(ses, tp, showDetails);

		boolean printed = false;
		boolean expandable = result instanceof ExpandableResult && ((ExpandableResult)result).isExpanded();
		// The expArray array must exist before printDataRow writes entries into it.
		if (expandable) {
			ses.out.println("<SCRIPT language=\"JavaScript\">");
			ses.out.println("var expArray = new Array();");
			ses.out.println("</SCRIPT>\n");
		}

		for (int row_table = 0; result.next(); row_table++) {
			if (0 == row_table) {
				/** Query parameter for UpdateRows action */
				try {
					result.getRowID();
					sbQuery = new StringBuffer(1024);
				} catch (RuntimeException ex) {
					sbQuery = null;
				}
			}

			// The log entry is written at most once per rendering, and only when the current page
			// holds more than WATCH_LIMIT rows.
			if (!printed && getCurrentPageSize() > WATCH_LIMIT) {
				// Putting the log entry into the standard syslog facility
				printed = true;
				String lm = "The user \"" + ses.regID + "\" " + "from the IP address "
						+ ses.regIP + " requested a table with "
						+ getCurrentPageSize() + " rows at page "
						+ ses.getDescribingURLString();
				new Syslog("Table.java", 0, IMEnvBase.getEnv("LOG_FACILITY"))
						.syslog(6, lm);
			}

			SingleRowResult[] expanded = null;
			if (expandable)
				expanded = ((ExpandableResult)result).expandRow(ses, false);
			if (null != sbQuery) {
				// Each entry has the form "&id_<row id>=<row number>". printTableAJAXData reads it
				// back through getRowsForID, so the two methods must keep the same format.
				sbQuery.append("&" + Helper.URLEncode("id_" + result.getRowID()) + "=" + row_table);
			}
			// The last argument marks a parent row that has no expanded children.
			printDataRow(ses, result, null, Cell.getStyle(expandable, false, false, expanded == null || expanded.length == 0), row_table,
					expandable);
			if (expandable) {
				for (int i = 0; i < expanded.length; i++) {
					if (null != sbQuery) {
						// Expanded child rows take their own row numbers, so the outer loop
						// continues after them. For example, a parent at row 0 with two children
						// uses rows 0, 1 and 2, and the next parent gets row 3. The "_R" suffix
						// marks rows whose record source is not "LOCAL".
						sbQuery.append("&" + Helper.URLEncode("id_" + expanded[i].getRowID()) + "=" + (++row_table)
								+ ("LOCAL".equals(expanded[i].getRecordSource()) ? "" : "_R"));
					} else
						row_table++;
					printDataRow(ses, expanded[i], result,
							Cell.getStyle(true, true, false, i == expanded.length - 1), row_table, expandable);
				}
			}
		}

		printFooter(ses.out, tp);

		if (sbQuery != null && sbQuery.length() > 0) {
			ses.out.println(JSHelper.getJSVarDef("updateDataQuery", sbQuery.toString()));
		}

		ses.out.print("</TABLE>");
		// closing of table's form wrap
		if (ohbatch || formName != null)
			ses.out.print("</FORM>");
	}

	/**
	 * Table's data output by AJAX.
	 */
	public void printTableAJAXData(IMSession ses) throws IOException {
		if (m_column == null)
			return;

		Result result = m_descriptor.getResult();

		Set rowsChanged = new HashSet();

		boolean expandable = result instanceof ExpandableResult && ((ExpandableResult)result).isExpanded();
		while (result.next()) {
			Integer[] rows = getRowsForID(ses, result.getRowID());
			rowsChanged.addAll(Arrays.asList(rows));
			SingleRowResult[] rowsExp = null;
			if (expandable)
				rowsExp = ((ExpandableResult)result).expandRow(ses, true);
			for (int i = 0; i < rows.length; i++) {
				printAJAXRows(ses, result, null, rows[i]);
			}
			if (expandable) {
				for (int j = 0; j < rowsExp.length; j++) {
					rows = getRowsForID(ses, rowsExp[j].getRowID());
					rowsChanged.addAll(Arrays.asList(rows));
					for (int i = 0; i < rows.length; i++) {
						printAJAXRows(ses, rowsExp[j], result, rows[i]);
					}
				}
			}
		}

		// Flushing the other rows, that are not available for the update.
		String param, values[];
		Integer row;
		for (Enumeration enm = ses.request.getParameterNames(); enm.hasMoreElements();) {
			param = (String)enm.nextElement();
			if (!param.startsWith("id_"))
				continue;
			values = ses.request.getParameterValues(param);
			for (int i = 0; i < values.length; i++) {
				// Values with an 'R' after the first character carry the "_R" suffix written for
				// non-LOCAL expanded rows, and they are left as they are. Only plain or other
				// suffixed row numbers can be blanked below.
				if (values[i].indexOf('R') > 0)
					continue;
				int p = values[i].indexOf('_');
				if (p != -1)
					row = Integer.decode(values[i].substring(0, p));
				else
					row = Integer.decode(values[i]);
				if (!rowsChanged.contains(row)) {
					// A row number that came in with the request but matched no current result row
					// is printed with a null result. An update therefore also clears rows that are
					// no longer in the result.
					printAJAXRows(ses, null, null, row);
				}
			}
		}
	}

	/**
	 * Returns the rows corresponding to the given id.
	 */
	private Integer[] getRowsForID(IMSession ses, String id) {
		// One row id may occur on several rows, so every value of "id_<id>" is returned. Any "_"
		// suffix is cut off before decoding, so "7_R" gives 7.
		String lines[] = ses.request.getParameterValues("id_" + id);
		Integer retval[] = new Integer[lines.length];
		for (int j = 0; j < lines.length; j++) {
			// Cutting off the suffix starting with '_'
			int p = lines[j].indexOf('_');
			if (p != -1)
				lines[j] = lines[j].substring(0, p);
			// Row numbers are written as plain decimals, so Integer.decode reads them back
			// unchanged.
			retval[j] = Integer.decode(lines[j]);
		}

		return retval;
	}

	private int getCurrentPageSize() {
		int size = m_descriptor.getResult().countAll();
		if (!m_descriptor.hasPageing())
			return size;

		int pgs = m_descriptor.getPageSize();
		if (pgs < 1)
			return size;

		// Rows shown on the current page. For example, 95 rows with page size 20 on page 5 give
		// min(95 - 80, 20) = 15.
		return Math.min(size - pgs * (m_descriptor.getPage() - 1), pgs);
	}

	public void printPageNavigation(IMSession ses) throws IOException {
		JspWriter out = ses.out;
		Result result = m_descriptor.getResult();
		boolean liLimit = false;
		if (result instanceof Limited)
			liLimit = !((Limited)result).isComplete();
		TableParams tp = m_descriptor.getTableParams();

		// The page navigation is printed only for paged tables
		if (m_descriptor.hasPageing()) {

			// read the paging parameters
			int no_elems = result.countAll();
			int pg_size = m_descriptor.getPageSize();
			int page = m_descriptor.getPage();
			// Number of pages, rounded up. For example, 95 rows with page size 20 give 94 / 20 + 1
			// = 5. With 0 rows, integer division gives -1 / 20 = 0, so there is still one page.
			int end_page = (no_elems - 1) / pg_size + 1;

			// determine page for first and last link
			int first_show = Math.max(1, Math.min(end_page, page + 5) - 10);
			int last_show = Math.min(end_page, first_show + 10);

			// just words for displaying digits
			String sTD = "";
			String sFONT = "<span class=FontError>";

			out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");
			boolean limit_used = false;
			if (result instanceof Limited)
				limit_used = ((Limited)result).isPostLimit() && ((Limited)result).getLimit() != -1;
			// The notice about partial results appears only on the last page, and only when a
			// Limited result reports that it is incomplete.
			if (liLimit && page == end_page) {
				out.println("<TR class=BgShadow>");
				out.println("<TD valign=\"bottom\" align=\"center\" width=\"100%\"><BR>");
				out.println("<FONT size=\"+1\">"
						+ sFONT
						+ "<B>"
						+ LocalizedMessage.getSimpleMessage("TABLE_PARTIAL_RESULTS")
						+ (!limit_used ? "" : (" " + LocalizedMessage.getSimpleMessage("TABLE_OR_MODIFY_THE_LIMIT")))
						+ "</b></span></font>");
				out.println("</BR></TD></TR>");
			}
			out.println("<TR class=BgShadow>");
			out.println("<TD valign=\"bottom\">");
			out.println("<TABLE cellspacing=12 width=\"100%\">");
			out.println("<TR>");
			out.print("<TD width=\"1%\" align=\"left\">");
			out.println("<FONT size=4><B>" + LocalizedMessage.getSimpleMessage("TABLE_PAGE") + "</b></font></td>");

			// print link to first page when necessary
			out.print("<TD width=\"1%\" align=\"left\">");
			if (first_show != 1) {
				out.print("<NOBR><FONT size=4>");
				out.print("<B><A href=\"" + tp.getPageLink(m_descriptor, 1) + "\">"
						+ LocalizedMessage.getSimpleMessage("TABLE_FIRST") + "</a></b></font></nobr>");
			}
			out.println("</td>");

			// generate hyperlinks for the visible pages and create a standard link only if it is not on the current page
			for (int i = first_show; i <= last_show; i++) {
				// When the result is incomplete, the last page number is shown in the error style.
				boolean last_partial = i == end_page && liLimit;
				out.print("<TD width=\"8%\" align=\"center\"><B>");
				if (page == i)
					out.print("<FONT size=4>" + (last_partial ? sFONT : sTD) + i + (last_partial ? "</span>" : "")
							+ "</font>");
				else if (last_partial) {
					out.print("<FONT size=2>");
					out.print("<A href=\"" + tp.getPageLink(m_descriptor, i) + "\">");
					out.print(sFONT + i + "</span></a></font>");
				} else {
					out.print("<FONT size=2>");
					out.print("<A href=\"" + tp.getPageLink(m_descriptor, i) + "\">");
					out.print("" + i + "</a></font>");
				}

				out.println("</b></td>");
			}

			// print link to last page when necessary
			out.print("<TD width=\"1%\" align=\"center\">");
			if (last_show != end_page) {
				if (liLimit) {
					out.print("<NOBR><FONT size=4><B>");
					out.print("<A href=\"" + tp.getPageLink(m_descriptor, end_page) + "\">" + sFONT
							+ LocalizedMessage.getSimpleMessage("TABLE_LAST") + "</span></font></a></b></font></nobr>");
				} else {
					out.print("<NOBR><FONT size=4><B>");
					out.print("<A href=\"" + tp.getPageLink(m_descriptor, end_page) + "\">"
							+ LocalizedMessage.getSimpleMessage("TABLE_LAST") + "</a></b></font></nobr>");
				}
			}
			out.println("</td>");
			out.println("</tr>");

			out.println("<TR>");
			// Creating the table parameter panel
			out.println("<FORM action=\"" + m_descriptor.getIndexPage() + "\">");
			// The parameter row spans 11 columns. The page size cell gives up 3 columns to the
			// refresh cell and 2 to the limit cell, so with both present the spans are 6 + 2 + 3 =
			// 11.
			int cols = 11;

			if (m_descriptor.hasRefresh())
				cols -= 3;
			if (limit_used)
				cols -= 2;
			out.println("<TD colspan=" + cols + " align=\"right\" nowrap>");
			out.println("<FONT size=3><B>" + LocalizedMessage.getSimpleMessage("TABLE_PAGE_SIZE") + ":");
			out.println("<INPUT type=\"input\" name=\"cPageSize\" value=\"" + pg_size + "\" size=4 maxlength=4>");
			out.println("</b></font></td>");

			if (limit_used) {
				out.println("<TD colspan=2 align=\"right\" nowrap>");
				out.println("<FONT size=3><B>"
						+ LocalizedMessage.getSimpleMessage("TABLE_RESULT_LIMIT")
						+ ":");
				out.println("<INPUT type=\"input\" name=\"cResultLimit\" value=\""
						+ ((Limited)result).getLimit() + "\" size=5 maxlength=5>");
				out.println("</b></font></td>");
			}

			if (m_descriptor.hasRefresh()) {
				int refr = m_descriptor.getRefresh();
				// Respond to the refresh timer drop-down
				out.println("<TD colspan=3 align=\"center\" nowrap>");
				out.println("<FONT size=3><B>" + LocalizedMessage.getSimpleMessage("TABLE_REFRESH_TIME") + ":");
				out.println("<SELECT name=\"cRefr\">");
				String[] sa = m_descriptor.getRefreshSettings();
				if (sa != null) {
					for (int i = 0; i < sa.length; i++) {
						try {
							// Each entry is expected as "<seconds>=<label>". An entry without '='
							// or with a non-integer value throws and is skipped silently.
							int index = sa[i].indexOf("=");
							String tmp = sa[i].substring(0, index);
							String lbl = sa[i].substring(index + 1);
							printOption(out, Integer.parseInt(tmp.trim()), lbl.trim(), refr);
						} catch (Throwable e) {
						}
					}
				}
				out.println("</select></b></font>");
				out.println("</td>");
			}

			out.print("<TD>");
			out.print("<FONT size=3><B>");
			out.print(JSHelper.getJsInputLocalizedButton(ses, "BUTTON_CHANGE", "", "Changed"));
			out.println("</b></font></td>");

			if (m_bIsExportable) {
				String queryString = m_descriptor.getTableParams().getQueryString();
				String exportQuery = (null == queryString) || "".equals(queryString) ? "cExport=true"
						: (queryString + "&cExport=true");
				// Printing "Export" control
				out.print("<TD><FONT size=3><B>");
				out.print("<A HREF='" + m_descriptor.getIndexPage() + "?" + exportQuery
						+ "' onMouseOver=\"window.status='Export'; " + "return true\">");
				out.print(JSHelper.getJsLocalizedButton("BUTTON_EXPORT", "BUTTON_EXPORT", false) + "</a>");
				out.println("</b></font></td>");
			}

			if (null != m_descriptor.m_hoverTable) {
				out.print("<TD><SPAN ");
				Vector<String> v = new Vector<String>();
				// adding the color legend title
				v.add(m_descriptor.m_messageID);

				m_descriptor.m_hoverTable.printOnMouseOver(out, v, false);
				m_descriptor.m_hoverTable.printOnMouseOut(out, false);
				out.print(">");
				// Printing "Color Legend" control
				out.print(JSHelper.getJsLocalizedButton("BUTTON_COLOR_LEGEND", "BUTTON_COLOR_LEGEND", false));
				out.println("</SPAN></TD>");
			}
			tp.printPageFormParams(ses);
			// Changing the page size always restarts at page 1.
			out.println("<INPUT type=\"hidden\" name=\"cPage\" value=\"1\">");
			out.println("</form>");
			out.println("</tr></TABLE>");
			out.println("</TD></TR></TABLE>");
		}
	}

	/**
	 * Printing of the additional information after the table,
	 * but before the page navigation.
	 */
	public void printExtraPart(IMSession ses, String str) throws IOException {
		JspWriter out = ses.out;

		// No header for extra part

		// Starts a one cell one row table.
		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=100%>");
		out.println("<TR class=BgShadow>");

		// Now print the extra part content
		out.println("<TD>");
		out.println(str);
		out.println("</TD></TR></TABLE>");
	}

	/**
	 * This Method prints the table HTML-code.
	 */
	public void print(IMSession ses) throws IOException {
		// Printing in test friendly mode
		boolean testFriendly = -1 != m_descriptor.getTableParams().getQueryString().indexOf("cTestFriendly");
		// In test friendly mode the whole result is printed tab-separated instead of HTML, and no
		// navigation is printed.
		if (testFriendly) {
			printTabSepTableContent(ses.out);
			return;
		}

		printTableWithoutPageNavigation(ses);
		printPageNavigation(ses);
	}

	/**
	 * Generates an option selection made of value and string. Compares them
	 * also with current selection and, in fall they match, it makes the
	 * corresponding option the selected one.
	 */
	private void printOption(JspWriter out, int value, String str, int cur) throws IOException {

		// Generate option parameters: selected is made of "selected" character
		// string when the actual row selection is selected.
		String selected = value == cur ? " selected" : "";

		// Generate option with selection
		out.println("<OPTION value=\"" + value + "\"" + selected + ">" + str);
	}

	/**
	 * This module prints the top cells coming from the table descriptor.
	 */
	public void printTableTop(IMSession ses) throws IOException, IMException {
		JspWriter out = ses.out;
		TableParams tp = m_descriptor.getTableParams();

		out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"100%\">");

		if (tp instanceof WorklistTableParams) {
			List<ListDescriptor> compLists = ((WorklistTableParams)tp).getCompoundLists();
			// In case the table has list identifier added to it before.
			// This is the case of current list combos.
			if ((compLists != null) && (compLists.size() > 0)) {
				out.println("<TR class=BgShadow>");
				out.println("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>");
				String msg = compLists.size() > 1 ? LocalizedMessage.getSimpleMessage("TABLE_CURRENT_LIST_COMPOUND")
						: LocalizedMessage.getSimpleMessage("TABLE_CURRENT_LIST");
				out.println("<TD>&nbsp;&nbsp;<font size=4>" + msg + ": ");

				for (int i = 0; i < compLists.size(); i++) {
					String listID = compLists.get(i).getListOwner() + "/"
							+ compLists.get(i).getListName();
					String href = "<a href='/cases/index.jsp?cList_0=" + Helper.URLEncode(listID) + "'>";
					href += Helper.htmlEncode(listID) + "</a>";
					if (i < compLists.size() - 1)
						href += " + ";
					out.println(href);
				}
				out.println("</font></td></tr></table></td></tr>");
			}
		}

		/* In case there are not any top cells the nbsp must be printed. */
		TopCell tc[] = m_descriptor.getTopCells();
		// Without top cells only a non-breaking space is printed.
		if (tc == null) {
			out.print("&nbsp;");
			return;
		}

		/* Starts a top cell row. Every top cell prints its own cell
		 * into the row. */
		out.println("<TR class=BgShadow>");
		out.println("<TD width=\"100%\"><BR><TABLE border=0 width=\"100%\" ><TR>");
		for (int top_cel = 0; top_cel < tc.length; top_cel++)
			tc[top_cel].print(ses);
		out.println("</tr></table><br></td></tr></table>");
	}

	public static void printCommonScript(IMSession ses) throws IOException {

		TabBean.writeStyleOnly(ses);

		PrintWriter out = new PrintWriter(ses.out);

		JSHelper.printJsInclude(ses.out, "/cases/js/TableScripts.js");

		String icon = "\n<link rel=\"shortcut icon\" href=\"/favicon.ico\" " + "type=\"image/x-icon\">";
		out.println(icon);
	}

	/**
	 * Escapes a value for use inside a single or double quoted JavaScript string literal.
	 */
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20
					|| c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static void printUpdateScript(IMSession ses) throws IOException {

		// The XMLHttp script is included for every browser except Netscape.
		if (!ses.isNetscape())
			JSHelper.printJsInclude(ses.out, "/cases/js/xmlhttp.js");
	}

	/**
	 * Embed these variables into the <head></head> portion of
	 * the page... they are very important and useful!
	 */
	public void printScript(TableParams tableParams, IMSession ses) throws IOException {
		// The batch checkboxes default to the name "cGr".
		printScript(tableParams, ses, new String[] { "cGr" });
	}

	public void printScript(TableParams tableParams, IMSession ses, String[] sbatch) throws IOException {
		int pos;

		boolean hasSort = false;
		boolean hasBatch = false;
		boolean hasFilter = m_descriptor.isFilterable();

		TopCell[] topCell = m_descriptor.getTopCells();
		if (m_descriptor.isSortable() && null != topCell) {
			for (pos = 0; pos < topCell.length; pos++)
				if (topCell[pos] instanceof SortsTopCell) {
					hasSort = true;
					break;
				}
		}

		for (pos = 0; pos < m_column.length; pos++)
			if (m_column[pos].getHeader() instanceof BatchHeader) {
				hasBatch = true;
				break;
			}

		ses.out.println("<SCRIPT language=\"JavaScript\">\n");

		ses.out.println(" var hasPageRefreshTimer = 0;\n");

		int refresh = m_descriptor.getRefresh();

		/* Produce the reference to the original page so we can refresh later */
		String page = m_descriptor.getIndexPage();
		String searchPart = m_descriptor.getTableParams().getQueryString();
		// The query is normalised to start with "&", "r_no_refresh=true" is added once, and the
		// leading "&" is then replaced by "?". For example, "?a=1" gives "<index
		// page>?a=1&r_no_refresh=true".
		if (searchPart.startsWith("?"))
			searchPart = "&" + searchPart.substring(1);
		if (!searchPart.startsWith("&"))
			searchPart = "&" + searchPart;
		if (-1 == searchPart.indexOf("&r_no_refresh=true"))
			searchPart += "&r_no_refresh=true";
		if (!"".equals(searchPart))
			page += "?" + searchPart.substring(1);

		/* Print out the function to do refresh */
		ses.out.println(" function refreshTablePage() {");
		// The URL is escaped because it sits inside a single-quoted JavaScript string.
		ses.out.println("   location.href='" + escapeJsString(page) + "';");
		ses.out.println(" }\n");

		if (refresh > 0) {
			ses.out.println(" var tablePageRefreshTimer;\n");
			ses.out.println(" hasPageRefreshTimer = 1;\n");

			/* Print out the function that starts the timer */
			ses.out.println(" function startTablePageRefreshTimer() {");
			// The refresh setting is in seconds and setTimeout takes milliseconds, so 30 becomes
			// 30000.
			ses.out.println("   tablePageRefreshTimer = setTimeout(\"refreshTablePage()\", " + (1000 * refresh) + ");");
			ses.out.println(" }\n");

			/* Print out the function that cancels the timer */
			ses.out.println(" function cancelTablePageRefreshTimer() {");
			ses.out.println("   if ( tablePageRefreshTimer != undefined ) {");
			ses.out.println("     clearTimeout( tablePageRefreshTimer );");
			ses.out.println("     tablePageRefreshTimer = undefined;");
			ses.out.println("   }\n");
			ses.out.println(" }\n");

			/* Print out a starting of the timer right here */
			ses.out.println("startTablePageRefreshTimer();\n");
		}

		ses.out.println("\tvar lockid = \"" + Lock.generateID() + "\";");
		ses.out.println("\tvar backParam='" + TableParams.getBackParams(ses) + "'");
		ses.out.println("\tvar relevParam='" + tableParams.getRelevParams() + "'");
		ses.out.println("\tvar eQVParam='&cContext='+pageContext;");
		ses.out.println("\tvar ePParam='" + tableParams.getPassParamsExcept(new String[] { "PAGE" }) + "'");

		String passParams = tableParams.getPassParams();
		if (null == passParams)
			passParams = "";
		ses.out.println("\tvar PBSParam='" + TableParams.getLoginBackParams(ses) + "&cPrevNext=true" + passParams + "'");

		ses.out.println("\tvar filterParams='&cIndexPage="
				+ Helper.URLEncode(m_descriptor.getIndexPage()) + "&cContext='+pageContext;");
		ses.out.println("\tvar sortParams='" + m_descriptor.getIndexPage() + "?cPage=1&cContext='+pageContext;");
		ses.out.println("\tvar expandParams='" + m_descriptor.getIndexPage() + "?cContext='+pageContext;");
		ses.out.println("</script>");

		printCommonScript(ses);

		ses.out.println("<SCRIPT language=\"JavaScript\">\n");

		// The current time in milliseconds names this window, so the popups can find their parent
		// by name.
		String name = System.currentTimeMillis() + "";

		if (hasFilter) {
			ses.out.println("function popUpFilterWin( url ) {");
			ses.out.println("    selfName = '" + name + "';");
			ses.out.println("    self.name = selfName;");
			String purl = m_descriptor.getTableProperties().getPage("Filter");
			ses.out.println("    url = '" + purl + "?' + url + filterParams + '&parentwindow=' + selfName;");
			ses.out.println("    width = (1000*ratio);");
			ses.out.println("    height = (250*ratio);");
			ses.out.println("    w = open( url, selfName+'_popUpFilter"
					+ "','resizable=yes,scrollbars=yes,width='+width+',height='+height);");
			ses.out.println("}");
			ses.out.println();
		}

		if (hasSort) {
			ses.out.println("function popUpSortWin(url,rows) {");
			ses.out.println("\tselfName = '" + name + "';");
			ses.out.println("\tself.name = selfName;");
			ses.out.println("\turl = url + '&parentwindow=' + selfName;");
			ses.out.println("\th = 220;");
			ses.out.println("\tif (rows > 3) {");
			// The sort popup is 220 pixels high for up to 3 rows, plus 40 for each further row.
			// Five rows give 300 before scaling by ratio.
			ses.out.println("\t\th = h + ((rows - 3) * 40);");
			ses.out.println("\t}");
			ses.out.println("\twidth = (600*ratio);");
			ses.out.println("\theight = (h*ratio);");
			ses.out.print("\tw = open( url, selfName+'_popUpSort',");
			ses.out.println("      'resizable=yes,scrollbars=no,width='+width+',height=' + height );");
			ses.out.println("}");
			ses.out.println();
		}

		// Print the script which enables the check-unchecked functionality
		// for the Batch body
		if (hasBatch && sbatch != null && sbatch.length > 0) {
			ses.out.println("function Select_( pTF )");
			ses.out.println("{");
			ses.out.println("  var i;");
			ses.out.println("  for ( i = 0; i < self.document.Batch.length; i++ )");
			ses.out.print("    if ( self.document.Batch.elements[i].name == '" + sbatch[0] + "' ");
			for (int c = 1; c < sbatch.length; c++)
				ses.out.print("\n        || self.document.Batch.elements[i].name == '" + sbatch[c] + "' ");
			ses.out.println(")");
			ses.out.println("      self.document.Batch.elements[i].checked = pTF;");
			ses.out.println("}");
			ses.out.println();
		}

		ses.out.println("</SCRIPT>");
	}

	public void printTabSepHeaderRow(JspWriter out) throws IOException {
		String[] fields = m_descriptor.getTableParams().getFields();
		FieldManager fmgr = m_descriptor.getFieldManager();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
			sb.append('\t').append(fmgr.getHeaderName(fields[i]));
		// The leading separator is removed. An empty field list prints an empty line.
		if (0 < sb.length())
			sb.deleteCharAt(0);
		out.println(sb.toString());
	}

	public void printCommaSepHeaderRow(JspWriter out) throws IOException {
		String[] fields = m_descriptor.getTableParams().getFields();
		FieldManager fmgr = m_descriptor.getFieldManager();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
			sb.append(',').append("\"" + Helper.replace(fmgr.getHeaderName(fields[i]), "\"", "\"\"") + "\"");
		if (0 < sb.length())
			sb.deleteCharAt(0);
		out.println(sb.toString());
	}

	public void printTabSepFieldsRow(JspWriter out) throws IOException {
		out.println(getTabSepFieldsRow());
	}

	public String getTabSepFieldsRow() {
		String[] fields = m_descriptor.getTableParams().getFields();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
			sb.append('\t').append(fields[i]);
		if (0 < sb.length())
			sb.deleteCharAt(0);
		return sb.toString();
	}

	public void printTabSepPageContent(JspWriter out, boolean showValues) throws IOException {
		printTabSepPageContent(out, showValues, false);
	}

	public void printTabSepPageContent(JspWriter out, boolean showValues, boolean noTabs) throws IOException {
		// The processable form is used when showValues is set or when "cTestFriendly" occurs
		// anywhere in the query string.
		boolean testFriendly = showValues | -1 != m_descriptor.getTableParams().getQueryString()
				.indexOf("cTestFriendly");
		String[] fields = m_descriptor.getTableParams().getFields();

		Properties ps = new Properties();
		FieldManager fmgr = m_descriptor.getFieldManager();
		Result result = m_descriptor.getResult();
		String val, valpic;

		while (result.next()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				val = result.getValue(fields[i], "");
				// Tabs inside a value become three spaces so that the value cannot split into
				// extra columns.
				if (noTabs)
					val = val.replace("\t", "   ");
				valpic = testFriendly ? fmgr.displayProcessable(val, fields[i]) : fmgr.displayText(val, fields[i],
						result, ps);
				Helper.DEBUG("printTabSepPageContent field:" + fields[i] + " val='" + val + "' valpic='" + valpic
						+ "' processable:" + testFriendly);
				sb.append('\t').append(valpic);
			}
			if (0 < sb.length())
				sb.deleteCharAt(0);
			out.println(sb.toString());
		}
	}

	public String getURLEncodedPageContent(int linesLimit) {
		String name;
		String[] fields = m_descriptor.getTableParams().getFields();
		Result result = m_descriptor.getResult();
		StringBuilder sb = new StringBuilder(256 * 1024);
		int count = 0;

		while (result.next()) {
			// A limit of 0 or less means no limit. The marker is written only when a row beyond
			// the limit exists. With a limit of 2 and 3 rows, two lines and then "INCOMPLETE=TRUE"
			// are written. With exactly 2 rows no marker is written.
			if ((linesLimit > 0) && (count >= linesLimit)) {
				sb.append("INCOMPLETE=TRUE\n");
				break;
			}
			count++;

			// Prepare main record content
			StringBuilder sbLine = new StringBuilder(1024);
			for (int i = 0; i < fields.length; i++) {
				name = result.getValue(fields[i], "-");
				// Empty values become "-" so that every field keeps a token in the space-separated
				// line.
				if ("".equals(name))
					name = "-";
				sbLine.append(' ').append(Helper.URLEncode(name));
			}
			if (0 < sbLine.length())
				sbLine.deleteCharAt(0);
			sb.append(sbLine + "\n");
		}
		return sb.toString();
	}

	public void printCommaSepPageContent(JspWriter out, boolean showValues) throws IOException {
		boolean testFriendly = showValues | -1 != m_descriptor.getTableParams().getQueryString()
				.indexOf("cTestFriendly");
		String[] fields = m_descriptor.getTableParams().getFields();

		Properties ps = new Properties();
		FieldManager fmgr = m_descriptor.getFieldManager();
		Result result = m_descriptor.getResult();
		String val, valpic;

		while (result.next()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < fields.length; i++) {
				val = result.getValue(fields[i], "");
				valpic = testFriendly ? fmgr.displayProcessable(val, fields[i]) : fmgr.displayText(val, fields[i],
						result, ps);
				sb.append(',').append("\"" + Helper.replace(valpic, "\"", "\"\"") + "\"");
			}
			if (0 < sb.length())
				sb.deleteCharAt(0);
			out.println(sb.toString());
		}
	}

	/**
	 * Prints the whole result tab separated in a single page.
	 */
	public void printTabSepTableContent(JspWriter out) throws IOException {
		Result result = m_descriptor.getResult();
		// The page and page size must be set before generateResult so that one page holds every
		// row. With 0 rows the size becomes Integer.MAX_VALUE, so the page size is never zero.
		result.m_tableParams.m_page = 1;
		int pageSize = result.countAll();
		if (pageSize == 0)
			pageSize = Integer.MAX_VALUE;
		result.m_tableParams.m_pageSize = pageSize;
		result.generateResult(); // Get a single page holding all rows

		out.println("### Begin_Table's_Content ###");

		printTabSepPageContent(out, true);

		out.println("### End_Table's_Content ###");
	}
}
