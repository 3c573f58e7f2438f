package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The shared database connection and the configuration files.
 */
public class IMEnv extends IMEnvBase
{
	/**
	 * Read once at class load; a CONF value set later is not seen.
	 */
	public static final String GUI_CONF = getEnv("CONF") + "/gui.conf";

	private static Connection s_db;

	/**
	 * One connection shared by all callers, which never close it; it is opened again when it is no
	 * longer valid.
	 */
	public static synchronized Connection getDB() throws SQLException {
		// isValid waits up to 2 seconds; an invalid connection is replaced without being closed.
		if (s_db == null || !s_db.isValid(2))
			s_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
		return s_db;
	}
}
