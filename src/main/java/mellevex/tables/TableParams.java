/*
 * Keeps a table's fields, filters and page, and builds the link and form pieces that carry the
 * table's context from page to page. The instance methods read the request and context of the
 * session given at construction. The static helpers take any session and encode its current URL as
 * a return address.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * What a table shows: its fields, its filters (colid to filter) and its page.
 */
public class TableParams
{
	public int m_page = 1;
	/** Rows per page; -1 for all rows in one page. */
	public int m_pageSize = 20;

	/**
	 * The session whose request and context every instance method reads.
	 */
	protected IMSession m_is;
	protected String[] m_fields = new String[0];
	protected Properties m_filters = new Properties();

	public TableParams(IMSession is) {
		m_is = is;
	}

	public String[] getFields() {
		return m_fields;
	}

	public void setFields(String[] fields) {
		m_fields = fields;
	}

	public Properties getFilters() {
		return m_filters;
	}

	public void setFilters(Properties filters) {
		m_filters = filters;
	}

	public void setPageSize(int pageSize) {
		m_pageSize = pageSize;
	}

	/**
	 * Empty, never null, when there is no request or the request has no query.
	 */
	public String getQueryString() {
		String query = m_is.request == null ? null : m_is.request.getQueryString();
		return query == null ? "" : query;
	}

	/** The parameters that carry the table on to another page: its context. */
	public String getPassParams() {
		String context = m_is.imRequest.m_context;
		return context == null ? "" : "&cContext=" + Helper.URLEncode(context);
	}

	public String getPassParamsExcept(String[] except) {
		return getPassParams();
	}

	public String getRelevParams() {
		return getPassParams();
	}

	/**
	 * With index page list.jsp, page 3 and context "a b", the link is
	 * list.jsp?cPage=3&cContext=a+b, since URLEncoder turns a space into '+'.
	 */
	public String getPageLink(TableDescriptor td, int page) {
		return td.getIndexPage() + "?cPage=" + page + getPassParams();
	}

	public void printPageFormParams(IMSession ses) throws IOException {
		if (m_is.imRequest.m_context != null)
			ses.out.println("<INPUT type=\"hidden\" name=\"cContext\" value=\"" + Helper.htmlEncode(m_is.imRequest.m_context) + "\">");
	}

	/**
	 * A request for /view.jsp with query a=1 gives /view.jsp?a=1. Without a request the result is
	 * empty, so getBackParams then yields just "&cBack=".
	 */
	static String thisURL(IMSession ses) {
		if (ses.request == null)
			return "";
		String query = ses.request.getQueryString();
		return ses.request.getRequestURI() + (query == null ? "" : "?" + query);
	}

	public static String getBackParams(IMSession ses) {
		return "&cBack=" + Helper.URLEncode(thisURL(ses));
	}

	public static String getLoginBackParams(IMSession ses) {
		return "&cLoginBack=" + Helper.URLEncode(thisURL(ses));
	}
}
