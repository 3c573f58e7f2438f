/*
 * Gives the Delete action its name and its column id, DELE.
 */
package mellevex.actions;

public class DcDelete extends DcAction
{
	public String getName() {
		return "Delete";
	}

	public String getFID() {
		return "DELE";
	}
}
