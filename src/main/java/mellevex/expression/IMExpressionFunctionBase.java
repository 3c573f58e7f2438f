package mellevex.expression;

import mellevex.exception.IMException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A function computed from its parameters alone: a type rule, an SQL expression built from theirs
 * and a value computed from theirs. Booleans are 1 or 0, both in SQL and as values; datetime values
 * are text YYYYMMDDHHMMSS, their SQL a DATETIME; numbers are computed as MariaDB's decimals are.
 */
abstract class IMExpressionFunctionBase extends IMExpressionFunction
{
	/**
	 * Datetime values are always 14 digits in this pattern.
	 */
	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** The result type for the parameters' types, or null if they do not fit. */
	abstract String type(String[] t);

	abstract String sql(String[] s, String[] t);

	abstract String value(String[] v, String[] t);

	/**
	 * Only checks the parameter types and gives the result type; no SQL or value.
	 */
	public IMExpression getResult(IMExpressionContext cxt, IMExpression[] ps) throws IMException {
		return new IMExpression(type(ps));
	}

	public IMExpression getSQL(IMExpressionContext cxt, IMExpression[] ps) throws IMException {
		// Every result is bracketed so an enclosing operator cannot split it, as with a+b inside
		// a*b.
		return new IMExpression(type(ps), "(" + sql(get(ps, IMExpression::getSQL), get(ps, IMExpression::getType)) + ")");
	}

	/** An empty number or datetime parameter, or a division by zero, gives the empty value, as the SQL gives NULL. */
	public IMExpression getValue(IMExpressionContext cxt, IMExpression[] ps) throws IMException {
		String v;
		try {
			// Values and types are passed in parameter order; each function reads them by
			// position.
			v = value(get(ps, IMExpression::getValue), get(ps, IMExpression::getType));
		} catch (NumberFormatException | DateTimeParseException | ArithmeticException e) {
			// Empty numbers fail in BigDecimal and empty datetimes in parsing; division by zero
			// throws ArithmeticException.
			v = "";
		}
		return new IMExpression(type(ps), "", null, v);
	}

	String type(IMExpression[] ps) throws IMException {
		String[] t = get(ps, IMExpression::getType);
		String type = type(t);
		if (type == null)
			throw new IMException("Function '" + getClass().getSimpleName().substring(20).toLowerCase()
					+ "' called with wrong number or type of parameters: (" + String.join(", ", t) + ")");
		return type;
	}

	static String[] get(IMExpression[] ps, Function<IMExpression, String> f) {
		return Arrays.stream(ps).map(f).toArray(String[]::new);
	}

	/** Whether there are min to max parameters (max 0: no limit), all of the type (null: of the first). */
	static boolean fits(String[] t, int min, int max, String type) {
		// With max 0 there is no upper limit. A min of 1 or more guarantees t[0] exists when the
		// loop runs.
		if (t.length < min || max > 0 && t.length > max)
			return false;
		for (String s : t)
			if (!s.equals(type == null ? t[0] : type))
				return false;
		return true;
	}

	static String bool(boolean b) {
		return b ? "1" : "0";
	}

	static BigDecimal num(String v) {
		return new BigDecimal(v);
	}

	/** a / b with 4 decimals more than a, as MariaDB divides. */
	static String div(BigDecimal a, BigDecimal b) {
		// 10/3 gives 3.3333, and 1.5/3 gives 0.50000. A zero divisor throws ArithmeticException.
		return a.divide(b, a.scale() + 4, RoundingMode.HALF_UP).toPlainString();
	}

	static BigDecimal sum(String[] v) {
		// An empty value throws NumberFormatException, so the whole result becomes empty.
		return Arrays.stream(v).map(BigDecimal::new).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/** Numbers by value, other types by their text. */
	static int compare(String a, String b, String type) {
		// Datetimes order correctly as text because they are fixed-width digits; booleans order
		// "0" before "1".
		return type.equals("number") ? num(a).compareTo(num(b)) : a.compareTo(b);
	}

	/** The SQL of a comparison; strings compare by their bytes, as compare does. */
	static String compare(String[] s, String[] t, String op) {
		// Binary on one operand is enough to make the comparison binary.
		return (t[0].equals("string") ? "binary " : "") + s[0] + op + s[1];
	}

	/** The smallest (sign -1) or greatest (1) value. */
	static String best(String[] v, String type, int sign) {
		// Only a strictly better value replaces r, so on ties the earlier value is kept.
		String r = v[0];
		for (String x : v)
			if (Integer.signum(compare(x, r, type)) == sign)
				r = x;
		return r;
	}

	/** 1 if the SQL expression gives a value that is not empty, else 0. */
	static String has(String s) {
		// length of NULL is NULL, which ifnull turns into 0; an empty string also gives 0.
		return "ifnull(length(" + s + ")>0,0)";
	}
}
