/*
 * A header cell that opens its TD from the width and align props and lets a subclass print the
 * content. The constructor calls setDefaultProps, so an override runs before the subclass's own
 * field initializers.
 */
package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell of the row above the table; its "width" and "align" props lay it out.
 */
public abstract class TopCell
{
	protected TableProperties m_tableProperties;
	protected Properties m_props;

	public TopCell(TableProperties tp, Properties props) {
		m_tableProperties = tp;
		m_props = props == null ? new Properties() : props;
		setDefaultProps();
	}

	protected void setDefaultProps() {
	}

	/**
	 * Sets the value only when the key is absent, so props passed by the caller win over defaults.
	 */
	protected void setDefaultProp(String key, String value) {
		if (m_props.getProperty(key) == null)
			m_props.setProperty(key, value);
	}

	public void print(IMSession ses) throws IOException, IMException {
		ses.out.println("<TD width=\"" + m_props.getProperty("width", "") + "\" align=\"" + m_props.getProperty("align", "left")
				+ "\" valign=\"top\">");
		printContent(ses);
	}

	public abstract void printContent(IMSession ses) throws IOException, IMException;
}
