<%@ page import="mellevex.util.*, mellevex.exception.IMException, java.lang.reflect.Method" %><%
	// The global DICOM settings (pb-scp.cfg, defaults where unset) or one device's (cDevice, empty
	// where it inherits); a POST validates, sets and saves each posted setting.
	// Each row: key, the DeviceConfig property (get/set), and for a number its largest value.
	String[][] rows = { { "TRANSFER_SYNTAX", "PreferredTS" }, { "STORESCU_FLAG", "StorescuFlags" },
			{ "CASE_INSENSITIVE", "CaseInsensitive" }, { "EMPTY_MATCHING", "EmptyMatching" },
			{ "HARD_EDIT", "HardEdit" }, { "REMOVE_PRIVATE_TAGS", "RemovePrivateTags" },
			{ "QUERY_RETRIEVE_LIMIT", "QueryRetrieveLimit", "10000" }, { "MODEL", "QrModel" }, { "LEVEL", "QrLevel" },
			{ "SEND_TIMEOUT", "SendTimeout", "3600" }, { "RECEIVE_TIMEOUT", "ReceiveTimeout", "3600" },
			{ "CONNECTION_TIMEOUT", "ConnectionTimeout", "3600" }, { "WAIT_TIMEOUT", "WaitTimeout", "3600" },
			{ "SENDING_UPDATES", "SendingUpdates" }, { "KEEP_ALIVE_BETWEEN_STUDIES", "KeepAliveBetweenStudies" },
			{ "TRIGGER_HL7_REPORT", "TriggerHL7Reports" } };
	String dev = request.getParameter("cDevice");
	if ("".equals(dev))
		dev = null;
	try {
		if (dev != null)
			DeviceConfig.convert2ID(dev, "Device name");
	} catch (IMException e) {
		out.println("<p class=FontError>" + Helper.htmlEncode(e.getMessage()));
		return;
	}
	DeviceConfig dc = dev == null ? new DeviceConfig(null) : new DeviceConfig(dev, true);
	boolean post = "POST".equals(request.getMethod()), ok = true;
	StringBuilder form = new StringBuilder();
	try {
		for (String[] r : rows) {
			Method get = DeviceConfig.class.getMethod("get" + r[1]);
			Class<?> type = get.getReturnType();
			String v = request.getParameter(r[0]);
			if (post && v != null) {
				try {
					// Empty = not set: the key leaves a device file and the global value shows through.
					Object val = type == DcBool.class ? DeviceConfig.stringToDcBool(v)
							: v.isEmpty() ? (type == int.class ? (Object)DeviceConfig.DC_INT_NULL : null)
							: type == int.class ? DeviceConfig.convert2Int(v, r[0], 1, Integer.parseInt(r[2]))
							: r[0].equals("TRANSFER_SYNTAX") ? DeviceConfig.convert2TS(v, r[0]) : v;
					DeviceConfig.class.getMethod("set" + r[1], type).invoke(dc, val);
				} catch (IMException e) {
					out.println("<p class=FontError>" + Helper.htmlEncode(e.getMessage()));
					ok = false;
				}
			}
			Object cur = get.invoke(dc);
			String s = cur == null || cur == DcBool.NULL || cur.equals(DeviceConfig.DC_INT_NULL) ? "" : cur.toString();
			form.append("<tr><td>" + r[0] + "<td>");
			if (type == DcBool.class) {
				form.append("<select name=" + r[0] + ">");
				for (String o : new String[] { "", "true", "false" })
					form.append("<option" + (o.equalsIgnoreCase(s) ? " selected>" : ">") + o);
				form.append("</select>\n");
			} else
				form.append("<input name=" + r[0] + " value=\"" + Helper.htmlEncode(s) + "\">\n");
		}
	} catch (ReflectiveOperationException e) {
		throw new ServletException(e);
	}
	if (post && ok) {
		dc.save();
		out.println("<p>Saved.");
	}
	String name = Helper.htmlEncode(dev == null ? "" : dev);
%><form>Device <input name=cDevice value="<%= name %>"> <input type=submit value=Open> (empty: global settings)</form>
<form method=post><input type=hidden name=cDevice value="<%= name %>">
<table><%= form %></table><input type=submit value=Save></form>
