package mellevex.expression;

/** a = b on two values of one type. */
public class IMExpressionFunctionEquals extends IMExpressionFunctionBase
{
	String type(String[] t) {
		// A null type means all parameters must share the first's type.
		return fits(t, 2, 2, null) ? "boolean" : null;
	}

	String sql(String[] s, String[] t) {
		return compare(s, t, "=");
	}

	String value(String[] v, String[] t) {
		// Numbers compare by value, so 1.0 equals 1.
		return bool(compare(v[0], v[1], t[0]) == 0);
	}
}
