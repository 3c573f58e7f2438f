/*
 * Averages one or more numbers; the SQL divides their sum by the parameter count.
 */
package mellevex.expression;

import java.math.BigDecimal;

/** avg(a, ...): the mean of numbers. */
public class IMExpressionFunctionAvg extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 1, 0, "number") ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		return "(" + String.join("+", s) + ")/" + s.length;
	}

	String value(String[] v, String[] t) {
		// avg(1, 2) gives 3 / 2 at 4 decimals, 1.5000; any empty parameter makes the result empty.
		return div(sum(v), new BigDecimal(v.length));
	}
}
