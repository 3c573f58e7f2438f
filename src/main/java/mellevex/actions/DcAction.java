package mellevex.actions;

/**
 * A DICOM action that this process offers, known by its name and its column id.
 */
public abstract class DcAction
{
	/**
	 * The name of the action as shown to users.
	 */
	public abstract String getName();

	/**
	 * The column id of the action; every subclass here returns four letters.
	 */
	public abstract String getFID();
}
