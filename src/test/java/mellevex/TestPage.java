/*
 * Builds an IMSession for a page under test from proxy request, response and HTTP session objects,
 * so a page runs without a servlet container. The query string is parsed into parameters once, and
 * the request answers from them and from the Browser. A Browser's attributes and id carry over
 * between pages made with it. Headers the page sets are kept lowercased in headers, and everything
 * printed goes through Writer into body, read back by output.
 */
package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * A page request as a JSP gets it: a signed-in user, the query's parameters, one HTTP session per
 * TestPage.Browser; the page's output and response headers are kept.
 */
public class TestPage
{
	/** The HTTP session that a user's requests share. */
	public static class Browser
	{
		public final String user;
		/**
		 * Shared by every TestPage of this Browser, so session attributes set by one page are seen
		 * by the next.
		 */
		final Map<String, Object> attributes = new HashMap<String, Object>();
		/**
		 * The id that getId returns. nanoTime gives each Browser of a run its own id.
		 */
		public final String id = "sid" + System.nanoTime();

		public Browser(String user) {
			this.user = user;
		}
	}

	public final IMSession is;
	public final StringWriter body = new StringWriter();
	public final Map<String, String> headers = new HashMap<String, String>();

	public TestPage(Browser browser, String uri, String query) {
		// A linked map, so getParameterNames lists names in query order.
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// For "a=1&a=2&b" this gives a → [1, 2] and b → [""]; a repeated name appends to its
		// earlier values.
		for (String pair : query.isEmpty() ? new String[0] : query.split("&")) {
			// Split at the first '=' only, so a value may itself hold '='.
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			List<String> values = new ArrayList<String>();
			if (params.containsKey(key))
				Collections.addAll(values, params.get(key));
			values.add(value);
			params.put(key, values.toArray(new String[0]));
		}
		HttpSession session = (HttpSession)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getId": return browser.id;
					case "getAttribute": return browser.attributes.get(a[0]);
					case "setAttribute": return browser.attributes.put((String)a[0], a[1]);
					// Methods not listed return null. For a method with a primitive result, the
					// proxy then throws NullPointerException.
					default: return null;
					}
				});
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getRemoteUser": return browser.user;
					case "getRemoteAddr": return "127.0.0.1";
					case "getSession": return session;
					case "getScheme": return "http";
					case "getServerName": return "localhost";
					case "getServerPort": return 8080;
					case "getRequestURI": return uri;
					case "getRequestURL": return new StringBuffer("http://localhost:8080" + uri);
					// Null rather than "" when there is no query, as the servlet API gives.
					case "getQueryString": return query.isEmpty() ? null : query;
					// The first value of a repeated parameter, or null when absent.
					case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
					case "getParameterValues": return params.get(a[0]);
					case "getParameterMap": return params;
					case "getParameterNames": return Collections.enumeration(params.keySet());
					default: return null;
					}
				});
		HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					// Any method whose name ends in Header stores its first two arguments, so a
					// second header of the same name replaces the first.
					if (m.getName().endsWith("Header"))
						headers.put(((String)a[0]).toLowerCase(), (String)a[1]);
					else if (m.getName().equals("setContentType"))
						headers.put("content-type", (String)a[0]);
					return null;
				});
		is = new IMSession(request, response, new Writer(new PrintWriter(body)));
	}

	/**
	 * Flushes the session's writer, then returns all text printed so far. A later call returns the
	 * longer text, including later output.
	 */
	public String output() throws IOException {
		is.out.flush();
		return body.toString();
	}

	/** Runs SQL statements on the application's database. */
	public static void sql(String... statements) throws SQLException {
		// Runs the statements in order on one Statement. A failure throws and leaves the rest
		// unrun.
		Statement st = IMEnv.getDB().createStatement();
		for (String s : statements)
			st.execute(s);
		st.close();
	}

	/**
	 * Passes each JspWriter call straight to the PrintWriter over body, with no buffer of its own.
	 */
	static class Writer extends JspWriter
	{
		final PrintWriter m_out;

		Writer(PrintWriter out) {
			// Buffer size 0 and autoFlush true: nothing is held back.
			super(0, true);
			m_out = out;
		}

		public void newLine() { m_out.println(); }
		public void print(boolean b) { m_out.print(b); }
		public void print(char c) { m_out.print(c); }
		public void print(int i) { m_out.print(i); }
		public void print(long l) { m_out.print(l); }
		public void print(float f) { m_out.print(f); }
		public void print(double d) { m_out.print(d); }
		public void print(char[] s) { m_out.print(s); }
		public void print(String s) { m_out.print(s); }
		public void print(Object o) { m_out.print(o); }
		public void println() { m_out.println(); }
		public void println(boolean b) { m_out.println(b); }
		public void println(char c) { m_out.println(c); }
		public void println(int i) { m_out.println(i); }
		public void println(long l) { m_out.println(l); }
		public void println(float f) { m_out.println(f); }
		public void println(double d) { m_out.println(d); }
		public void println(char[] s) { m_out.println(s); }
		public void println(String s) { m_out.println(s); }
		public void println(Object o) { m_out.println(o); }
		/**
		 * Clearing does nothing, so output already printed stays in body.
		 */
		public void clear() { }
		public void clearBuffer() { }
		public void flush() { m_out.flush(); }
		public void close() { m_out.flush(); }
		public int getRemaining() { return 0; }
		public void write(char[] buf, int off, int len) throws IOException { m_out.write(buf, off, len); }
	}
}
