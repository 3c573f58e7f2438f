/*
 * Renders one field of the current result row as HTML-encoded display text, either as a whole TD
 * for page output or as an "id TAB html" line for row refresh. Both paths share getHtml and the id
 * "c<row>_<offset>", so a refresh line finds its cell.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell showing a field's display text; the first cell of a row opens the row's study.
 */
public class DataCell extends Cell
{
	TableDescriptor m_descriptor;
	String m_field;

	public DataCell(TableDescriptor descriptor, String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	String getHtml(Result result, int offset) {
		if (result == null)
			return "";
		String text = Helper.htmlEncode(m_descriptor.getFieldManager().displayText(result.getValue(m_field, ""), m_field,
				result, new Properties()));
		// Only the column at offset 0 links to the row, and only when the result has an id colid;
		// an empty text becomes a non-breaking space so the link stays clickable.
		if (offset == 0 && result.m_idField != null)
			text = "<A href=\"javascript:openRow('" + Helper.htmlEncode(result.getRowID()) + "')\">"
					+ (text.length() == 0 ? "&nbsp;" : text) + "</A>";
		return text;
	}

	public void print(IMSession ses, Result result, Result parent, int rowType, int offset, int row) throws IOException {
		// Rows whose style has the STYLE_CHILD bit get the shaded class.
		ses.out.println("<TD id=\"c" + row + "_" + offset + "\"" + ((rowType & STYLE_CHILD) != 0 ? " class=BgShadow" : "")
				+ ">" + getHtml(result, offset) + "</TD>");
	}

	public void printAJAX(IMSession ses, Result result, Result parent, int offset, int row) throws IOException {
		ses.out.println("c" + row + "_" + offset + "\t" + getHtml(result, offset));
	}
}
