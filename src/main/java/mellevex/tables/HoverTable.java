package mellevex.tables;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * A colour legend shown while the pointer is over its button.
 */
public interface HoverTable
{
	void printOnMouseOver(JspWriter out, Vector<String> lines, boolean inScript) throws IOException;

	/**
	 * Pairs with printOnMouseOver to hide the legend again.
	 */
	void printOnMouseOut(JspWriter out, boolean inScript) throws IOException;
}
