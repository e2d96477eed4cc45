/*
 * Stores one schedule record per type, category ID and command ID. Each record holds the time
 * categories that govern running and purging, and the dates of the last run and last purge.
 * Instance methods read and write the fields, store the record and print it. The static methods
 * scan the whole primary index to find, print or delete records matching the three key parts. Each
 * static method opens its own transaction and commits only after the cursor is closed; a finally
 * block closes the cursor and aborts the transaction whenever the normal path did not reach those
 * steps.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.TFADbUtlScheduleDA;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

@Entity(version = 2)
public class TFADbUtlSchedule
{

    /**
     * Composite key of type, category ID and command ID. The type, category and command accessors
     * below read and write through it, so it must be set before they are used.
     */
    @PrimaryKey
    private TFADbUtlScheduleKey key;
    private String              timeCategory;
    private String              purgeTimeCategory;
    private Date                lastRun;
    private Date                lastPurge;

    /**
     * Builds a record for the given key parts and time categories, leaving both dates null. It
     * first calls getSchedule, so the DbManager environment must be open when this runs, and a
     * database exception from that call reaches the caller.
     */
    public TFADbUtlSchedule(String type, String category, String catId, String timeCat, String pgTimeCat)
    {
        getSchedule(type, category, catId);
        key = new TFADbUtlScheduleKey(type, category, catId);
        timeCategory = timeCat;
        purgeTimeCategory = pgTimeCat;
    }

    /**
     * Used by the persistence layer when reading records; the key and every other field start
     * null.
     */
    public TFADbUtlSchedule()
    {
    }

    public void setKey(String type, String category, String catId)
    {
        this.key = new TFADbUtlScheduleKey(type, category, catId);
    }

    public TFADbUtlScheduleKey getKey()
    {
        return this.key;
    }

    public void setType(String typ)
    {
        this.key.setType(typ);
    }

    public String getType()
    {
        return this.key.getType();
    }

    public void setCategoryId(String category)
    {
        this.key.setCategoryId(category);
    }

    public String getCategoryId()
    {
        return this.key.getCategoryId();
    }

    public void setCommandId(String commandId)
    {
        this.key.setCommandId(commandId);
    }

    public String getCommandId()
    {
        return this.key.getCommandId();
    }

    public void setTimeCategory(String timeCategory)
    {
        this.timeCategory = timeCategory;
    }

    public String getTimeCategory()
    {
        return this.timeCategory;
    }

    public void setPurgeTimeCategory(String timeCategory)
    {
        this.purgeTimeCategory = timeCategory;
    }

    public String getPurgeTimeCategory()
    {
        return this.purgeTimeCategory;
    }

    public void setLastRun(Date lastRun)
    {
        this.lastRun = lastRun;
    }

    public Date getLastRun()
    {
        return this.lastRun;
    }

    public void setLastPurge(Date lastPurge)
    {
        this.lastPurge = lastPurge;
    }

    public Date getLastPurge()
    {
        return this.lastPurge;
    }
    
    /**
     * put inserts a new record or replaces the one with the same composite key; a database
     * exception propagates to the caller.
     */
    public void store()
    {
        TFADbUtlScheduleDA schDA = new TFADbUtlScheduleDA();
        schDA.pIdx.put(this);
    }

    /**
     * Logs the three key parts, the time category and the last run date between start and end
     * marker lines.
     */
    public void print()
    {
        Output.print("++++++ TFADbUtlSchedule Start +++++");
        Output.print("Type            : " + getType());
        Output.print("Category Id     : " + getCategoryId());
        Output.print("Comand Id       : " + getCommandId());
        Output.print("Time Category   : " + getTimeCategory());
        Output.print("Last Run        : " + getLastRun());
        Output.print("++++++ TFADbUtlSchedule End +++++");
    }

    /**
     * Same layout as print(), but written to the given writer instead of the log; printAll calls
     * this for each record.
     */
    public void print(PrintWriter out)
    {
        out.println("++++++ TFADbUtlSchedule Start +++++");
        out.println("Type            : " + getType());
        out.println("Category Id     : " + getCategoryId());
        out.println("Comand Id       : " + getCommandId());
        out.println("Time Category   : " + getTimeCategory());
        out.println("Last Run        : " + getLastRun());
        out.println("++++++ TFADbUtlSchedule End +++++");
    }

    /**
     * Linear scan of every stored schedule that compares all three key parts with equals. Returns
     * the first match, or null when none matches or the scan fails. Being static synchronized, it
     * runs one at a time with the class's other synchronized static methods. Exceptions from
     * beginning the transaction or opening the cursor come before the try and reach the caller.
     */
    public synchronized static TFADbUtlSchedule getSchedule(String type, String category, String catId) throws DatabaseException
    {
        TFADbUtlSchedule schDatabase = null;
        Transaction lTxn = null;
        
        Environment env = DbManager.getInstance().getEnvironment();
        lTxn = env.beginTransaction(null, null);
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<TFADbUtlSchedule> schCurs = DbManager.getInstance()
                        .getEntityStore()
                        .getPrimaryIndex(TFADbUtlScheduleKey.class,
                                         TFADbUtlSchedule.class)
                        .entities();
        try
        {
            for(TFADbUtlSchedule tfaSc : schCurs)
            {
                // equals is called on the stored parts, so a null argument simply never matches.
                if(tfaSc.getType().equals(type) &&
                   tfaSc.getCategoryId().equals(category) &&
                   tfaSc.getCommandId().equals(catId))
                {
                    schDatabase = tfaSc;
                    break;
                }
            }
            // Closing and nulling the cursor, then committing and nulling the transaction, tells
            // the finally block that both are done. If anything fails first, finally closes the
            // cursor and aborts the transaction instead.
            schCurs.close();
            schCurs = null;
            lTxn.commit();
            lTxn = null;
        }
        catch(Exception e)
        {
            Output.print("TFADbUtlSchedule : Exception in getSchedule : " + e.getMessage());
        }
        finally
        {
            if(schCurs != null)
            {
                schCurs.close();
            }
            if(lTxn != null)
            {
                lTxn.abort();
                lTxn = null;
            }
        }
        
        return schDatabase;
    }

    /**
     * Writes the first record matching all three key parts as category ID, "!", command ID, "!!",
     * time category; for parts c, k and t that gives c!k!!t. Otherwise it writes "No Data Found
     * !". A failure during the scan is only logged, so the writer may receive neither line.
     */
    public synchronized static void printSchedule(PrintWriter out, String type, String category, String catId)
                                                                                                               throws DatabaseException
    {
        
        Transaction lTxn = null;
        boolean found = false;
        Environment env = DbManager.getInstance().getEnvironment();
        lTxn = env.beginTransaction(null, null);
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<TFADbUtlSchedule> schCurs = DbManager.getInstance()
                        .getEntityStore()
                        .getPrimaryIndex(TFADbUtlScheduleKey.class,
                                         TFADbUtlSchedule.class)
                        .entities();
        try
        {
            for(TFADbUtlSchedule tfaSc : schCurs)
            {
                if(tfaSc.getType().equals(type) &&
                   tfaSc.getCategoryId().equals(category) &&
                   tfaSc.getCommandId().equals(catId))
                {
                    out.println(tfaSc.getCategoryId() + "!" +
                                tfaSc.getCommandId() + "!!" +
                                tfaSc.timeCategory);
                    found = true;
                    break;
                }
            }
            schCurs.close();
            schCurs = null;
            lTxn.commit();
            lTxn = null;
            // The not-found line is written only after the commit succeeds.
            if(!found)
            {
                out.println("No Data Found !");
            }
        }
        catch(Exception e)
        {
            Output.print("TFADbUtlSchedule : Exception in getSchedule : " + e.getMessage());
        }
        finally
        {
            if(schCurs != null)
            {
                schCurs.close();
            }
            if(lTxn != null)
            {
                lTxn.abort();
                lTxn = null;
            }
        }
    }
    
    /**
     * Writes every stored schedule through print(out), followed by the total count. The outer
     * catch handles database exceptions from starting the transaction or opening the cursor, which
     * the inner try does not cover. A failure inside the scan is logged, and the count line may
     * then be missing.
     */
    public synchronized static void printAll(PrintWriter out) throws DatabaseException
    {
        Transaction lTxn = null;
        long count = 0;
        try
        {
        Environment env = DbManager.getInstance().getEnvironment();
        lTxn = env.beginTransaction(null, null);
        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<TFADbUtlSchedule> schCurs = DbManager.getInstance()
                        .getEntityStore()
                        .getPrimaryIndex(TFADbUtlScheduleKey.class,
                                         TFADbUtlSchedule.class)
                        .entities();
        try
        {
            for(TFADbUtlSchedule tfaSc : schCurs)
            {
                tfaSc.print(out);
                count++;
            }
            // The count line is written before the commit, so it appears even if the commit then
            // fails.
            out.println("Total TFADbUtlSchedule found in database: " + count);
            schCurs.close();
            schCurs = null;
            lTxn.commit();
            lTxn = null;
        }
        catch(Exception e)
        {
            Output.print("TFADbUtlSchedule : Exception in printAll : " + e.getMessage());
        }
        finally
        {
            if(schCurs != null)
            {
                schCurs.close();
            }
            if(lTxn != null)
            {
                lTxn.abort();
                lTxn = null;
            }
        }
        }catch (DatabaseException e)
                {
                    Output.print(e.toString());
                }
    }

    /**
     * Deletes every stored schedule by its key while iterating a read-uncommitted cursor opened
     * under the method's transaction. Returns true once at least one record was deleted, and false
     * for an empty store or when setup fails. Errors are logged, never thrown.
     */
    public static boolean deleteAllTFADbUtlSchedule()
    {
         boolean RetVal          = false;
         Transaction lTxn         = null;
            try
            {
               lTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
               CursorConfig cc = new CursorConfig();
               cc.setReadUncommitted(true);
               
               PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = DbManager.getInstance().getEntityStore()
                       .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
               
               EntityCursor <TFADbUtlSchedule> fsyCurs = pIdx.entities(lTxn, cc);
               try
               {
                   for (TFADbUtlSchedule fsy : fsyCurs)
                   {
                    pIdx.delete(fsy.key);
                    RetVal = true;
                   }
                   // Cursors must always be closed.
                   fsyCurs.close();
                   fsyCurs = null;
                   lTxn.commit();
                   lTxn=null;
               }
               catch (Exception e)
               {
                   Output.print("Exception in deleteAllTFADbUtlSchedule: "+e.getMessage());
                   e.printStackTrace();
               }
               finally
               {
                   if(fsyCurs != null)
                   {
                       fsyCurs.close();
                   }
                   if (lTxn != null)
                   {
                       lTxn.abort();
                       lTxn=null;
                   }
               }
         }catch(Exception e)
         {
             // Catches failures from beginning the transaction, getting the index or opening the
             // cursor, all of which happen before the inner try.
             Output.print("Exception in deleteAllTFADbUtlSchedule: "+e.getMessage());
             e.printStackTrace();
         }
         return RetVal;
    }

    /**
     * Same pattern as deleteAllTFADbUtlSchedule, but deletes only records whose three key parts
     * equal the arguments. It keeps scanning after a match, so every matching record is removed,
     * and it returns true if any was.
     */
    public static boolean deleteTFADbUtlSchedule(String type, String categoryId, String commandId)
    {
         boolean RetVal          = false;
         Transaction lTxn         = null;
            try
            {
               lTxn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
               CursorConfig cc = new CursorConfig();
               cc.setReadUncommitted(true);

               PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx = DbManager.getInstance().getEntityStore()
                       .getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
               
               EntityCursor <TFADbUtlSchedule> fsyCurs = pIdx.entities(lTxn, cc);
               try
               {
                   for (TFADbUtlSchedule fsy : fsyCurs)
                   {
                      if (fsy.getType().equals(type) &&
                          fsy.getCategoryId().equals(categoryId) &&
                          fsy.getCommandId().equals(commandId))
                      {
                       pIdx.delete(fsy.key);
                       RetVal = true;
                      }
                   }
                   // Cursors must always be closed.
                   fsyCurs.close();
                   fsyCurs = null;
                   lTxn.commit();
                   lTxn=null;
               }
               catch (Exception e)
               {
                   Output.print("Exception in deleteTFADbUtlSchedule: "+e.getMessage());
                   e.printStackTrace();
               }
               finally
               {
                   if(fsyCurs != null)
                   {
                       fsyCurs.close();
                   }
                   if (lTxn != null)
                   {
                       lTxn.abort();
                       lTxn=null;
                   }
               }
         }catch(Exception e)
         {
             Output.print("Exception in deleteTFADbUtlSchedule: "+e.getMessage());
             e.printStackTrace();
         }
         return RetVal;
    }
}
