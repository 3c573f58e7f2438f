/*
 * Static helpers for stderr logging, stack-trace text, HTML and URL escaping, and small string
 * operations.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

public class Helper
{
	/**
	 * Read once when the class loads, so a later change of the setting has no effect in this
	 * process.
	 */
	static final boolean DEBUG_ON = "true".equals(IMEnvBase.getEnv("DEBUG"));

	/** Traces to stderr when setting DEBUG is true. */
	public static void DEBUG(String text) {
		if (DEBUG_ON)
			System.err.println("DEBUG " + text);
	}

	public static void DEBUG(String where, String text) {
		DEBUG(where + ": " + text);
	}

	public static void ERRORLOG(String where, String text) {
		System.err.println("ERROR " + where + ": " + text);
	}

	public static String toString(Throwable t) {
		return throwable2String(t);
	}

	/** The stack trace of t. */
	public static String throwable2String(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Null gives "". For example <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;, so the result
	 * can stand in text or inside single- or double-quoted attributes.
	 */
	public static String htmlEncode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String URLEncode(String s) {
		return URLEncodeUTF8(s);
	}

	/**
	 * Every JVM supports UTF-8, so the fallback that returns s unencoded is not reached in
	 * practice. Spaces become '+'.
	 */
	public static String URLEncodeUTF8(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Sorts the given array in place and returns that same array, so the caller's array is
	 * reordered too.
	 */
	public static String[] sortCaseInSensitive(String[] values) {
		Arrays.sort(values, String.CASE_INSENSITIVE_ORDER);
		return values;
	}

	/** Replaces every occurrence of what, taken literally. */
	public static String replace(String s, String what, String with) {
		return s.replace(what, with);
	}

	/** True if s holds any of the characters of chars. */
	public static boolean containsAny(String s, String chars) {
		// Example: containsAny("a b", " \t") is true, since the space matches. An empty chars
		// gives false.
		for (int i = 0; i < chars.length(); i++)
			if (s.indexOf(chars.charAt(i)) != -1)
				return true;
		return false;
	}
}
