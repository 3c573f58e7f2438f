/*
 * Prints the two header rows of a field column: the field manager's header name, then the colid
 * when details are on.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;

/**
 * The header of a field's column: its name, and below it the colid.
 */
public class DataHeader
{
	TableDescriptor m_descriptor;
	String m_field;

	public DataHeader(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	public void printFirstRow(IMSession ses, boolean showDetails) throws IOException {
		ses.out.println("<TD>" + Helper.htmlEncode(m_descriptor.getFieldManager().getHeaderName(m_field)) + "</TD>");
	}

	public void printSecondRow(IMSession ses, boolean showDetails) throws IOException {
		// Without details the second row still prints a cell, holding a non-breaking space, so
		// both header rows keep the same cell count.
		ses.out.println("<TD><FONT size=1>" + (showDetails ? Helper.htmlEncode(m_field) : "&nbsp;") + "</FONT></TD>");
	}
}
