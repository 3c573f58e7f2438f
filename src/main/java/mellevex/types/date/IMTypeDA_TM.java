package mellevex.types.date;

/**
 * Datetimes in formulas: text YYYYMMDDHHMMSS (a date YYYYMMDD is midnight), a DATETIME in SQL.
 */
public class IMTypeDA_TM
{
	/**
	 * This text closes the call's parenthesis. Both methods share it, so text and DATETIME convert
	 * back and forth in the form YYYYMMDDHHMMSS.
	 */
	static final String FORMAT = ",'%Y%m%d%H%i%s')";

	/** The DATETIME of an SQL expression giving the text. */
	public static String getMySQLClause(String text) {
		// For example, '20240115000000' gives str_to_date('20240115000000','%Y%m%d%H%i%s').
		return "str_to_date(" + text + FORMAT;
	}

	/** The text of an SQL expression giving a DATETIME. */
	public static String convertFromMySQL(String sql) {
		return "date_format(" + sql + FORMAT;
	}
}
