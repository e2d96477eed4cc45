/*
 * Persists one ADR incident in a Berkeley DB entity store, keyed by trace file name plus incident
 * time, and reads it back for lookup, listing and deletion. The constructor fills the key and
 * detail fields and mints an event id, and store() writes the entity through the data accessor's
 * primary index. The static methods fetch the same primary index from DbManager's entity store and
 * walk every stored incident with a cursor. Each opens a transaction, closes the cursor and
 * commits after the scan, and aborts in its finally block when the commit was not reached. Most
 * failures inside a scan are printed through Output rather than thrown.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.db.DataAccessor.AdrIncidentDA;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;

@Entity(version = 1)
public class AdrIncident
{

    /**
     * Composite key of trace file name and incident date, so two incidents from the same trace
     * file with the same timestamp share a key and the later store() replaces the earlier one.
     */
    @PrimaryKey
    private AdrIncidentKey key;
    /**
     * Not part of the key, so getEvent can only find an incident by this id through a full scan of
     * the store.
     */
    private String         eventId;
    private String         incidentFileName;
    private String         database;
    private String         instance;
    private String         adrHomePath;
    private String         component;

    public AdrIncident()
    {
    }

    /**
     * The event id is the cluster name with the next generated session id appended directly, with
     * no separator; for a cluster named "c1" and a generated id "x9" it becomes "c1x9". A new
     * generator is made for each incident.
     */
    public AdrIncident(String traceFileName, Date incidentDate,
                       String incidentFile, String adrPath, String db,
                       String inst, String component)
    {
        this.key = new AdrIncidentKey(traceFileName, incidentDate);
        this.incidentFileName = incidentFile;
        this.adrHomePath = adrPath;
        this.database = db;
        this.instance = inst;
        this.component = component;
        SessionIdentifierGenerator sessionIdentifierGenerator = new SessionIdentifierGenerator();
        this.eventId = Properties.getClusterName()
                       + sessionIdentifierGenerator.nextSessionId();
    }

    public String getTraceFileName()
    {
        return this.key.getTraceFileName();
    }

    public Date getIncidentTime()
    {
        return this.key.getIncidentTime();
    }

    public String getIncidentFileName()
    {
        return this.incidentFileName;
    }

    public void setADRHomePath(String path)
    {
        this.adrHomePath = path;
    }

    public String getADRHomePath()
    {
        return this.adrHomePath;
    }

    public void setDatabase(String db)
    {
        this.database = db;
    }

    public String getDatabase()
    {
        return this.database;
    }

    public void setInstance(String inst)
    {
        this.instance = inst;
    }

    public String getInstance()
    {
        return this.instance;
    }

    public String getComponent()
    {
        return this.component;
    }
    
    public AdrIncidentKey getKey()
    {
        return key;
    }
    
    /**
     * A primary-index put inserts a new entity or overwrites the one with an equal key, taking its
     * event id and details with it.
     */
    public void store()
    {
        AdrIncidentDA da = new AdrIncidentDA();
        da.pIdx.put(this);
    }
    
    /**
     * Writes the same block of lines as print(PrintWriter) but through Output, so a change to one
     * layout should be made in both.
     */
    public void print()
    {
        Output.print("++++++ ADR Incident Start +++++");
        Output.print("Event Id      : " + this.eventId);
        Output.print("Trace File    : " + this.getTraceFileName());
        Output.print("Component     : " + this.getComponent());
        Output.print("Database      : " + this.getDatabase());
        Output.print("Instance      : " + this.getInstance());
        Output.print("Incident Time : " + this.getIncidentTime().toString());
        Output.print("Incident File : " + this.getIncidentFileName());
        Output.print("ADR Home Path : " + this.getADRHomePath());
        Output.print("++++++ ADR Incident End +++++");
    }
    
    public void print(PrintWriter out)
    {
        out.println("++++++ ADR Incident Start +++++");
        out.println("Event Id      : " + this.eventId);
        out.println("Trace File    : " + this.getTraceFileName());
        out.println("Component     : " + this.getComponent());
        out.println("Database      : " + this.getDatabase());
        out.println("Instance      : " + this.getInstance());
        out.println("Incident Time : " + this.getIncidentTime().toString());
        out.println("Incident File : " + this.getIncidentFileName());
        out.println("ADR Home Path : " + this.getADRHomePath());
        out.println("++++++ ADR Incident End +++++");
    }

    
    /**
     * Scans incidents in key order and returns the first whose event id equals the argument, or
     * null when none match or the scan fails; a null argument never matches. Being static and
     * synchronized, it shares the class lock with printEvents and printAll.
     */
    public static synchronized AdrIncident getEvent(String eventId) throws DatabaseException
    {
        AdrIncident adrIncident = null;
        Transaction txn = DbManager.getInstance().getEnvironment()
                .beginTransaction(null, null);
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx = DbManager
            .getInstance().getEntityStore()
            .getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);

        EntityCursor<AdrIncident> cursor = pIdx.entities();
        try
        {
            for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();)
            {
                AdrIncident adrIncidentFound = iter.next();
                // An incident stored with a null event id throws here; the exception is caught
                // below and the method returns whatever was found before it, normally null.
                if (adrIncidentFound.eventId.equals(eventId))
                {
                    adrIncident = adrIncidentFound;
                    break;
                }
            }

            // Closing and nulling the cursor and transaction before leaving the try tells the
            // finally block there is nothing left to clean up.
            cursor.close();
            cursor = null;
            txn.commit();
            txn = null;
        }
        catch (Exception e)
        {
            Output.print("AdrIncident : Exception in getEvent : " +
                    e.getMessage());
        }
        finally
        {
            // The cursor is still set only when the scan threw, and the transaction only when
            // commit was not reached, in which case it is aborted.
            if (cursor != null)
                cursor.close();
            if (txn != null)
            {
                txn.abort();
                txn = null;
            }
        }
        return adrIncident;
    }
    
    /**
     * Writes one '!'-separated line per incident no older than timeoutInSeconds, then a total,
     * under the same class lock as getEvent and printAll.
     */
    public static synchronized void printEvents(PrintWriter out, long timeoutInSeconds) throws DatabaseException
    {
        long count = 0;
        long incidentTime;
        SimpleDateFormat shortFormat = new SimpleDateFormat("MMM dd HH:mm");
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);

            EntityCursor<AdrIncident> cursor = pIdx.entities();
            try
            {
                for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();)
                {
                    AdrIncident adrIncidentFound = iter.next();
                    incidentTime = adrIncidentFound.getIncidentTime().getTime();
                    
                    // Age is whole seconds, truncated by the integer division: an incident 60.9 s
                    // old counts as 60 and passes a 60 s timeout, while one 61 s old does not. An
                    // incident time in the future gives a negative age and always passes. The
                    // current time is read again for every row.
                    if (((Calendar.getInstance().getTimeInMillis() - incidentTime)/1000) <= timeoutInSeconds)
                    {
                        // Fields are event id, host name, the literal "ADR Incident", time as
                        // month, day, hours and minutes, and trace file name.
                        out.println(adrIncidentFound.eventId + "!" + Properties.getHostName()
                                + "!" + "ADR Incident" + "!" + shortFormat.format(adrIncidentFound.getIncidentTime())
                                + "!" + adrIncidentFound.getTraceFileName());
                        count++;
                    }
                }
                // Printed even when nothing matched, giving a total of 0.
                out.println("Total ADR Incidents found in database: " + count);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("AdrIncident : Exception in getEvent : " +
                        e.getMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException e)
        {
            // Reached when the transaction or index cannot be obtained; the message is printed and
            // no total line is written.
            Output.print(e.toString());
        }
    }
    
    /**
     * Writes the full print(PrintWriter) block for every stored incident and then the count, with
     * the same transaction and cleanup pattern as printEvents.
     */
    public static synchronized void printAll(PrintWriter out) throws DatabaseException
    {
        long count = 0;
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment()
                    .beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx = DbManager
                .getInstance().getEntityStore()
                .getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);

            EntityCursor<AdrIncident> cursor = pIdx.entities();
            try
            {
                for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();)
                {
                    AdrIncident adrIncidentFound = iter.next();
                    adrIncidentFound.print(out);
                    count++;
                }
                
                out.println("Total ADR Incidents found in database: " + count);
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("AdrIncident : Exception in printAll : " +
                        e.getMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException e)
        {
            Output.print(e.toString());
        }
    }
    
    /**
     * Deletes every stored incident in one transaction, with the cursor opened inside it under a
     * read-uncommitted configuration. Returns true once at least one delete call has returned, and
     * false for an empty store or a failure before the first delete. Unlike the readers it is not
     * synchronized.
     */
    public static boolean deleteAllADRIncidents()
    {
        boolean deleted = false;
        
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
            
            EntityCursor<AdrIncident> cursor = pIdx.entities(txn, cc);
            try
            {
                for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();)
                {
                    AdrIncident adrIncident = iter.next();
                    // The key is taken from the entity the cursor just returned, so each visited
                    // record is removed by its exact trace file and time.
                    pIdx.delete(adrIncident.key);
                    deleted = true;
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("Exception in deleteAllADRIncidents: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (Exception e)
        {
            Output.print("Exception in deleteAllADRIncidents: " + e.getMessage());
            e.printStackTrace();
        }
        
        return deleted;
    }
    
    /**
     * Removes every incident whose trace file name matches ignoring case, across all incident
     * times, since the time is also part of the key. A null name matches nothing and yields false.
     */
    public static boolean deleteADRIncident(String traceFileName)
    {
        boolean deleted = false;
        
        try
        {
            Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);

            PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx = DbManager.getInstance().getEntityStore()
                    .getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
            
            EntityCursor<AdrIncident> cursor = pIdx.entities(txn, cc);
            try
            {
                for (Iterator<AdrIncident> iter = cursor.iterator(); iter.hasNext();)
                {
                    AdrIncident adrIncident = iter.next();
                    if (adrIncident.getTraceFileName().equalsIgnoreCase(traceFileName))
                    {
                        pIdx.delete(adrIncident.key);
                        deleted = true;
                    }
                }

                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                Output.print("Exception in deleteADRIncident: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (Exception e)
        {
            Output.print("Exception in deleteADRIncident: " + e.getMessage());
            e.printStackTrace();
        }
        
        return deleted;
    }
}
