package oracle.rat.tfa.type;

/**
 * The file type (and database) whose files are asked of inventory.xml.
 */
public class LogType {

    private String logType;
    private String dbName;

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogType() {
        return logType;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
}
