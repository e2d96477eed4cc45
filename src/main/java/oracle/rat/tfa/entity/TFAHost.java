/*
 * Stores host records, each keyed by hostname with a username, optional password and home
 * directory, through DbManager, and reads them back. The static readers each open a transaction,
 * walk every stored TFAHost with a read-uncommitted cursor, then close the cursor and commit. If
 * the walk fails, they log the error, close the cursor and abort, and the caller gets only what
 * was gathered before the failure. store() writes one instance with TFAHostDA's pIdx. The static
 * readers share the class lock, while store() locks only its own instance.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The entity class for the TFAHost and the corresponding methods to 
 * store and load the TFAHosts
 */

@Entity(version=1)
public class TFAHost 
{
    //The hostname corresponding to the tfa home directory
    @PrimaryKey
    private String hostname;
    private String username;
    private String pass;
    //The TFA Home directory
    private String tfaHomeDir;
    //Password value meaning no password; such a password is not stored
    private String nullPass = "NONE";
    
    /**
     * hostname is the primary key, so it identifies the record that store() writes.
     */
    public TFAHost (String hostname, String username, String password, String tfahome)
    {
        this.hostname = hostname;
        this.username = username;
        this.tfaHomeDir = tfahome;
        // The check ignores case, so "NONE", "none" or "None" all leave pass null and getPassword
        // returns null. password must not be null, because equalsIgnoreCase is called on it.
        if (!password.equalsIgnoreCase(nullPass))
        {
            this.pass = password;
        }
    }
    
    /**
     * The entity store needs this no-argument constructor to create instances before it fills the
     * fields from a stored record.
     */
    public TFAHost ()
    {
    }
    
    /**
     * Returns the hostname
     * @return String hostname
     */
    public String getHostname()
    {
        return hostname;
    }
    
    /**
     * Returns the username
     * @return String username
     */
    public String getUsername()
    {
        return username;
    }
    
    /**
     * Returns the password
     * @return String password
     */
    public String getPassword()
    {
        return pass;
    }
    
    /**
     * Returns the home directory for the TFA installation on this host
     * @return String tfaHomeDir
     */
    public String getTfaHomeDir()
    {
        return tfaHomeDir;
    }
    
    /**
     * Returns the copy of TFAHost
     * @return TFAHostCopy copy
     */
    public TFAHostCopy getCopy()
    {
        // The copy carries a null password when this host was built with the no-password value.
        return new TFAHostCopy(getHostname() , getUsername() , getPassword() , getTfaHomeDir());
    }
    
    /**
     * Prints all hosts present in the database
     * @param out PrintWriter
     * @throws DatabaseException
     */
    public static synchronized void printAll(PrintWriter out)
    throws DatabaseException
    {
        Transaction txn = null;
        try
        {
            // Both arguments are null, so there is no parent transaction and the default
            // transaction settings apply.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            // Read-uncommitted lets the walk see records that other transactions have written but
            // not yet committed, without waiting on their locks.
            cc.setReadUncommitted(true);
            EntityCursor<TFAHost> hc = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn, cc);
            try
            {
                for(TFAHost thost : hc)
                {
                    out.println("Host Name : " + thost.getHostname());
                }
                // The cursor is closed before the commit. Setting both variables to null tells the
                // finally block there is nothing left to close or abort.
                hc.close();
                hc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAHost: Exception in printAll: " + de.getMessage());
                de.printStackTrace();
            }
            finally
            {
                // The cursor and transaction are still non-null here only when the walk or the
                // commit failed. The cursor is closed first, then the transaction is aborted.
                if (hc != null)
                {
                    hc.close();
                }
                if(txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }
    }
    
    /**
     * Prints all hosts present in the database, one command line per host
     * with the group, node and hostkey appended
     * @param out PrintWriter
     * @throws DatabaseException
     */
    public static synchronized void printAllToMHandler(PrintWriter out , String cmd , String hostkey)
    throws DatabaseException
    {
        Transaction txn = null;
        String group = null;
        EntityCursor<TFAHost> hc = null;
        // rname is the text before the first colon of cmd. If cmd has no colon, substring throws
        // before any transaction starts, and this method does not catch that exception.
        String rname = cmd.substring(0 , cmd.indexOf(":"));
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            hc = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn, cc);
            try
            {
                for(TFAHost thost : hc)
                {
                    String cmd1 = cmd;
                    String node = thost.getHostname();
                    // group is set to the first hostname the cursor returns and is reused for
                    // every later line.
                    if (null == group)
                    {
                        group = node;
                    }
                    // For cmd "h1:run", hostkey "k" and stored hosts h1 and h2, the lines are
                    // "h1:run~group=h1~node=h1~hostkey=k" and "h1:run~group=h1~node=h2~hostkey=k".
                    cmd1 = cmd1 + "~group=" + group + "~node=" + node;
                    // Both branches append the same hostkey suffix, so every line ends with it
                    // whether or not the node equals rname.
                    if (rname.equalsIgnoreCase(node))
                    {
                        cmd1 = cmd1 + "~hostkey=" + hostkey;
                    }
                    else
                    {
                        cmd1 = cmd1 + "~hostkey="+hostkey;
                    }
                    out.println(cmd1);
                }
                hc.close();
                hc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAHost: Exception in printAllToMHandler: " + de.getMessage());
                de.printStackTrace();
            }
            finally
            {
                if (hc != null)
                {
                    hc.close();
                }
                if(txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }
    }
    
    /**
     * Returns the List of hosts in TFA
     * @return List
     * @throws DatabaseException
     */
    public static synchronized List <String> getHostsInTFA()
    throws DatabaseException
    {
        List <String> m = new ArrayList <String> ();
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAHost> hc = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn, cc);
            try
            {
                for(TFAHost thost : hc)
                {
                    // Names are trimmed before they are added, so " host1 " is returned as
                    // "host1".
                    m.add(thost.getHostname().trim());
                }
                hc.close();
                hc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAHost: Exception in getHostsInTFA: " + de.getMessage());
                de.printStackTrace();
            }
            finally
            {
                if (hc != null)
                {
                    hc.close();
                }
                if(txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
            Output.print(dbe.toString());
        }
        // After a failure the list holds only the names read before it, which may be none.
        return m;
    }
    
    /**
     * Writes this host with a new TFAHostDA's pIdx. A lock conflict is logged and the transaction
     * aborted, with no retry and no signal to the caller. Any other DatabaseException, including
     * one from beginTransaction, is only logged.
     */
    public synchronized void store()
    {
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            TFAHostDA dao = new TFAHostDA();
            try
            {
                dao.pIdx.put(this);
                txn.commit();
            }
            catch(LockConflictException e)
            {
                Output.print("################# "+ e.getMessage()+" : caught Lock conflict");
                try
                {
                    if(txn != null)
                    {
                        txn.abort();
                    }
                }
                catch(DatabaseException x)
                {
                    Output.print("TFAHost : txn abort failed");
                }
            }
        }
        catch(DatabaseException de)
        {
            Output.print("TFAHost : Initial Transaction Try failed");
        }
    }
}
