/*
 * Negates one boolean; the value is 1 only for the text 0, so any other text gives 0.
 */
package mellevex.expression;

/** not(a) on a boolean. */
public class IMExpressionFunctionNot extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 1, 1, "boolean") ? "boolean" : null;
	}

	String sql(String[] s, String[] t) {
		return "not " + s[0];
	}

	String value(String[] v, String[] t) {
		return bool(v[0].equals("0"));
	}
}
