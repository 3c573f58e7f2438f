package mellevex.util;

/**
 * A setting that is true, false, or not set (NULL).
 */
public enum DcBool
{
	/**
	 * NULL means not set, so callers can tell it apart from an explicit FALSE.
	 */
	TRUE, FALSE, NULL
}
