package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.validator.Validator;

/**
 * Draws a layout part as HTML, in one of the operating modes.
 */
public abstract class Macro
{
	/**
	 * Modes of their own kind; VIEWEREDITING and BATCHAPPROVING are equal to EDITING and VIEWING
	 * under equals.
	 */
	public static final OperatingMode VIEWING = new OperatingMode("viewing", null);
	public static final OperatingMode EDITING = new OperatingMode("editing", null);
	public static final OperatingMode PRINTFRIENDLY = new OperatingMode("printfriendly", null);
	/** Viewer editing is a kind of editing. */
	public static final OperatingMode VIEWEREDITING = new OperatingMode("viewerediting", EDITING);
	/** Batch approving is a kind of viewing. */
	public static final OperatingMode BATCHAPPROVING = new OperatingMode("batchapproving", VIEWING);

	/**
	 * The part is not kept.
	 */
	public Macro(LayoutPart tlp) {
	}

	public abstract void init() throws IMException;

	public abstract void checkProperties() throws IMException;

	public abstract void checkMandatory(Validator v);

	public abstract String getHtml(String sIndent, OperatingMode ltOm, LayoutDataSource ds, String idPrefix);

	/**
	 * Each level adds two spaces; unIndent takes two away.
	 */
	protected String indent(String s) {
		return s + "  ";
	}

	protected String unIndent(String s) {
		// Fewer than two characters give "" instead of throwing; three spaces become one.
		return s.length() < 2 ? "" : s.substring(2);
	}
}
