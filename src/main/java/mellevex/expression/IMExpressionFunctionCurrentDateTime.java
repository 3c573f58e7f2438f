/*
 * Takes no parameters and gives the moment now: now() in SQL, and as a value the local clock as
 * YYYYMMDDHHMMSS text.
 */
package mellevex.expression;

import java.time.LocalDateTime;

/** curdatetime(): the date and time now. */
public class IMExpressionFunctionCurrentDateTime extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return t.length == 0 ? "datetime" : null;
	}

	String sql(String[] s, String[] t) {
		return "now()";
	}

	String value(String[] v, String[] t) {
		return LocalDateTime.now().format(DATETIME);
	}
}
