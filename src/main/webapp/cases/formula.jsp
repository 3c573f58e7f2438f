<%@ page contentType="text/plain; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.exception.IMException, mellevex.expression.*" %><%
	// The type, SQL and value of a formula (cFormula) for a study or order (cStudy) of a layout (cLayout).
	IMSession is = new IMSession(request, response, out);
	String f = is.imRequest.getVal("cFormula");
	IMExpressionContextLayout cxt = new IMExpressionContextLayout(is, is.imRequest.getVal("cLayout"), is.imRequest.getVal("cStudy"));
	IMExpressionEvaluator ev = new IMExpressionEvaluator();
	try {
		out.println("type: " + ev.checkSyntax(f, cxt));
		out.println("sql: " + ev.getSQL(f, cxt));
		out.println("value: " + ev.getValue(f, cxt));
	} catch (IMException e) {
		out.println("error: " + e.getMessage());
	}
%>
