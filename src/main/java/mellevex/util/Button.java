/*
 * A link to href whose content is the localized button of the label and title keys, drawn enabled.
 */
package mellevex.util;

public class Button
{
	String m_href;
	String m_labelKey;
	String m_titleKey;

	public Button(String href, String labelKey, String titleKey) {
		m_href = href;
		m_labelKey = labelKey;
		m_titleKey = titleKey;
	}

	public String getHtml() {
		return "<A href=\"" + m_href + "\">" + JSHelper.getJsLocalizedButton(m_labelKey, m_titleKey, false) + "</A>";
	}
}
