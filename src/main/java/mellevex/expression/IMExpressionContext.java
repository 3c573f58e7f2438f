package mellevex.expression;

import mellevex.exception.IMException;

/**
 * What a formula's leaves mean: their type, SQL and value, and the layout type it is used in.
 */
public abstract class IMExpressionContext
{
	/** pacsStudy, schOrder, or null outside a layout. */
	public abstract String getLayoutType();

	/**
	 * The type is one of string, number, boolean or datetime.
	 */
	public abstract String getType(String leaf) throws IMException;

	public abstract String getSQL(String leaf) throws IMException;

	public abstract String getValue(String leaf) throws IMException;
}
