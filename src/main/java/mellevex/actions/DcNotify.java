/*
 * Gives the Notify action its name and its column id, NOTI.
 */
package mellevex.actions;

public class DcNotify extends DcAction
{
	public String getName() {
		return "Notify";
	}

	public String getFID() {
		return "NOTI";
	}
}
