/*
 * Renders the report button bar for study 1.2 through ReportButtonsMacro and checks which links,
 * disabled buttons and messages appear. The inputs vary by rights, image presence, operating mode
 * and config files. The html helper sets the session variables the bar depends on (study, page
 * name, back link, report right, image flag), then calls getHtml with a DB data source for that
 * study. redirect.conf and gui.conf are written inside try blocks and deleted in finally, so other
 * tests start without them.
 */
package mellevex.layout.macro.complex;

import static org.junit.Assert.*;
import static mellevex.layout.macro.Macro.*;

import mellevex.TestPage;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class ReportButtonsMacroTest
{
	/**
	 * Each getpbs link carries this login-back prefix, followed by the URL-encoded original query.
	 */
	static final String LOGIN_BACK = "&cLoginBack=http://localhost:8080/cases/report.jsp?";

	/** The button bar of study 1.2 as report.jsp draws it for a user with these rights. */
	static String html(String rights, boolean images, OperatingMode mode, String query) {
		TestPage page = new TestPage(new TestPage.Browser("admin"), "/cases/report.jsp", query);
		// Rights are set directly on the session, so the login name admin does not decide what is
		// shown.
		page.is.regRights = rights;
		Properties v = page.is.sessionVariables;
		v.setProperty("study", "1.2");
		v.setProperty("urlName", "report.jsp");
		v.setProperty("back", "/cases/index.jsp");
		// bReportRight follows whether the rights contain R, so "O" alone gives a report that
		// cannot be edited.
		v.setProperty("bReportRight", String.valueOf(rights.contains("R")));
		v.setProperty("HasImages", String.valueOf(images));
		return new ReportButtonsMacro(new LayoutPart(null)).getHtml("", mode,
				new DBLayoutDataSource(page.is, null, "Dcstudy", "SYUI", "1.2"), "");
	}

	@Test
	public void viewingShowsTheLinks() {
		String html = html("OR", true, VIEWING, "cGr=1.2");
		assertTrue(html.contains("javascript:openPrintFriendly('report.jsp?cGr=1.2&cPrintFriendly=true')"));
		assertTrue(html.contains("<A href=\"/cases/index.jsp\">"));
		// The original query cGr=1.2 appears encoded as cGr%3D1.2 after the login-back prefix.
		assertTrue(html.contains("\"http://localhost:8080/cases/getpbs.jsp?cGr=1.2" + LOGIN_BACK + "cGr%3D1.2\""));
		assertTrue(html.contains("getpbs.jsp?cEditReport=true&cGr=1.2" + LOGIN_BACK));
		assertTrue(html.contains("getpbs.jsp?cDictate=true&cGr=1.2" + LOGIN_BACK));
		assertFalse(html.contains("ButtonDisabled"));
	}

	@Test
	public void modes() {
		// equals is loose: EDITING and VIEWEREDITING match each other, and so do VIEWING and
		// BATCHAPPROVING; equalsStrict tells VIEWEREDITING from EDITING.
		assertTrue(EDITING.equals(VIEWEREDITING) && VIEWEREDITING.equals(EDITING) && VIEWING.equals(BATCHAPPROVING));
		assertFalse(VIEWEREDITING.equalsStrict(EDITING) || EDITING.equals(VIEWING) || PRINTFRIENDLY.equals(VIEWING));
		// In these three modes the bar renders only a non-breaking space.
		for (OperatingMode m : new OperatingMode[] { PRINTFRIENDLY, BATCHAPPROVING, VIEWEREDITING })
			assertEquals("&nbsp;", html("OER", true, m, "cGr=1.2"));
		String html = html("OER", true, EDITING, "cGr=1.2&cOp=Edit");
		// In editing mode there is an edit.jsp link with a lock ID and no getpbs or back links;
		// print-friendly and dictation are shown disabled.
		assertTrue(html.contains("<A HREF=\"edit.jsp?cStudy=1.2&cIMLockID="));
		assertFalse(html.contains("getpbs.jsp") || html.contains("<A href"));
		assertTrue(html.contains("ButtonDisabled title=\"Print friendly\"") && html.contains("Dictation is not available"));
		// Without E, the edit operation shows a refusal message instead.
		assertTrue(html("OR", true, EDITING, "cGr=1.2&cOp=Edit").contains("You have no right to edit the study"));
	}

	@Test
	public void rights() throws Exception {
		String html = html("O", true, VIEWING, "cGr=1.2");
		assertTrue(html.contains("getpbs.jsp?cGr=1.2&") && html.contains("The report cannot be edited")
				&& html.contains("Dictation is not available"));
		// Without images, the open button is replaced by a message.
		assertTrue(html("OR", false, VIEWING, "cGr=1.2").contains("The study cannot be opened"));
		File servers = new File("var/conf/redirect.conf");
		servers.getParentFile().mkdirs();
		// With a redirect entry for host h, a RefererHost equal to h points getpbs links at h,
		// while an unlisted host keeps them on the local server.
		Files.writeString(servers.toPath(), "1.9=http://h\n");
		try {
			html = html("OR", true, VIEWING, "cGr=1.2&ParentSession=P%27Q&RefererHost=http://h");
			assertTrue(html("OR", true, VIEWING, "cGr=1.2&RefererHost=http://x").contains("\"http://localhost:8080/cases/getpbs.jsp?cGr=1.2&cLoginBack="));
		} finally {
			servers.delete();
		}
		// ParentSession goes into the print-friendly link still encoded as P%27Q.
		assertTrue(html.contains("'report.jsp?cGr=1.2&ParentSession=P%27Q&cPrintFriendly=true'")
				&& html.contains("\"http://h/cases/getpbs.jsp?cGr=1.2&cLoginBack="));
		File conf = new File("var/conf/gui.conf");
		conf.getParentFile().mkdirs();
		// With the server report editor, editing becomes a submit of editForm instead of a getpbs
		// cEditReport link.
		Files.writeString(conf.toPath(), "reportEditor=server\n");
		try {
			html = html("OR", true, VIEWING, "cGr=1.2");
		} finally {
			conf.delete();
		}
		assertTrue(html.contains("<A HREF=\"javascript:doSubmit(self.document.editForm,'Edit');\""));
		assertFalse(html.contains("cEditReport"));
	}
}
