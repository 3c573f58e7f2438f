/*
 * Builds HTML snippets for buttons, submit inputs, icon links and script tags. Label and title
 * texts are looked up by key and HTML-escaped. Values put into JavaScript go through quote.
 */
package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Buttons, script includes and variable definitions as plain HTML and JavaScript.
 */
public class JSHelper
{
	static String quote(String value) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\' || c == '<' || c < 0x20)
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** A button whose label and title are the texts of the keys; a disabled one is greyed. */
	public static String getJsLocalizedButton(String labelKey, String titleKey, boolean disabled) {
		// An unknown key shows as the key itself, since getSimpleMessage falls back to it.
		return "<span class=" + (disabled ? "ButtonDisabled" : "Button") + " title=\""
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(titleKey)) + "\">"
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "</span>";
	}

	/**
	 * onClick goes into the attribute as given, so it must hold no double quote. A null or empty
	 * onClick leaves the attribute out.
	 */
	public static String getJsInputLocalizedButton(IMSession s, String labelKey, String onClick, String name) {
		return "<INPUT type=\"submit\" class=Button name=\"" + name + "\" value=\""
				+ Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\""
				+ (onClick == null || onClick.length() == 0 ? "" : " onClick=\"" + onClick + "\"") + ">";
	}

	public static String getJsButtonSLink(IMSession s, String url, String image, int width, int height, String alt) {
		return "<A class=\"" + image + "\" href=\"" + url + "\" title=\"" + Helper.htmlEncode(alt) + "\">...</A>";
	}

	public static String getPureJSVarDef(String name, String value) {
		return "var " + name + " = " + quote(value) + ";";
	}

	public static String getJSVarDef(String name, String value) {
		return "<SCRIPT language=\"JavaScript\">" + getPureJSVarDef(name, value) + "</SCRIPT>";
	}

	public static void printJsInclude(JspWriter out, String src) throws IOException {
		out.println("<SCRIPT language=\"JavaScript\" src=\"" + src + "\"></SCRIPT>");
	}
}
