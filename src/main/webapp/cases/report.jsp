<%@ page import="mellevex.imsession.IMEnv, mellevex.imsession.IMSession, mellevex.layout.LayoutPart, mellevex.layout.OperatingMode, mellevex.layout.datasource.DBLayoutDataSource, mellevex.layout.macro.Macro, mellevex.layout.macro.complex.ReportButtonsMacro, mellevex.util.Helper, java.sql.PreparedStatement" %><%
	// The report page's button bar for the study cGr.
	IMSession is = new IMSession(request, response, out);
	String uid = is.imRequest.getVal("cGr");
	PreparedStatement st = IMEnv.getDB().prepareStatement("select 1 from Dcobject where STYIUID=? and IROWS<>0 and ICOLUMNS<>0");
	st.setString(1, uid);
	is.sessionVariables.setProperty("HasImages", String.valueOf(st.executeQuery().next()));
	st.close();
	is.sessionVariables.setProperty("study", uid);
	is.sessionVariables.setProperty("urlName", "report.jsp");
	is.sessionVariables.setProperty("back", "/cases/index.jsp");
	is.sessionVariables.setProperty("bReportRight", String.valueOf(is.hasRight("R")));
	if (is.imRequest.getVal("cSize") != null)
		is.sessionVariables.setProperty("imageSize", is.imRequest.getVal("cSize"));
	else
		is.sessionVariables.remove("imageSize");
	OperatingMode mode = "true".equals(is.imRequest.getVal("cPrintFriendly")) ? Macro.PRINTFRIENDLY
			: "Edit".equals(is.imRequest.getVal("cOp")) ? Macro.EDITING : Macro.VIEWING;
	DBLayoutDataSource ds = new DBLayoutDataSource(is, null, "Dcstudy", "SYUI", uid);
%><HTML><BODY>
<SCRIPT language="JavaScript">
function doSubmit(f, op) { f.cOp.value = op; f.submit(); }
function openPrintFriendly(url) { window.open(url); }
</SCRIPT>
<FORM name="editForm" action="report.jsp"><INPUT type="hidden" name="cGr" value="<%= Helper.htmlEncode(uid) %>"><INPUT type="hidden" name="cOp"></FORM>
<%= new ReportButtonsMacro(new LayoutPart(null)).getHtml("", mode, ds, "") %>
</BODY></HTML>
