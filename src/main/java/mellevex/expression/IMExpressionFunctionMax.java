package mellevex.expression;

/** max(a, ...): the greatest of numbers, datetimes or booleans. */
public class IMExpressionFunctionMax extends IMExpressionFunctionBase
{
	String type(String[] t) {
		// Mixed types fail fits; strings are refused even when all parameters are strings.
		return fits(t, 1, 0, null) && !t[0].equals("string") ? t[0] : null;
	}

	String sql(String[] s, String[] t) {
		return "greatest(" + String.join(",", s) + ")";
	}

	String value(String[] v, String[] t) {
		return best(v, t[0], 1);
	}
}
