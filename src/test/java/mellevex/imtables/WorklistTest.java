/*
 * Drives the worklist page through the same classes index.jsp joins, using twelve seeded studies
 * and a saved list "wl" stored for two owners. The index helper builds a TableDescriptor with a
 * field manager, worklist params, a WorklistResult and a ListsTopCell. It then gives one of three
 * outputs: a CSV export, AJAX cell data, or the full HTML page. Each test passes a query string
 * and checks the rendered text for rows, paging, refresh, result limit and per-user filtering.
 * data must run first, because every test counts on the WL studies and the list files.
 */
package mellevex.imtables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.TestPage;
import mellevex.lists.GenericUserList;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.types.IMType;

import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worklist page (index.jsp) as it joins Table, ListsTopCell and the worklist classes.
 */
public class WorklistTest
{
	/**
	 * Query that selects the admin-owned list "wl"; %2F is the URL-encoded slash between the owner
	 * and the list name.
	 */
	static final String LIST = "cList_0=admin%2Fwl";

	@BeforeClass
	public static void data() throws Exception {
		// Removing leftover WL studies keeps the row counts exact; the Dcaccess row for wluser is
		// created or replaced.
		TestPage.sql("delete from Dcstudy where PID like 'WL%'", "replace into Dcaccess values ('wluser','wluser','WLgroup','O')");
		// Studies 9.1.1 to 9.1.12 get dates built as "2025" + (1000 + i), so i=7 gives 20251007;
		// only the first three name wluser as REFPHNAME, which the last test relies on.
		for (int i = 1; i <= 12; i++)
			TestPage.sql("insert into Dcstudy (STYIUID, PID, PNAME, THEDATE, THETIME, MODALITY, REFPHNAME) values ('9.1." + i
					+ "', 'WL" + i + "', 'Wl^Pat" + i + "', '2025" + (1000 + i) + "', '100000', 'MR', '" + (i <= 3 ? "wluser" : "x") + "')");
		// The same list file is written for admin and for the owner "#WLother", so the first test
		// can have wluser select the second owner's copy.
		for (String owner : new String[] { "admin", "#WLother" })
			try (FileWriter w = new FileWriter(IMType.getFilterDirectoryName(GenericUserList.TYPE_WORKLIST, owner) + "/wl.xml")) {
				// The list is a properties XML: "fields" names the three columns shown, and PAID
				// limits rows to patient IDs matching WL*.
				w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
						+ "<properties><entry key=\"fields\">PNAM,PAID,MODA</entry><entry key=\"PAID\">WL*</entry></properties>");
			}
	}

	/** What index.jsp prints for the user and query. */
	static String index(String user, String query) throws Exception {
		// A new page is built on each call, so request parameters from one call do not reach the
		// next.
		TestPage page = new TestPage(new TestPage.Browser(user), "/cases/index.jsp", query);
		page.is.imRequest.backupContext();
		TableDescriptor td = new TableDescriptor();
		td.setFieldManager(new IMSQLFieldManager("Dcfields", "Dctypes", new String[] { "Dcstudy" }));
		WorklistTableParams wtp = new WorklistTableParams(page.is, page.is.regID, page.is.hasRight("A"));
		td.setTableParams(wtp);
		new WorklistResult(page.is, td, false, true);
		td.setTopCells(new TopCell[] { new ListsTopCell(GenericUserList.TYPE_WORKLIST, td, page.is.regID, false) });
		String refresh = page.is.imRequest.getVal("cRefr");
		// A missing cRefr means 0 ("Off"); the options map seconds to labels, so cRefr=60 selects
		// "1 min". A non-numeric cRefr throws NumberFormatException.
		td.setRefresh(refresh == null ? 0 : Integer.parseInt(refresh), new String[] { "0=Off", "60=1 min" });
		Table table = new Table(td);
		// Export is checked first, so a query with cExport returns only the CSV and its
		// content-disposition header, with no HTML.
		if (table.handleExport(page.is))
			return "CSV " + page.headers.get("content-disposition") + "\n" + page.output();
		// AJAX requests return only the tab-separated cell updates and skip the script and the
		// table top.
		if ("true".equals(page.is.imRequest.getVal("cAJAX"))) {
			table.printTableAJAXData(page.is);
			return page.output();
		}
		// Full page order: script, then the top cell with the list selector, then the table.
		table.printScript(wtp, page.is);
		table.printTableTop(page.is);
		table.print(page.is);
		return page.output();
	}

	/**
	 * Counts non-overlapping occurrences: a limit of -1 keeps trailing empty pieces, so "aXbX"
	 * split on "X" gives 3 pieces and a count of 2. Pattern.quote makes '=' or '.' literal.
	 */
	static int count(String s, String what) {
		return s.split(Pattern.quote(what), -1).length - 1;
	}

	@Test
	public void pageShowsTheListWithItsFieldsAndNavigation() throws Exception {
		String html = index("admin", LIST);
		assertTrue(html.contains("<TD>Patient Name</TD>\n<TD>Patient ID</TD>\n<TD>Modality</TD>\n</TR>"));
		assertTrue(html.contains("javascript:openRow('9.1.12')\">Wl, Pat12</A>"));
		// All twelve WL studies fit on one page because the default page size is 20.
		assertEquals(12, count(html, "class=DataRow"));
		assertTrue(html.contains("<OPTION value=\"admin%2Fwl\" selected>wl"));
		assertTrue(html.contains("Current list: \n<a href='/cases/index.jsp?cList_0=admin%2Fwl'>"));
		assertTrue(html.matches("(?s).*var PBSParam='&cLoginBack=[^']*&cPrevNext=true&cContext=\\d+_\\d+'.*"));
		assertTrue(html.contains("name=\"cPageSize\" value=\"20\""));
		// wluser can select the list owned by #WLother; %23 encodes the '#'.
		assertTrue(index("wluser", "cList_0=%23WLother%2Fwl").contains("<OPTION value=\"%23WLother%2Fwl\" selected>wl"));
	}

	@Test
	public void exportAndTabSeparatedGiveTheWholeList() throws Exception {
		// Although cPageSize=5 is given, the export holds the whole list, with Pat12 first.
		String csv = index("admin", LIST + "&cExport=true&cPageSize=5");
		assertTrue(csv.startsWith("CSV attachment; filename=\"exported.csv\"\n\"Patient Name\",\"Patient ID\",\"Modality\"\n\"Wl, Pat12\",\"WL12\",\"MR\"\n"));
		// cTestFriendly prints raw values (Wl^Pat12, not "Wl, Pat12") between begin and end
		// markers, separated by tabs.
		String text = index("admin", LIST + "&cTestFriendly=true&cPageSize=5");
		assertTrue(text.contains("### Begin_Table's_Content ###\nWl^Pat12\tWL12\tMR\n"));
		assertEquals(12, count(text.substring(text.indexOf("Begin")), "\tMR\n"));
		assertTrue(text.trim().endsWith("### End_Table's_Content ###"));
	}

	@Test
	public void ajaxUpdatesListedRowsAndEmptiesRowsThatLeft() throws Exception {
		// id_<uid>=<row> names rows the client shows: 9.1.12 at row 0 is still listed and gets its
		// cells, while "gone" at row 1 is not and gets empty cells.
		String out = index("admin", LIST + "&cAJAX=true&id_9.1.12=0&id_gone=1");
		assertTrue(out.contains("c0_0\t<A href=\"javascript:openRow('9.1.12')\">Wl, Pat12</A>\nc0_1\tWL12\n"));
		assertTrue(out.contains("c1_0\t\nc1_1\t\nc1_2\t\n"));
	}

	@Test
	public void pagingRefreshLimitAndUserFilter() throws Exception {
		// With 12 first and 5 rows per page, page 1 holds 12 to 8 and page 2 holds 9.1.7 down to
		// 9.1.3, so 9.1.8 is absent.
		String html = index("admin", LIST + "&cPage=2&cPageSize=5");
		assertEquals(5, count(html, "class=DataRow"));
		assertTrue(html.contains("openRow('9.1.7')") && html.contains("openRow('9.1.3')") && !html.contains("openRow('9.1.8')"));
		// Twelve rows at 5 per page need three pages, so a link to page 3 appears.
		assertTrue(html.contains("<A href=\"index.jsp?cPage=3&cContext="));
		assertFalse(html.contains("Partial results") || html.contains("setTimeout"));

		html = index("admin", LIST + "&cRefr=60");
		assertTrue(html.contains("setTimeout(\"refreshTablePage()\", 60000)") && html.contains("<OPTION value=\"60\" selected>1 min"));

		// cResultLimit=3 cuts the list to 3 rows even though a page of 5 has room, and the page
		// warns of partial results.
		html = index("admin", LIST + "&cResultLimit=3&cPageSize=5");
		assertEquals(3, count(html, "class=DataRow"));
		assertTrue(html.contains("Partial results: refine the list or modify the limit"));
		assertTrue(html.contains("name=\"cResultLimit\" value=\"3\""));

		// For wluser, only the three studies seeded with wluser as REFPHNAME appear, although the
		// list's WL* filter matches all twelve.
		html = index("wluser", "cList_0=admin%2Fwl");
		Matcher m = Pattern.compile("openRow\\('([^']*)'\\)").matcher(html);
		int rows = 0;
		while (m.find()) {
			assertTrue(m.group(1).matches("9\\.1\\.[123]"));
			rows++;
		}
		assertEquals(3, rows);
	}
}
