/*
 * Gives the Edit action its name and its column id, EDIT.
 */
package mellevex.actions;

public class DcEdit extends DcAction
{
	public String getName() {
		return "Edit";
	}

	public String getFID() {
		return "EDIT";
	}
}
