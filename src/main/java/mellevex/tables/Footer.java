/*
 * A footer cell that prints itself to a JSP writer; its column span starts at 1.
 */
package mellevex.tables;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

public abstract class Footer
{
	protected int m_colspan = 1;

	public void setColspan(int colspan) {
		m_colspan = colspan;
	}

	public abstract void print(JspWriter out) throws IOException;
}
