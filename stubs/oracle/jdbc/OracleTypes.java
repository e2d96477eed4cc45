/*
 * Stand-in for oracle.jdbc.OracleTypes (Oracle JDBC, not used here): only the
 * constant that entity/Generic.java names, with the value of java.sql.Types.
 */
package oracle.jdbc;

public class OracleTypes {
    public static final int VARCHAR = java.sql.Types.VARCHAR;
}
