/*
 * Passes one parameter of any type through unchanged; the base puts the brackets around its SQL.
 */
package mellevex.expression;

/** (a): a, a plain bracket. */
public class IMExpressionFunctionEmpty extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return t.length == 1 ? t[0] : null;
	}

	String sql(String[] s, String[] t) {
		return s[0];
	}

	String value(String[] v, String[] t) {
		return v[0];
	}
}
