<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.ViewSessionProps" %><%
	// Tells an open viewer which of its studies changed since they were opened.
	IMSession is = new IMSession(request, response, out);
	response.setContentType("text/plain");
	ViewSessionProps.printViewSessionChanges(is);
%>
