/*
 * Counts true booleans: the SQL adds their 1 and 0 terms, and the value counts the parameters that
 * are exactly "1", so (1, 0, 1) gives 2.
 */
package mellevex.expression;

import java.util.Arrays;

/** countif(c, ...): how many of the booleans are true. */
public class IMExpressionFunctionCountIf extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 1, 0, "boolean") ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		return String.join("+", s);
	}

	String value(String[] v, String[] t) {
		return "" + Arrays.stream(v).filter("1"::equals).count();
	}
}
