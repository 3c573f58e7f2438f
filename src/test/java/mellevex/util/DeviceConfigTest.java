/*
 * Checks DeviceConfig, which keeps DICOM settings in var/dicom: pb-scp.cfg is the global file and
 * devices/<name>.cfg holds each device. A device built without the withNull flag merges its own
 * values over the global ones and the defaults. With the flag it sees only its own file, and unset
 * values read as DC_INT_NULL, DcBool.NULL or null. Saving a device also writes its section into
 * qr.cfg. The static converters check form input and throw IMException with a message for the
 * user.
 */
package mellevex.util;

import static org.junit.Assert.*;

import mellevex.exception.IMException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class DeviceConfigTest
{
	static final String VAR = "var/dicom";

	/**
	 * recRead loads the file so tests can compare its properties.
	 */
	static IMProperties read(String file) {
		IMProperties p = new IMProperties();
		p.recRead(VAR + "/" + file);
		return p;
	}

	@Before
	@After
	public void clean() {
		// Running before and after each test removes any file a test may have written.
		for (String f : new String[] { "devices/CT1.cfg", "pb-scp.cfg", "qr.cfg" })
			new File(VAR + "/" + f).delete();
	}

	/** As device.jsp joins it: global SEND_TIMEOUT 45, then device CT1's own limit. */
	@Test
	public void saveAndQRConfig() throws Exception {
		new File(VAR).mkdirs();
		Files.writeString(Path.of(VAR, "pb-scp.cfg"), "AE_TITLE=PACS\n");
		// A null device name means the global configuration; with nothing set, the send timeout is
		// 30 and the preferred syntax "xe".
		DeviceConfig global = new DeviceConfig(null);
		assertEquals("xe", global.getPreferredTS());
		assertEquals(30, global.getSendTimeout());
		global.setSendTimeout(DeviceConfig.convert2Int("45", "SEND_TIMEOUT", 1, 3600));
		// Saving keeps keys already in the file, such as AE_TITLE.
		global.save();
		assertEquals("45", read("pb-scp.cfg").getProperty("SEND_TIMEOUT"));
		assertEquals("PACS", read("pb-scp.cfg").getProperty("AE_TITLE"));
		assertEquals(45, new DeviceConfig(null).getSendTimeout());

		// With withNull true, only the limit set here is saved to the device file.
		DeviceConfig ct1 = new DeviceConfig(DeviceConfig.convert2ID("CT1", "Device name"), true);
		ct1.setQueryRetrieveLimit(50);
		ct1.save();
		assertEquals("{QUERY_RETRIEVE_LIMIT=50}", read("devices/CT1.cfg").toString());
		String qr = Files.readString(Path.of(VAR, "qr.cfg"));
		// The CT1 section in qr.cfg combines the device's limit with the global SEND_TIMEOUT and
		// the default syntax.
		assertTrue(qr, qr.matches("(?s).*\\[CT1\\][^\\[]*QUERY_RETRIEVE_LIMIT=50\n[^\\[]*SEND_TIMEOUT=45\n[^\\[]*TRANSFER_SYNTAX=xe\n.*"));
	}

	/** withNull reads only the device file; an unset value leaves a device file, not the global one. */
	@Test
	public void nullAndDefaultRules() throws Exception {
		new File(VAR + "/devices").mkdirs();
		// The global file sets timeout, case sensitivity and limit; the device overrides the limit
		// and adds empty matching and level.
		Files.writeString(Path.of(VAR, "pb-scp.cfg"), "SEND_TIMEOUT=45\nCASE_INSENSITIVE=false\nQUERY_RETRIEVE_LIMIT=100\n");
		Files.writeString(Path.of(VAR, "devices/CT1.cfg"), "QUERY_RETRIEVE_LIMIT=50\nEMPTY_MATCHING=true\nLEVEL=SERIES\n");

		DeviceConfig own = new DeviceConfig("CT1", true);
		// With withNull, unset values read as null markers instead of the global 45 or the
		// default.
		assertEquals(DeviceConfig.DC_INT_NULL, own.getSendTimeout());
		assertEquals(DcBool.NULL, own.getCaseInsensitive());
		assertNull(own.getPreferredTS());
		assertEquals(50, own.getQueryRetrieveLimit());
		assertEquals(DcBool.TRUE, own.getEmptyMatching());

		// Merged: global 45 and false fill the gaps, the default supplies xe, and the device's own
		// 50 wins over the global 100.
		DeviceConfig merged = new DeviceConfig("CT1");
		assertEquals(45, merged.getSendTimeout());
		assertEquals(DcBool.FALSE, merged.getCaseInsensitive());
		assertEquals("xe", merged.getPreferredTS());
		assertEquals(50, merged.getQueryRetrieveLimit());

		// Clearing each value and saving leaves an empty device file; merged reads then fall back
		// to the global 100 and to FALSE for empty matching.
		own.setQueryRetrieveLimit(DeviceConfig.DC_INT_NULL);
		own.setEmptyMatching(DcBool.NULL);
		own.setQrLevel(null);
		own.save();
		assertEquals("{}", read("devices/CT1.cfg").toString());
		assertEquals(100, new DeviceConfig("CT1").getQueryRetrieveLimit());
		assertEquals(DcBool.FALSE, new DeviceConfig("CT1").getEmptyMatching());

		// A withNull global reads SEND_TIMEOUT as unset, yet saving it with a NULL value keeps
		// SEND_TIMEOUT and CASE_INSENSITIVE in pb-scp.cfg.
		DeviceConfig global = new DeviceConfig(null, true);
		assertEquals(DeviceConfig.DC_INT_NULL, global.getSendTimeout());
		global.setCaseInsensitive(DcBool.NULL);
		global.save();
		assertEquals("45", read("pb-scp.cfg").getProperty("SEND_TIMEOUT"));
		assertEquals("false", read("pb-scp.cfg").getProperty("CASE_INSENSITIVE"));
	}

	static String error(ThrowingRunnable r) {
		// Returns the message of the IMException the call must throw; any other outcome fails the
		// test.
		return assertThrows(IMException.class, r).getMessage();
	}

	@Test
	public void validators() throws Exception {
		// Non-numbers and values outside 1..3600 share one message; the bounds are inclusive, so
		// 3600 passes.
		assertEquals("SEND_TIMEOUT should be an integer between 1 and 3600", error(() -> DeviceConfig.convert2Int("abc", "SEND_TIMEOUT", 1, 3600)));
		assertEquals("SEND_TIMEOUT should be an integer between 1 and 3600", error(() -> DeviceConfig.convert2Int("3601", "SEND_TIMEOUT", 1, 3600)));
		assertEquals("SEND_TIMEOUT should be an integer between 1 and 3600", error(() -> DeviceConfig.convert2Int("0", "SEND_TIMEOUT", 1, 3600)));
		assertEquals(3600, DeviceConfig.convert2Int("3600", "SEND_TIMEOUT", 1, 3600));
		// The syntax check is case sensitive: "zz" and "XE" fail while "xE" passes.
		assertEquals("Invalid value for TRANSFER_SYNTAX: zz", error(() -> DeviceConfig.convert2TS("zz", "TRANSFER_SYNTAX")));
		assertEquals("Invalid value for TRANSFER_SYNTAX: XE", error(() -> DeviceConfig.convert2TS("XE", "TRANSFER_SYNTAX")));
		assertEquals("xE", DeviceConfig.convert2TS("xE", "TRANSFER_SYNTAX"));
		String id = "Device name should not be empty and may not contain ()',\" \\\n\t=#@ characters.";
		// A space, '#' or an empty name is refused with the same message.
		assertEquals(id, error(() -> DeviceConfig.convert2ID("CT 1", "Device name")));
		assertEquals(id, error(() -> DeviceConfig.convert2ID("CT#1", "Device name")));
		assertEquals(id, error(() -> DeviceConfig.convert2ID("", "Device name")));
		// Lowercase "yes" gives NULL, while "YES" gives TRUE.
		assertEquals(DcBool.NULL, DeviceConfig.stringToDcBool("yes"));
		assertEquals(DcBool.TRUE, DeviceConfig.stringToDcBool("YES"));
	}
}
