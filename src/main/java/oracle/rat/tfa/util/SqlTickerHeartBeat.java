/*
 * Holds the mutable heartbeat state for one database, stored in the shared maps of
 * SqlTickerUtilities, which update its public fields in place while synchronized on the heartbeat
 * map. The copy constructor provides the snapshot stored with each alarm, so later heartbeat
 * updates do not alter a recorded alarm.
 */
package oracle.rat.tfa.util;

import java.util.Date;

public class SqlTickerHeartBeat {
    public Date firstHeartbeat;
    public Date lastHeartbeat;
    /**
     * Set to lastHeartbeat when the database is marked down. Cleared to null when a heartbeat job
     * reports the database again or when an alarm fires.
     */
    public Date heartbeatPriorCdbRestart;
    public boolean dbStatus;
    /**
     * While this is true, the next heartbeat-job update restarts the history by resetting
     * firstHeartbeat as well as lastHeartbeat.
     */
    public  boolean isAlarmAlreadyFired;
    public String dbUniqueName;

    /**
     * The parameters list lastHeartbeat before firstHeartbeat, unlike the field order; heartbeat
     * jobs create a fresh entry with (date, date, null, true, false, key).
     */
    public SqlTickerHeartBeat(Date lastHeartbeat, Date firstHeartbeat, Date heartbeatPriorCdbRestart, boolean dbStatus, boolean isAlarmAlreadyFired, String dbUniqueName) {
        this.lastHeartbeat = lastHeartbeat;
        this.firstHeartbeat = firstHeartbeat;
        this.heartbeatPriorCdbRestart = heartbeatPriorCdbRestart;
        this.dbStatus = dbStatus;
        this.isAlarmAlreadyFired = isAlarmAlreadyFired;
        this.dbUniqueName = dbUniqueName;
    }

    /**
     * Copies the fields one by one; the Date objects are shared with the source, not cloned.
     */
    public SqlTickerHeartBeat(SqlTickerHeartBeat heartbeat) {
        this.lastHeartbeat = heartbeat.lastHeartbeat;
        this.firstHeartbeat = heartbeat.firstHeartbeat;
        this.heartbeatPriorCdbRestart = heartbeat.heartbeatPriorCdbRestart;
        this.dbStatus = heartbeat.dbStatus;
        this.isAlarmAlreadyFired = heartbeat.isAlarmAlreadyFired;
        this.dbUniqueName = heartbeat.dbUniqueName;
    }

    @Override
    public String toString() {
        return "SqlTickerHeartBeat{" +
                "lastHeartbeat=" + lastHeartbeat +
                ", firstHeartbeat=" + firstHeartbeat +
                ", heartbeatPriorCdbRestart=" + heartbeatPriorCdbRestart +
                ", dbStatus=" + dbStatus +
                ", isAlarmAlreadyFired=" + isAlarmAlreadyFired +
                ", dbUniqueName='" + dbUniqueName + '\'' +
                '}';
    }
}
