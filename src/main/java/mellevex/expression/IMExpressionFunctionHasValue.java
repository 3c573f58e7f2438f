/*
 * Tells whether one parameter of any type is non-empty; an SQL NULL counts as empty and gives 0.
 */
package mellevex.expression;

/** hasvalue(a): whether a has a value. */
public class IMExpressionFunctionHasValue extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return t.length == 1 ? "boolean" : null;
	}

	String sql(String[] s, String[] t) {
		return has(s[0]);
	}

	String value(String[] v, String[] t) {
		return bool(!v[0].isEmpty());
	}
}
