/*
 * Gives the PrintRep action its name and its column id, PRNT.
 */
package mellevex.actions;

public class DcPrintRep extends DcAction
{
	public String getName() {
		return "PrintRep";
	}

	public String getFID() {
		return "PRNT";
	}
}
