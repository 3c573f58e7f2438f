/*
 * Gives the Retrieve action its name and its column id, RETR.
 */
package mellevex.actions;

public class DcRetrieve extends DcAction
{
	public String getName() {
		return "Retrieve";
	}

	public String getFID() {
		return "RETR";
	}
}
