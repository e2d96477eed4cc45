/*
 * Opens a JDBC connection to Properties.jdbcConUrl using the passcode captured from Properties
 * when the class loads; any failure is logged and null is returned, so callers must check for
 * null.
 */
package oracle.rat.tfa.db;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class DbConnection {

	private static String dbPass = Properties.dbPasscode;

	public static Connection getConnection() {
		Connection con = null;
		try {
			con = DriverManager.getConnection(Properties.jdbcConUrl, "",
					dbPass);
		} catch (Exception e) {
			TFACLogger.logger.error(
					"Dbconnection : Encountered exception in trying to get connection to database");
		}

		return con;
	}
}
