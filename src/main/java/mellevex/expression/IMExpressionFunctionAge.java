/*
 * Gives age(datetime) as a number: the SQL counts whole years up to now() with timestampdiff, and
 * the value counts whole years from the YYYYMMDDHHMMSS text to the local clock.
 */
package mellevex.expression;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/** age(datetime): the whole years from then to now. */
public class IMExpressionFunctionAge extends IMExpressionFunctionBase
{
	String type(String[] t) {
		return fits(t, 1, 1, "datetime") ? "number" : null;
	}

	String sql(String[] s, String[] t) {
		return "timestampdiff(YEAR," + s[0] + ",now())";
	}

	String value(String[] v, String[] t) {
		// An empty value fails to parse, and the base turns that into the empty value.
		return "" + ChronoUnit.YEARS.between(LocalDateTime.parse(v[0], DATETIME), LocalDateTime.now());
	}
}
