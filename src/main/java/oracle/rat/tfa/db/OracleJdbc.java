/*
 * Opens a JDBC connection with the production or development URL and user, chosen by
 * Properties.environment matched case-insensitively against PROD or DEV.
 */
package oracle.rat.tfa.db;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class OracleJdbc {

	private static String dbPass = "";
	private static String prodUser = "";
	private static String prodUrl = "";
	private static String devUser = "";
	private static String devUrl = "";

	public static Connection getConnection() {
		Connection con = null;
		try {
			// Any other environment value makes no attempt and returns null; a failed connection,
			// including a null environment value, is logged and also returns null.
			if (Properties.environment.equalsIgnoreCase("PROD")) {
				TFACLogger.logger.info("Connecting to the Production Database");
				con = DriverManager.getConnection(prodUrl, prodUser, dbPass);
			} else if (Properties.environment.equalsIgnoreCase("DEV")) {
				TFACLogger.logger.info("Connecting to the Development Database");
				con = DriverManager.getConnection(devUrl, devUser, dbPass);
			}
		} catch (Exception e) {
			TFACLogger.logger.error(
					"OracleJdbc : Encountered exception in trying to get connection to database");
		}

		return con;
	}
}
