/*
 * Prints a footer cell holding only a non-breaking space, spanning as many columns as setColspan
 * gave.
 */
package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * An empty footer cell.
 */
public class NormalFooter extends Footer
{
	public NormalFooter(TableDescriptor descriptor) {
	}

	public void print(JspWriter out) throws IOException {
		out.println("<TD colspan=" + m_colspan + ">&nbsp;</TD>");
	}
}
