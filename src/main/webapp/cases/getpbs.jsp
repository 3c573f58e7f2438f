<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.GetpbsToolbox" %><%
	// Opens one or more studies for the image viewer.
	IMSession is = new IMSession(request, response, out);
	GetpbsToolbox tb = new GetpbsToolbox(is);
	tb.collectAndCheckStudiesToOpen();
	tb.sendResponse();
%>
