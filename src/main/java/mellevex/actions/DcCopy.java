/*
 * Gives the Copy action its name and its column id, COPY.
 */
package mellevex.actions;

public class DcCopy extends DcAction
{
	public String getName() {
		return "Copy";
	}

	public String getFID() {
		return "COPY";
	}
}
