/*
 * Records instance startup events in a Berkeley DB JE entity store, keyed by file name plus
 * startup time. store() writes one record. The static methods scan every stored record to find one
 * by event id or the latest one for a file, list those inside a time window, print or delete them,
 * or send them all through a JDBC stored-procedure call. Most scans open a transaction, walk an
 * entity cursor and close the cursor before committing; if anything fails, the finally block
 * closes the cursor and aborts. Failures are printed, not thrown, so callers see null, false or
 * missing output.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.InstanceStartupDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.xml.InstanceStartupXMLReader;

@Entity(version = 1)
public class InstanceStartup {

    /**
     * Persisted primary key built from file name and startup time; a put with a key that already
     * exists overwrites that record.
     */
    @PrimaryKey
    InstanceStartupKey key;
    /**
     * Used by getEvent to find a record; it is not part of the key, so looking a record up by it
     * means scanning every record.
     */
    String             eventId;
    /**
     * Copied unchanged into print output, the XML dump and the fifth procedure argument; the class
     * never interprets it.
     */
    String             dummyStartup;

    /**
     * Left empty for the entity store, which rebuilds persisted records through a no-argument
     * constructor.
     */
    public InstanceStartup() {
    }

    /**
     * Generates a new event id: the cluster name followed by the next value from a fresh
     * SessionIdentifierGenerator.
     */
    public InstanceStartup(String filename, Date startupTime, String dummyStartup) {
        this.dummyStartup = dummyStartup;
        this.key = new InstanceStartupKey(filename, startupTime);
        SessionIdentifierGenerator sessionIdGenerator = new SessionIdentifierGenerator();
        this.eventId = Properties.getClusterName() + sessionIdGenerator.nextSessionId();
    }

    /**
     * Takes the event id as given instead of generating one.
     */
    public InstanceStartup(String filename, Date startupTime, String dummyStartup, String eventId) {
        this.dummyStartup = dummyStartup;
        this.key = new InstanceStartupKey(filename, startupTime);
        this.eventId = eventId;
    }

    public String getFileName() {
        return key.getFileName();
    }

    public String getDummyStartup() {
        return dummyStartup;
    }

    public InstanceStartupKey getKey() {
        return key;
    }

    public Date getStartupTime() {
        return key.getstartupTime();
    }

    /**
     * Writes this record to the primary index and commits. A lock conflict leads to an abort and a
     * printed message, and other database errors are printed with a stack trace; no exception
     * reaches the caller.
     */
    synchronized public void store() {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            InstanceStartupDA da = new InstanceStartupDA();
            try {
                // Store the object
                da.pIdx.put(this);
                txn.commit();
            } catch (LockConflictException lce) {
                Output.print("################# " + lce.getMessage() + " : caught Lock conflict");
                try {
                    // Did not succeed, abort
                    if (txn != null)
                        txn.abort();
                } catch (DatabaseException dbe) {
                    // Abort logging
                    Output.print("txn abort failed: " + dbe.toString());
                }
            }
        } catch (DatabaseException dbe) {
            Output.print("Initial Transaction Try failed: " + dbe.toString());
            dbe.printStackTrace();
        }
    }

    public void print() {
        Output.print("++++++ Startup Start +++++");
        Output.print("Event Id     : " + eventId);
        Output.print("File Name    : " + this.getFileName());
        Output.print("Startup Time : " + this.getStartupTime().toString());
        Output.print("Dummy        : " + this.getDummyStartup());
        Output.print("++++++ Startup End +++++");
    }

    /**
     * Same lines as print(), sent to the given writer instead of Output.
     */
    public void print(PrintWriter contextWriter) {
        contextWriter.println("++++++ Startup Start +++++");
        contextWriter.println("Event Id     : " + eventId);
        contextWriter.println("File Name    : " + this.getFileName());
        contextWriter.println("Startup Time : " + this.getStartupTime().toString());
        contextWriter.println("Dummy        : " + this.getDummyStartup());
        contextWriter.println("++++++ Startup End +++++");
    }

    /**
     * Builds the startup element by string concatenation from the event id, the startup Date in
     * its toString form and the dummy marker; the file name is not included.
     */
    public String dumpXml() {

        String ret = "";
        ret = ret + "<startup>\n";
        ret = ret + "<eventid>" + this.eventId + "</eventid>\n";
        ret = ret + "<startuptime>" + getKey().getstartupTime() + "</startuptime>\n";
        ret = ret + "<dummy>" + this.dummyStartup + "</dummy>\n";
        ret = ret + "</startup>\n";
        return ret;
    }

    /**
     * Sends every stored startup to the procedure tfa_v2.addDbStart, running the statement once
     * per record, then commits once after the loop. If getConnection returns null, nothing is
     * sent. Any exception stops the loop, is printed and skips the commit. The cursor, the
     * statement and the connection are closed in finally, and failed closes are ignored.
     */
    public static void dumpToOracle() throws DatabaseException {

        EntityCursor<InstanceStartup> instanceCursor = DbManager.getInstance()
                .getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class).entities();
        Connection conn = null;
        PreparedStatement pStatement = null;
        try {
            conn = OracleJdbc.getConnection();
            if (conn != null) {
                // Parameters in order are the session file id, file name, host name, startup time
                // and the dummy marker; indexes 1 to 5 below bind them in that order.
                pStatement = conn.prepareStatement("begin tfa_v2.addDbStart(" + "                     srFileId => ?, "
                        + "                      fileName => ?, " + "                      hostname => ?, "
                        + "                     startupTime => ?, "
                        + "                      dummy => ? " + "                     ); end;");
                for (InstanceStartup iStartup : instanceCursor) {
                    // The Timestamp for SQL Date field.
                    Timestamp dbTimestamp = null;
                    // A record without a startup time is sent with a null timestamp rather than
                    // skipped.
                    if (iStartup.getStartupTime() != null)
                        dbTimestamp = new Timestamp(iStartup.getStartupTime().getTime());
                    pStatement.setString(1, Properties.getInstance().srFileId);
                    pStatement.setString(2, iStartup.getFileName());
                    // Host name is bound as SQL NULL for every record.
                    pStatement.setNull(3, java.sql.Types.VARCHAR);

                    pStatement.setTimestamp(4, dbTimestamp);
                    pStatement.setString(5, iStartup.getDummyStartup());
                    pStatement.execute();
                }
                // Reached only after every record has been executed; an exception inside the loop
                // skips this commit.
                conn.commit();
            }
        } catch (Exception sqe) {
            sqe.printStackTrace();
        } finally {
            instanceCursor.close();
            try {
                pStatement.close();
            } catch (Exception e) {
                pStatement = null;
            }
            try {
                conn.close();
            } catch (Exception e) {
                conn = null;
            }
        }
    }

    /**
     * Returns the first stored record whose eventId equals the argument, or null if none matches
     * or the scan fails. The scan is linear over all records. The transaction is committed after a
     * clean pass; otherwise the finally block aborts it.
     */
    synchronized static public InstanceStartup getEvent(String eventId) throws DatabaseException {
        InstanceStartup ret = null;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);
            cursor = DbManager.getInstance().getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class)
                    .entities();
            try {
                for (InstanceStartup is : cursor) {
                    // Case-sensitive match; break keeps the first hit in cursor order.
                    if (is.eventId.equals(eventId)) {
                        ret = is;
                        break;
                    }
                }
                // Closing the cursor before the commit and nulling both references tells the
                // finally block that cleanup is already done.
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("InstanceStartup : Exception in getEvent: " + e.getMessage());
            } finally {
                // The cursor and transaction are still set here only when an exception interrupted
                // the try block.
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
        }
        return ret;
    }

    /**
     * This function prints to contextWriter all the instance startups in the
     * db whose startup time lies within the last withInSeconds seconds.
     * the format of the printed event is:
     * eventId!<host>!Instance Startup!<time>!<file>
     * @param contextWriter
     * @throws DatabaseException
     */
    synchronized static public void printEvents(PrintWriter contextWriter, long withInSeconds) throws DatabaseException {
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        long count = 0;
        // Month abbreviation, day, hours and minutes, with no year or seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm");
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);
            cursor = DbManager.getInstance().getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class)
                    .entities();
            try {
                long modtime = 0;
                for (InstanceStartup is : cursor) {
                    modtime = is.getStartupTime().getTime();
                    // Age is in whole seconds, truncated by integer division. If now minus the
                    // start time is 90,500 ms, the age is 90, so the record is listed when
                    // withInSeconds is 90 or more. A start time in the future gives an age of zero
                    // or less and is listed whenever withInSeconds is zero or more.
                    if (((Calendar.getInstance().getTimeInMillis() - modtime) / 1000) <= withInSeconds) {
                        // Every line carries this node's host name, because stored records hold no
                        // host.
                        contextWriter.println(is.eventId + "!" + Properties.getHostName() + "!Instance Startup!"
                                + dateFormat.format(is.getStartupTime()) + "!" + is.getFileName());
                        count++;
                    }
                }
                // Counts only the lines printed inside the window, not all stored records.
                contextWriter.println("Total Startups found in database: " + count);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("InstanceStartup : Exception in printEvents: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
        }
    }

    /**
     * This function prints to contextWriter all the instance startups in the
     * <host>_InstanceStartup.xml files of the given hosts in the inventory dir
     * whose startup time lies within the last withInSeconds seconds.
     * the format of the printed event is:
     * eventId!<host>!Instance Startup!<time>!<file>
     * @param contextWriter
     * @throws DatabaseException
     */
    synchronized static public void printXMLEvents(PrintWriter contextWriter, long withInSeconds,
            List<String> peerListHosts) throws DatabaseException {
        // Reads each peer host's inventory file instead of the local store; a host with no file is
        // skipped silently.
        String invPreFix = Properties.inventoryDir + File.separator;
        long count = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm");

        for (String hostname : peerListHosts) {
            String instanceStartupInvFileName = invPreFix + hostname + "_InstanceStartup.xml";
            if (!new File(instanceStartupInvFileName).exists()) {
                continue;
            }
            try {
                InstanceStartupXMLReader iStartupReader = new InstanceStartupXMLReader(instanceStartupInvFileName);
                long modtime = 0;
                for (InstanceStartup is : iStartupReader.getInstanceStartupEntities()) {
                    modtime = is.getStartupTime().getTime();
                    if (((Calendar.getInstance().getTimeInMillis() - modtime) / 1000) <= withInSeconds) {
                        contextWriter.println(is.eventId + "!" + hostname + "!Instance Startup!"
                                + dateFormat.format(is.getStartupTime()) + "!" + is.getFileName());
                        count++;
                    }
                }
                // count is never reset between hosts, so each total line printed after a host's
                // file is a running sum over every host read so far.
                contextWriter.println("Total Startups found in database: " + count);
            } catch (DatabaseException e) {
                Output.print(e.toString());
            }

        }
    }

    /**
     * This function prints to contextWriter all the instance startups in its db.
     * @param contextWriter
     * @throws DatabaseException
     */
    synchronized static public void printAll(PrintWriter contextWriter) throws DatabaseException {
        // Prints every record in full through print(PrintWriter), followed by the total, using the
        // same commit-or-abort cleanup as getEvent.
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;
        long count = 0;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);
            cursor = DbManager.getInstance().getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class)
                    .entities();
            try {
                for (InstanceStartup is : cursor) {
                    is.print(contextWriter);
                    count++;
                }
                contextWriter.println("Total Startups found in database: " + count);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("InstanceStartup : Exception in printAll: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException e) {
            Output.print(e.toString());
        }
    }

    /**
     * Deletes every stored startup. Returns true if the loop deleted at least one record, and
     * false for an empty store or a failure before the first delete.
     */
    public static boolean deleteAllStartups() {
        boolean deleted = false;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<InstanceStartupKey, InstanceStartup> piIndex = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
            // This cursor is opened inside txn with read-uncommitted set, unlike the scans above,
            // which call entities() with no arguments.
            cursor = piIndex.entities(txn, cursorConfig);

            try {
                for (InstanceStartup iStartup : cursor) {
                    piIndex.delete(iStartup.getKey());
                    deleted = true;
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("Exception in deleteAllStartups: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception in deleteAllStartups: " + e.getMessage());
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Compares the argument with each record's file name, ignoring case, and deletes every match
     * rather than only the first.
     */
    public static boolean deleteStartupEvent(String eventId) {
        boolean deleted = false;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<InstanceStartupKey, InstanceStartup> piIndex = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
            cursor = piIndex.entities(txn, cursorConfig);

            try {
                for (InstanceStartup iStartup : cursor) {
                    if (iStartup.getFileName().equalsIgnoreCase(eventId)) {
                        piIndex.delete(iStartup.getKey());
                        deleted = true;
                    }
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("Exception in deleteStartupEvent: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception in deleteStartupEvent: " + e.getMessage());
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Deletes the stored record whose key equals the given record's key. Matching is done by a
     * full scan using InstanceStartupKey.equals, not by a direct index lookup.
     */
    public static boolean deleteStartup(InstanceStartup iStartup) {
        boolean deleted = false;
        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            PrimaryIndex<InstanceStartupKey, InstanceStartup> piIndex = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);

            cursor = piIndex.entities(txn, cursorConfig);

            try {
                for (InstanceStartup is : cursor) {
                    if (iStartup.getKey().equals(is.getKey())) {
                        piIndex.delete(is.getKey());
                        deleted = true;
                    }
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
                Output.print("Exception in deleteStartup: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception in deleteStartup: " + e.getMessage());
            e.printStackTrace();
        }

        return deleted;
    }

    /**
     * Returns the record with the latest startup time for this exact, case-sensitive file name, or
     * null if none matches or the scan fails.
     */
    public static InstanceStartup getLastStartup(String filename) {
        InstanceStartup rtn = null;

        Transaction txn = null;
        EntityCursor<InstanceStartup> cursor = null;

        Date latestTime = null;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            cursor = DbManager.getInstance().getAllEntitiesWithKeyClass(InstanceStartupKey.class, InstanceStartup.class)
                    .entities();

            try {
                for (InstanceStartup is : cursor) {
                    if (filename.equals(is.getFileName())) {
                        if (latestTime != null) {
                            // A tie goes to the record that comes later in cursor order, because
                            // only a strictly later held time blocks replacement: if the held time
                            // is 10:00, a record at 10:00 replaces it and one at 09:59 does not.
                            if (!(latestTime.after(is.getStartupTime()))) {
                                latestTime = is.getStartupTime();
                                rtn = is;
                            }
                        } else {
                            latestTime = is.getStartupTime();
                            rtn = is;
                        }
                    }
                }

                cursor.close();
                cursor = null;

                txn.commit();
                txn = null;

            } catch (Exception e) {
                Output.print("InstanceStartup: Exception in getLastStartup: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException dberr) {
            // Only a DatabaseException from starting the transaction or opening the cursor lands
            // here; its message is not printed, only a trace line.
            Output.printTrace("InstanceStartup: Caught Exception in getLastStartup", Integer.valueOf(3));
        }

        return rtn;
    }

}
