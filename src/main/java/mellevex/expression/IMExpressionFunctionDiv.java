/*
 * Divides one number by another.
 */
package mellevex.expression;

/** a / b on numbers. */
public class IMExpressionFunctionDiv extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 2, 2, "number") ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		return s[0] + "/" + s[1];
	}

	String value(String[] v, String[] t) {
		// 7 / 2 gives 3.5000; a division by 0 throws, and the base turns that into the empty
		// value.
		return div(num(v[0]), num(v[1]));
	}
}
