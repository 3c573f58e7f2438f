<%@ page import="mellevex.actions.*" %><%!
	static String show(DcAction a) {
		return a == null ? "none" : a.getClass().getName();
	}
%><%
	// The DICOM actions this process offers (name and column id), and the one named by cName or cColID.
	response.setContentType("text/plain");
	for (DcAction a : DcActionManager.getActions())
		out.println(a.getName() + "\t" + a.getFID());
	String name = request.getParameter("cName"), colID = request.getParameter("cColID");
	if (name != null)
		out.println("cName " + name + ": " + show(DcActionManager.getActionForName(name)));
	if (colID != null)
		out.println("cColID " + colID + ": " + show(DcActionManager.getActionForColID(colID)));
%>
