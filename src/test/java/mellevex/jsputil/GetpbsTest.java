/*
 * Drives getpbs.jsp, which answers a study-open request with a list of "# Key: value" headers for
 * the viewer. It also drives viewsessionchanges.jsp, which reports later changes for a view
 * session. getpbs builds a GetpbsToolbox, collects and checks the requested studies, then sends
 * the response; the ViewSessionID in that answer names a .vid file in LOGIN_TMP, which changes
 * reads back. The seed holds patient GP1 with studies 8.1.1, 8.1.2 and the derived 8.1.3 whose
 * source is 8.1.1, one image file each for the first two, and a saved worklist "gp" for admin.
 */
package mellevex.jsputil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import mellevex.TestPage;
import mellevex.imsession.IMEnv;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.IMKey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Opening studies for the viewer (getpbs.jsp) and the view session's changes
 * (viewsessionchanges.jsp), as the pages join GetpbsToolbox and ViewSessionProps.
 */
public class GetpbsTest
{
	/**
	 * Directory where view session files are written; the first test reads <id>.vid from it.
	 */
	static final File TMP = new File(IMEnv.getEnv("LOGIN_TMP"));

	@BeforeClass
	public static void data() throws Exception {
		// Statements run in order: old rows are deleted, two users are set up and three studies
		// inserted; 8.1.3 names 8.1.1 as SRCSTUDY, which the SourceStudy headers later depend on.
		TestPage.sql("delete from Dcstudy where PID='GP1'", "delete from Dcobject where STYIUID like '8.1.%'",
				"replace into Dcaccess values ('gpnone','gpnone','x',''), ('gpopen','gpopen','x','O')",
				"insert into Dcstudy (STYIUID, SRCSTUDY, PID, PNAME, THEDATE, THETIME, MODALITY, REFPHNAME, MAINST, RPSTATUS, DERIVED) values "
						+ "('8.1.1', '8.1.1', 'GP1', 'Gp^Ann', '20240301', '080000', 'CT', 'x', 0, 'R', null),"
						+ "('8.1.2', '8.1.2', 'GP1', 'Gp^Ann', '20240201', '080000', 'MR', 'x', 0, 'R', null),"
						+ "('8.1.3', '8.1.1', 'GP1', 'Gp^Ann', '20240101', '080000', 'CT', 'x', 0, 'R', 'shortcut')",
				// two reports of 8.1.3: an acquisition date and a creation date, each without its time
				"insert into Dcobject (STYIUID, FNAME, SOPCLUID, PBACQDATE, ICRDATE) values ('8.1.3', 'r1.dcm', '1.2.840.10008.5.1.4.1.1.88.11', '20240101', null),"
						+ "('8.1.3', 'r2.dcm', '1.2.840.10008.5.1.4.1.1.88.11', null, '20240101')");
		// Only 8.1.1 and 8.1.2 get an image row and a file under DATA, so each packs one image
		// (nImgs=1, PackedNo 1), while 8.1.3 packs none.
		for (String s : new String[] { "8.1.1", "8.1.2" }) {
			TestPage.sql("insert into Dcobject (STYIUID, FNAME, IROWS, ICOLUMNS, PBACQDATE, PBACQTIME) values ('" + s + "', 'a.dcm', 512, 512, '20240101', '080000')");
			new File(IMEnv.getEnv("DATA") + "/" + s).mkdirs();
			Files.writeString(new File(IMEnv.getEnv("DATA") + "/" + s + "/a.dcm").toPath(), "x");
		}
		// The worklist gp matches patient ID GP1 exactly, since the value is quoted; NextURL and
		// PrevURL walk its order.
		try (FileWriter w = new FileWriter(IMType.getFilterDirectoryName(GenericUserList.TYPE_WORKLIST, "admin") + "/gp.xml")) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
					+ "<properties><entry key=\"PAID\">\"GP1\"</entry></properties>");
		}
	}

	/** What getpbs.jsp answers. */
	static TestPage getpbs(TestPage.Browser browser, String query) throws Exception {
		// The browser is passed in so one session can be reused across requests, as the append
		// case does.
		TestPage page = new TestPage(browser, "/cases/getpbs.jsp", query);
		GetpbsToolbox tb = new GetpbsToolbox(page.is);
		// Checks run before the response is sent; a refused request still yields a page whose
		// error header the refusal test reads.
		tb.collectAndCheckStudiesToOpen();
		tb.sendResponse();
		return page;
	}

	static String viewSession(String out) {
		// The \S+ match stops at the newline; assertTrue fails the test if the header is absent.
		Matcher m = Pattern.compile("# ViewSessionID: (\\S+)").matcher(out);
		assertTrue(m.find());
		return m.group(1);
	}

	static String changes(String viewSessionID) throws Exception {
		// Changes are always requested as admin, whichever user opened the session.
		TestPage page = new TestPage(new TestPage.Browser("admin"), "/cases/viewsessionchanges.jsp", "ViewSessionID=" + viewSessionID);
		ViewSessionProps.printViewSessionChanges(page.is);
		return page.output();
	}

	@Test
	public void openOneStudyAndReportItsPatientsChanges() throws Exception {
		TestPage page = getpbs(new TestPage.Browser("admin"), "cGr=8.1.1");
		String out = page.output();
		assertEquals("application/pb-study", page.headers.get("content-type"));
		// Because contains matches consecutive lines, the header order is checked as well.
		assertTrue(out.contains("# Append: false\n# Compression: cw1\n# Host: http://localhost:8080\n"));
		assertTrue(out.contains("# UserName: admin\n# UserRights: AOERI\n"));
		assertTrue(out.contains("# Radiologists: ") && out.contains("# Attachment Visibility: \n# MultiPart: Yes\n"));
		assertTrue(out.contains("# Modality: CT\n# PatientsName: Gp^Ann\n# StudyDate: 20240301\n"));
		// (?s) lets .* cross newlines; t=[\w.]+ accepts any token, so only its presence is
		// checked.
		assertTrue(out.matches("(?s).*# Packed: http://localhost:8080/cases/herpa.jsp\\?f=8.1.1&nImgs=1&t=[\\w.]+\n# MainStudy: 8.1.1\n# StudyURL: .*"));
		assertTrue(out.endsWith("# PackedNo: 1\n"));
		String vid = viewSession(out);
		// The .vid file starts with the study section [8.1.1] followed by its file a.dcm.
		assertTrue(new String(Files.readAllBytes(new File(TMP, vid + ".vid").toPath())).startsWith("[8.1.1]\na.dcm "));
		ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select LOGINFO from OperLog where LOGACTION='open' and STYIUID='8.1.1'");
		// Opening also writes an OperLog row with action "open", whose text shows the name as "Gp,
		// Ann".
		assertTrue(rs.next() && rs.getString(1).startsWith("admin opened Gp, Ann [CT]"));

		// Right after opening nothing has changed, so the answer is empty.
		assertEquals("", changes(vid));
		// Counts this process's open descriptors; twenty more calls must add fewer than ten, so
		// reading the session must not leave handles open.
		int fds = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			changes(vid);
		assertTrue(new File("/proc/self/fd").list().length < fds + 10);
		// A report status change on another study of the same patient asks for a refresh of the
		// opened study's patient folder; the status is set back to R for later tests.
		TestPage.sql("update Dcstudy set RPSTATUS='F' where STYIUID='8.1.2'");
		assertEquals("# RefreshPatientFolder: 8.1.1\n", changes(vid));
		TestPage.sql("update Dcstudy set RPSTATUS='R' where STYIUID='8.1.2'");
		// An ID containing "../" must be refused with an IOException instead of reaching outside
		// TMP.
		try {
			changes("../" + vid);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Invalid view session ID"));
		}
	}

	@Test
	public void priorsAppendSourceStudyAndPrevNext() throws Exception {
		TestPage.Browser browser = new TestPage.Browser("admin");
		// cExpMain opens the main study with its priors, so the older 8.1.2 of the same patient is
		// packed alongside 8.1.1.
		String out = getpbs(browser, "cExpMain=8.1.1").output();
		assertTrue(out.contains("herpa.jsp?f=8.1.1&") && out.contains("herpa.jsp?f=8.1.2&"));
		assertTrue(out.contains("# ThisURL: /cases/getpbs.jsp?cContext=") && out.contains("&cExpMain=8.1.1&cClone=false"));

		String vid = viewSession(getpbs(browser, "cGr=8.1.1").output());
		// 8.1.1 is already in the reused session, so only 8.1.2 is packed, while MainStudy stays
		// 8.1.1.
		out = getpbs(browser, "ViewSessionID=" + vid + "&Append=true&cGr=8.1.1&cGr=8.1.2").output();
		assertTrue(out.contains("# Append: true") && out.contains("# ViewSessionID: " + vid + "\n"));
		assertFalse(out.contains("f=8.1.1&"));
		assertTrue(out.contains("# Packed: http://localhost:8080/cases/herpa.jsp?f=8.1.2&") && out.contains("# MainStudy: 8.1.1\n"));

		// 8.1.3 packs no images, so the answer points to its source study 8.1.1 and adds a cKey.
		out = getpbs(browser, "cGr=8.1.3").output();
		assertTrue(out.contains("# SourceStudyURL: http://localhost:8080/cases/herpa.jsp?f=8.1.1&nImgs=1&t="));
		assertTrue(out.contains("&cKey=") && out.contains("# SourceStudyPackedNo: 1\n# PackedNo: 0\n"));

		// The gp list runs by date: 8.1.1 (March), 8.1.2 (February), 8.1.3 (January). From 8.1.2,
		// next is therefore 8.1.3 and previous is 8.1.1.
		out = getpbs(browser, "cGr=8.1.2&cPrevNext=true&cList_0=admin%2Fgp").output();
		assertTrue(out.matches("(?s).*# NextURL: /cases/getpbs.jsp\\?cGr=8.1.3&cContext=\\d+_\\d+&cPrevNext=true&cClone=false\n"
				+ "# PrevURL: /cases/getpbs.jsp\\?cGr=8.1.1&cContext=.*"));
	}

	@Test
	public void refusesWithoutStudiesRightsOrAccess() throws Exception {
		// The empty-selection message goes both into red HTML and into the error header.
		TestPage page = getpbs(new TestPage.Browser("admin"), "");
		assertTrue(page.output().contains("<font color=\"red\">No studies has been selected.</font>"));
		assertEquals("No studies has been selected.", page.headers.get("error"));
		assertEquals("You have no right to open studies.", getpbs(new TestPage.Browser("gpnone"), "cGr=8.1.1").headers.get("error"));
		TestPage.Browser browser = new TestPage.Browser("gpopen");
		// gpopen passes the general open check but is refused 8.1.1 when no key is given.
		assertEquals("You are not allowed to open the study 8.1.1.", getpbs(browser, "cGr=8.1.1").headers.get("error"));
		assertEquals("The study 8.1.9 does not exist.", getpbs(browser, "cGr=8.1.9").headers.get("error"));
		// A key made for this study and this browser's id lets gpopen open it; it is URL-encoded
		// because it is sent as a query value.
		String key = java.net.URLEncoder.encode(IMKey.genStudyKey("8.1.1", browser.id), "UTF-8");
		page = getpbs(browser, "cGr=8.1.1&cKey=" + key);
		assertTrue(page.output().contains("# PackedNo: 1"));
		// a source study and priors that the user may not open are left out
		String out = getpbs(browser, "cGr=8.1.3&cKey=" + java.net.URLEncoder.encode(IMKey.genStudyKey("8.1.3", browser.id), "UTF-8")).output();
		assertTrue(out.contains("# PackedNo: 0") && !out.contains("SourceStudy"));
		// cKey_<uid> keys only the main study, so priors 8.1.2 and 8.1.3 are left out.
		out = getpbs(browser, "cExpMain=8.1.1&cKey_8.1.1=" + key).output();
		assertTrue(out.contains("f=8.1.1&") && !out.contains("f=8.1.2&") && !out.contains("f=8.1.3&"));
	}
}
