package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends RFC 3164 datagrams over UDP. With port 0 the name is the tag and the datagrams go to
 * setting SYSLOG_HOST:SYSLOG_PORT; with another port they go to host name at that port.
 */
public class Syslog
{
	/**
	 * The index is the facility code: kern 0, user 1 … local7 23.
	 */
	static final String[] FACILITIES = { "kern", "user", "mail", "daemon", "auth", "syslog", "lpr", "news",
			"uucp", "cron", "authpriv", "ftp", "ntp", "audit", "alert", "clock", "local0", "local1", "local2",
			"local3", "local4", "local5", "local6", "local7" };

	/** This machine's name, as each datagram gives it. */
	static final String HOST = hostName();

	String m_tag;
	String m_host;
	int m_port;
	int m_facility;

	public Syslog(String name, int port, String facility) {
		if (port == 0) {
			m_tag = name;
			m_host = IMEnvBase.getEnv("SYSLOG_HOST");
			// Throws NumberFormatException when SYSLOG_PORT is unset or not a number.
			m_port = Integer.parseInt(IMEnvBase.getEnv("SYSLOG_PORT"));
		} else {
			// With an explicit port the tag is always "mellevex".
			m_tag = "mellevex";
			m_host = name;
			m_port = port;
		}
		// A facility name is looked up first, then a number is tried, and anything else falls back
		// to user (1).
		m_facility = java.util.Arrays.asList(FACILITIES).indexOf(facility);
		if (m_facility == -1)
			try {
				m_facility = Integer.parseInt(facility);
			} catch (NumberFormatException e) {
				m_facility = 1;
			}
	}

	static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	/** Sends text at the given severity (0 emergency ... 7 debug). */
	public void syslog(int level, String text) {
		// Locale.US keeps month names in English, as RFC 3164 asks.
		String stamp = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date());
		// RFC 3164 pads the day with a space, not a zero, so "Jan 05" becomes "Jan  5". Index 4 is
		// the day's first digit because every month name has three letters.
		if (stamp.charAt(4) == '0')
			stamp = stamp.substring(0, 4) + " " + stamp.substring(5);
		// PRI is facility*8 + severity; local0 (16) at severity 6 gives <134>.
		byte[] data = ("<" + (m_facility * 8 + level) + ">" + stamp + " " + HOST + " " + m_tag + ": " + text)
				.getBytes(StandardCharsets.UTF_8);
		// A new socket is opened for each message and closed after it.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(m_host), m_port));
		} catch (IOException e) {
			// A send failure is logged, not thrown.
			Helper.ERRORLOG("Syslog", e.toString());
		}
	}

	/** The value as one space-separated field: "-" when empty, spaces and line ends escaped. */
	public static String logValue(String value) {
		if (value == null || value.length() == 0)
			return "-";
		// % is escaped first so later escapes are not escaped again: "a b%" gives "a%20b%25".
		return value.replace("%", "%25").replace(" ", "%20").replace("\n", "%0A").replace("\r", "%0D");
	}
}
