/*
 * Checks which actions DcActionManager offers, their lookup by name and by column id, and how a
 * DB_ONLY device setting shrinks the list. It does this by writing the device file between calls.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The test run sets SELF_DEVICE=SELF (pom.xml); its file is var/dicom/devices/SELF.cfg. */
public class DcActionManagerTest
{
	static final Path SELF = Path.of("var/dicom/devices/SELF.cfg");

	static String names() {
		List<String> names = new ArrayList<String>();
		for (DcAction a : DcActionManager.getActions())
			names.add(a.getName() + "/" + a.getFID());
		return names.toString();
	}

	/**
	 * Runs before and after the class, so a file left by an earlier run cannot change the expected
	 * list, and none is left behind.
	 */
	@BeforeClass
	@AfterClass
	public static void clean() {
		new File(SELF.toString()).delete();
	}

	/** As actions.jsp joins it, and the DICOM-process branch: a DB_ONLY device drops the local actions. */
	@Test
	public void actions() throws Exception {
		Files.createDirectories(SELF.getParent());
		Files.writeString(SELF, "AE_TITLE=SELF\n");
		String all = "[Delete/DELE, PrintRep/PRNT, Forward/FRWD, Retrieve/RETR, Compress/COMP, Copy/COPY, Edit/EDIT]";
		assertEquals(all, names());
		for (DcAction a : DcActionManager.getActions()) {
			DcAction byName = DcActionManager.getActionForName(a.getName()), byColID = DcActionManager.getActionForColID(a.getFID());
			assertSame(a.getClass(), byName.getClass());
			assertSame(a.getClass(), byColID.getClass());
			// Each lookup by name gives a new instance, not a shared one.
			assertNotSame(byName, DcActionManager.getActionForName(a.getName()));
		}
		assertNull(DcActionManager.getActionForName("Unknown"));
		assertNull(DcActionManager.getActionForColID(null));

		// writeString truncates, so AE_TITLE is gone. The shorter list read right after shows
		// getActions reading the file anew on each call.
		Files.writeString(SELF, "DB_ONLY=true\n");
		assertEquals("[Delete/DELE, Forward/FRWD, Retrieve/RETR]", names());
	}
}
