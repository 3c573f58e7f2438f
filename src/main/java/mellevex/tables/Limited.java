package mellevex.tables;

/**
 * A result cut at a limit.
 */
public interface Limited
{
	/** False when rows were left out by the limit. */
	boolean isComplete();

	/** True when the user may change the limit. */
	boolean isPostLimit();

	/** The limit, or -1 for none. */
	int getLimit();
}
