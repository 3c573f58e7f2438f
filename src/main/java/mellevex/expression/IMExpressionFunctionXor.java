/*
 * Compares two booleans with SQL xor; the value is 1 when their texts differ, so 1 and 0 give 1.
 */
package mellevex.expression;

/** a ^ b on booleans. */
public class IMExpressionFunctionXor extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 2, 2, "boolean") ? "boolean" : null;
	}

	String sql(String[] s, String[] t) {
		return s[0] + " xor " + s[1];
	}

	String value(String[] v, String[] t) {
		return bool(!v[0].equals(v[1]));
	}
}
