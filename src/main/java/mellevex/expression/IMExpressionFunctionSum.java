/*
 * Adds one or more numbers: with + in SQL, and as a value BigDecimal adds them starting from zero,
 * so 1.5 and 2 give 3.5.
 */
package mellevex.expression;

/** sum(a, ...): the sum of numbers. */
public class IMExpressionFunctionSum extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 1, 0, "number") ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		return String.join("+", s);
	}

	String value(String[] v, String[] t) {
		return sum(v).toPlainString();
	}
}
