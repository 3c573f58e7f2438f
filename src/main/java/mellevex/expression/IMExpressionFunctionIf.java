package mellevex.expression;

/** if(c, a, b): a if the boolean c is true, else b; a and b of one type. */
public class IMExpressionFunctionIf extends IMExpressionFunctionBase
{
	String type(String[] t) {
		// The branches must share one type, which becomes the result type.
		return t.length == 3 && t[0].equals("boolean") && t[1].equals(t[2]) ? t[1] : null;
	}

	String sql(String[] s, String[] t) {
		return "if(" + String.join(",", s) + ")";
	}

	String value(String[] v, String[] t) {
		// Any condition other than "1", an empty one included, takes the third parameter.
		return v[0].equals("1") ? v[1] : v[2];
	}
}
