package mellevex.expression;

/** a + b: the sum of two numbers, or two strings joined. */
public class IMExpressionFunctionAdd extends IMExpressionFunctionBase
{
	String type(String[] t) {
		// Both numbers or both strings; a number and a string do not fit.
		return fits(t, 2, 2, "number") || fits(t, 2, 2, "string") ? t[0] : null;
	}

	String sql(String[] s, String[] t) {
		// Numbers add with +, strings join with concat.
		return t[0].equals("number") ? s[0] + "+" + s[1] : "concat(" + s[0] + "," + s[1] + ")";
	}

	String value(String[] v, String[] t) {
		return t[0].equals("number") ? num(v[0]).add(num(v[1])).toPlainString() : v[0] + v[1];
	}
}
