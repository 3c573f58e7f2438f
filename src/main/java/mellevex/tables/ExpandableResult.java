package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * A result whose rows can show their related rows beneath them.
 */
public interface ExpandableResult
{
	/**
	 * Whether the related rows are shown.
	 */
	boolean isExpanded();

	/** The rows related to the current row. */
	SingleRowResult[] expandRow(IMSession ses, boolean all);
}
