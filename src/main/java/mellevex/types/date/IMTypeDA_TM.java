package mellevex.types.date;

public class IMTypeDA_TM
{
	public static String getMySQLClause(String text) {
		throw new UnsupportedOperationException("issue 6");
	}

	public static String convertFromMySQL(String sql) {
		throw new UnsupportedOperationException("issue 6");
	}
}
