/*
 * Gives the Forward action its name and its column id, FRWD.
 */
package mellevex.actions;

public class DcForward extends DcAction
{
	public String getName() {
		return "Forward";
	}

	public String getFID() {
		return "FRWD";
	}
}
