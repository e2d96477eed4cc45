package oracle.rat.tfa.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;

// util class for sql ticker HeartBeat
public class SqlTickerUtilities {
    //Hashmaps to mantain the heartbeats for sql ticker
    private static HashMap<String, SqlTickerHeartBeat> sqlTickerHeartbeats = new HashMap<String, SqlTickerHeartBeat>();
    //Hashmap to mantain the sqlticker alarm
    private static HashMap<String, Pair<SqlTickerHeartBeat, Date>> dbUtlSqlTickerAlarm = new HashMap<>();

    /**
     * A snapshot of the map only. The values are the live heartbeat objects, so later updates show
     * through them.
     */
    public static HashMap<String, SqlTickerHeartBeat> getAllSqlTickerHeartbeats() {
        HashMap<String, SqlTickerHeartBeat> allSqlTickerHeartbeats = null;
        synchronized (sqlTickerHeartbeats) {
            allSqlTickerHeartbeats = new HashMap<String, SqlTickerHeartBeat>(sqlTickerHeartbeats);
        }
        return allSqlTickerHeartbeats;
    }

    // get sql ticker heartbeat using key
    public static SqlTickerHeartBeat getSqlTickerHeartbeat(String key) {
        // Returns the stored object itself, not a copy, or null when the key is absent.
        SqlTickerHeartBeat heartBeat = null;
        synchronized (sqlTickerHeartbeats) {
            if (sqlTickerHeartbeats.containsKey(key)) {
                heartBeat = sqlTickerHeartbeats.get(key);
            }
        }
        return heartBeat;
    }

    //remove sql ticker heartbeat using key
    public static void removeSqlTickerHeartbeat(String key) {
        synchronized (sqlTickerHeartbeats) {
            sqlTickerHeartbeats.remove(key);
        }
    }

    public static boolean sqlTickerHeartbeatsContainsKey(String key) {
        synchronized (sqlTickerHeartbeats) {
            return sqlTickerHeartbeats.containsKey(key);
        }
    }

    // putting sql ticker heartbeat for heartbeat job. if it already has entry update it else put new entry
    public static void putSqlTickerHeartbeat(String key, Date date) {
        synchronized (sqlTickerHeartbeats) {
            if (sqlTickerHeartbeats.containsKey(key)) {
                SqlTickerHeartBeat existingHeartBeat = sqlTickerHeartbeats.get(key);
                // After an alarm, the next heartbeat starts a new run: the alarm flag is cleared
                // and first and last are both set to this date.
                if (existingHeartBeat.isAlarmAlreadyFired) {
                    existingHeartBeat.isAlarmAlreadyFired = false;
                    existingHeartBeat.lastHeartbeat = date;
                    existingHeartBeat.dbStatus = true;
                    existingHeartBeat.heartbeatPriorCdbRestart = null;
                    existingHeartBeat.firstHeartbeat = date;
                } else {
                    // With no alarm pending, firstHeartbeat is kept, so it marks the start of the
                    // unbroken run.
                    existingHeartBeat.lastHeartbeat = date;
                    existingHeartBeat.dbStatus = true;
                    existingHeartBeat.heartbeatPriorCdbRestart = null;
                }
            } else {
                // A new entry starts with first = last = date and is marked up.
                SqlTickerHeartBeat sqlTickerHeartBeat = new SqlTickerHeartBeat(date, date, null, true, false, key);
                sqlTickerHeartbeats.put(key, sqlTickerHeartBeat);
            }
        }
    }

    /**
     * putting sql ticker heartbeat for sql ticker. Also consider the sqlticker delay configured
     * if it already has entry update it else put new entry
     * in case of unregister DB Just create HeartBeat
     */
    public static void putSqlTickerHeartbeatFromSqlQuery(String key, Date date) {
        // The whole method does nothing when the sqlticker flag is off.
        if (Global.kvBool.get("sqlticker")) {
            synchronized (sqlTickerHeartbeats) {
                Calendar sqltickerCalender = Calendar.getInstance();
                sqltickerCalender.setTime(date);
                // Backdates by (delay - 2) minutes when the delay exceeds 2. For example, delay 5
                // turns 10:00 into 09:57. A delay of 2 or less leaves the time unchanged.
                if (Global.kvInt.get("sqltickerdelay") > 2) {
                    sqltickerCalender.add(Calendar.MINUTE, ((Global.kvInt.get("sqltickerdelay") - 2) * -1));
                }
                if (sqlTickerHeartbeats.containsKey(key)) {
                    SqlTickerHeartBeat existingHeartBeat = sqlTickerHeartbeats.get(key);
                    // Only a database marked down with no alarm pending is updated here. For a
                    // running database this call changes nothing.
                    if (!existingHeartBeat.dbStatus && !existingHeartBeat.isAlarmAlreadyFired) {
                        //Internal Message that Get Heartbeat For Existing RegisterD DB After Restart
                        TFACLogger.isalogger.info("Update last heartbeat for db: " + key + " date: " + sqltickerCalender.getTime() + " after cdb restart");
                        existingHeartBeat.dbStatus = true;
                        existingHeartBeat.lastHeartbeat = sqltickerCalender.getTime();
                    }
                } else {
                    //Checking for Unregister DB Don't check the status just create Sql ticker heartbeat
                    //Internal Message that HeartBeat is beeing Created For UnregisterD DB
                    TFACLogger.isalogger.info("Create heartbeat for unregister db: " + key + " date: " + sqltickerCalender.getTime());
                    // Entries created here have a null firstHeartbeat until putSqlTickerHeartbeat
                    // fills it after an alarm.
                    sqlTickerHeartbeats.put(key, new SqlTickerHeartBeat(sqltickerCalender.getTime(), null, null, true, false, key));
                }
            }
        }
    }


    // set the alarm fired status of db for sql ticker
    public static void setSqlTickerHeartbeatAlarmFired(String key) {
        synchronized (sqlTickerHeartbeats) {
            if (sqlTickerHeartbeats.containsKey(key)) {
                SqlTickerHeartBeat existingHeartBeat = sqlTickerHeartbeats.get(key);
                // Clearing both times and marking the database up lets the next
                // putSqlTickerHeartbeat start a fresh run.
                existingHeartBeat.firstHeartbeat = null;
                existingHeartBeat.lastHeartbeat = null;
                existingHeartBeat.isAlarmAlreadyFired = true;
                existingHeartBeat.heartbeatPriorCdbRestart = null;
                existingHeartBeat.dbStatus = true;
            }
        }
    }

    //mark the db as down and remember its last heartbeat
    public static void changeDbStatusForHeartbeat(String key) {
        synchronized (sqlTickerHeartbeats) {
            if (sqlTickerHeartbeats.containsKey(key)) {
                SqlTickerHeartBeat existingHeartBeat = sqlTickerHeartbeats.get(key);
                existingHeartBeat.dbStatus = false;
                // Keeps the last heartbeat seen before the restart. The next putSqlTickerHeartbeat
                // clears it again.
                existingHeartBeat.heartbeatPriorCdbRestart = existingHeartBeat.lastHeartbeat;
            }
        }
    }

    //store the sql ticker alarm for a db
    public static void putSqlTickerDbAlarm(String key, Date date) {
        // The key must already have a heartbeat, since a null one makes the copy constructor
        // throw. The heartbeat lock is released before the alarm lock is taken, so the two locks
        // are never held together.
        SqlTickerHeartBeat sqlTickerHeartBeat = getSqlTickerHeartbeat(key);
        synchronized (dbUtlSqlTickerAlarm) {
            //Copy of the heartbeat so later updates don't change the stored alarm
            dbUtlSqlTickerAlarm.put(key, new Pair<SqlTickerHeartBeat, Date>(new SqlTickerHeartBeat(sqlTickerHeartBeat), date));
        }
    }

    //remove sql ticker alarm entry
    public static void removeSqlTickerDbAlarm(String key) {
        synchronized (dbUtlSqlTickerAlarm) {
            dbUtlSqlTickerAlarm.remove(key);
        }
    }

    //get all sql ticker alarm
    public static HashMap<String, Pair<SqlTickerHeartBeat, Date>> getAllSqlTickerDbAlarm() {
        // A snapshot. The stored heartbeats are copies taken when each alarm was put.
        HashMap<String, Pair<SqlTickerHeartBeat, Date>> alarmFromSqlTicker = null;
        synchronized (dbUtlSqlTickerAlarm) {
            alarmFromSqlTicker = new HashMap<>(dbUtlSqlTickerAlarm);
        }
        return alarmFromSqlTicker;
    }

    /**
     * clears the sql ticker alarms and heartbeats
     */
    public static void clearSqltickerRecords() {
        // The two maps are cleared under separate locks, so a reader may briefly see alarms gone
        // while heartbeats remain.
        synchronized (dbUtlSqlTickerAlarm) {
            dbUtlSqlTickerAlarm.clear();
        }
        synchronized (sqlTickerHeartbeats) {
            sqlTickerHeartbeats.clear();
        }
    }

}
