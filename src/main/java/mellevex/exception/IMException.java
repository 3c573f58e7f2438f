package mellevex.exception;

/**
 * An error whose message is shown to the user.
 */
public class IMException extends Exception
{
	/**
	 * Fixed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public IMException(String message) {
		super(message);
	}
}
