<%@ page import="mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.lists.GenericUserList, mellevex.tables.*, mellevex.util.JSHelper" %><%
	// The study worklist: the selected list's studies, a page at a time; also as CSV (cExport),
	// tab-separated text (cTestFriendly) and refreshed rows (cAJAX).
	IMSession is = new IMSession(request, response, out);
	String context = is.imRequest.backupContext();
	TableDescriptor td = new TableDescriptor();
	td.setFieldManager(new IMSQLFieldManager("Dcfields", "Dctypes", new String[] { "Dcstudy" }));
	WorklistTableParams wtp = new WorklistTableParams(is, is.regID, is.hasRight("A"));
	td.setTableParams(wtp);
	new WorklistResult(is, td, false, true);
	td.setTopCells(new TopCell[] { new ListsTopCell(GenericUserList.TYPE_WORKLIST, td, is.regID, false) });
	String refresh = is.imRequest.getVal("cRefr");
	td.setRefresh(refresh == null ? 0 : Integer.parseInt(refresh), new String[] { "0=Off", "30=30 s", "60=1 min", "300=5 min" });
	Table table = new Table(td);
	if (table.handleExport(is))
		return;
	if ("true".equals(is.imRequest.getVal("cAJAX"))) {
		response.setContentType("text/plain");
		table.printTableAJAXData(is);
		return;
	}
%><HTML><HEAD><TITLE>Worklist</TITLE>
<%= JSHelper.getJSVarDef("pageContext", context) %>
<% table.printScript(wtp, is); Table.printUpdateScript(is); %>
</HEAD><BODY onLoad="startRowRefresh()">
<% table.printTableTop(is); table.print(is); %>
</BODY></HTML>
