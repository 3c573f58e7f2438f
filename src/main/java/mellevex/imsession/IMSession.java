package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * What a page knows of the signed-in user and the request: built by each page.
 */
public class IMSession
{
	public JspWriter out;
	public HttpServletRequest request;
	public HttpServletResponse response;
	public IMRequest imRequest;
	/** The signed-in user. */
	public String regID;
	/** Right letters from the access table: A all studies, O open, E edit study, R report, I lists. */
	public String regRights = "";
	public String regIP;
	public String regCookie;
	public String _sid;
	/** scheme://host:port */
	public String httpx_host = "";
	/** Kept in the HTTP session. */
	public Properties sessionVariables;

	public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
		this.request = request;
		this.response = response;
		this.out = out;
		// Null without a container login; then no rights are read and regRights stays "".
		regID = request.getRemoteUser();
		regIP = request.getRemoteAddr();
		HttpSession hs = request.getSession(true);
		_sid = hs.getId();
		// The cookie value is the session id.
		regCookie = _sid;
		// The port is always included, even for default ports.
		httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
		// One Properties object per HTTP session, shared by every page of that session.
		sessionVariables = (Properties)hs.getAttribute("sessionVariables");
		if (sessionVariables == null) {
			sessionVariables = new Properties();
			hs.setAttribute("sessionVariables", sessionVariables);
		}
		if (regID != null) {
			try {
				PreparedStatement st = IMEnv.getDB().prepareStatement(
						"select RIGHTS from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
				st.setString(1, regID);
				ResultSet rs = st.executeQuery();
				// No row or a NULL RIGHTS keeps ""; an SQL error is logged and also keeps "".
				if (rs.next() && rs.getString(1) != null)
					regRights = rs.getString(1);
				rs.close();
			} catch (SQLException e) {
				Helper.ERRORLOG("IMSession", Helper.throwable2String(e));
			}
		}
		// Built last because IMRequest reads request and the HTTP session through this object.
		imRequest = new IMRequest(this, true);
	}

	/** For work without a request, as the given user with no rights. */
	public IMSession(String user) {
		regID = user;
		_sid = user;
		regCookie = user;
		sessionVariables = new Properties();
		// Without a request there are no parameters, and contexts are held in a private map.
		imRequest = new IMRequest(this, false);
	}

	public boolean hasRight(String right) {
		// Checks a substring, so a multi-letter argument matches only when those letters are
		// adjacent.
		return regRights != null && regRights.contains(right);
	}

	public boolean isNetscape() {
		// False when there is no request.
		String agent = request == null ? null : request.getHeader("User-Agent");
		return agent != null && agent.contains("Netscape");
	}

	/** The requested URL with its query, for log lines. */
	public String getDescribingURLString() {
		if (request == null)
			return "";
		String query = request.getQueryString();
		return request.getRequestURL() + (query == null ? "" : "?" + query);
	}
}
