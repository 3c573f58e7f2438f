/*
 * Counts the parameters, of any types and at least one, that have a value.
 */
package mellevex.expression;

import java.util.Arrays;

/** count(a, ...): how many of the parameters have a value. */
public class IMExpressionFunctionCount extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return t.length > 0 ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		// count("a", "", 1) gives 1+0+1, so 2; each SQL term is 1 only for a value that is neither
		// NULL nor empty.
		return String.join("+", Arrays.stream(s).map(IMExpressionFunctionBase::has).toArray(String[]::new));
	}

	String value(String[] v, String[] t) {
		return "" + Arrays.stream(v).filter(x -> !x.isEmpty()).count();
	}
}
