/*
 * Gives the Compress action its name and its column id, COMP.
 */
package mellevex.actions;

public class DcCompress extends DcAction
{
	public String getName() {
		return "Compress";
	}

	public String getFID() {
		return "COMP";
	}
}
