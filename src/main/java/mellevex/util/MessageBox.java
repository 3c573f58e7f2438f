/*
 * A bordered table with a header row for the title, a row for the message, and a row of buttons
 * printed in the order they were added.
 */
package mellevex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;

/**
 * A titled box holding a message and a row of buttons.
 */
public class MessageBox
{
	String m_title;
	String m_width;
	String m_message = "";
	List<Button> m_buttons = new ArrayList<Button>();

	public MessageBox(String title, String width) {
		m_title = title;
		m_width = width;
	}

	public void setMessage(String html) {
		m_message = html;
	}

	public void addButton(Button b) {
		m_buttons.add(b);
	}

	public void print(JspWriter out) throws IOException {
		out.println("<TABLE border=1 cellpadding=4 cellspacing=0 width=\"" + m_width + "\">");
		out.println("<TR class=HeaderRow><TD>" + Helper.htmlEncode(m_title) + "</TD></TR>");
		// The message is written as given HTML, while the title is escaped. Callers of setMessage
		// must escape any plain text themselves.
		out.println("<TR><TD>" + m_message + "</TD></TR>");
		out.print("<TR class=BgShadow><TD align=center>");
		for (Button b : m_buttons)
			out.print(b.getHtml());
		out.println("</TD></TR></TABLE>");
	}
}
