/*
 * Stores one record per receiver node, keyed by receivername, with a group, credentials, home
 * directory, load, port, hostkey, type and disk quota, through DbManager. Fields are read and
 * written by name: getAttr and setAttr handle the String fields, and getAttrI and setAttrI handle
 * the int fields. The static readers use these accessors to filter and format. Each static reader
 * opens a transaction, walks all receivers with a read-uncommitted cursor, then closes the cursor
 * and commits. If the walk fails, it logs the error, closes the cursor and aborts, and the caller
 * gets only what was gathered so far. store() writes one instance with TFAReceiverDA's pIdx.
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

import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * <p>The entity class for the TFAReceiver and the corresponding methods to 
 * store and load the TFAReceiver</p>
 */

@Entity(version=6)
public class TFAReceiver
{
    //Name of the TFA instance
    @PrimaryKey
    private String receivername;
    
    //The group and the username for this location
    private String group;
    private String username;
    
    //The password for this location
    private String pass;
    
    //The TFAHome Directory for this location
    private String tfahome;
    
    //Password value meaning no password; such a password is not stored
    private String nullPass = "NONE";
    private String sysinfo;
    /**
     * These defaults hold for every constructor that does not set the field: load is 0, port is -1
     * and hostkey is null.
     */
    private int load=0;
    private int port=-1;
    private String hostkey=null;
    //TFA installation type
    private String type="node";   
    //disk quota
    private int diskQuota=0;
    
    /**
     * The entity store needs this no-argument constructor to create instances before it fills the
     * fields from a stored record.
     */
    public TFAReceiver()
    {
    }

    /**
     * Another Constructor to create objects for storing remote Node info
     * @param recname
     * @param user
     * @param pass
     * @param tfahome
     */
    public TFAReceiver (String recname, String user, String pass, String tfahome)
    {
        // group stays null, so this receiver is skipped by getGroups and by printAll when
        // groupedOnly is set.
        this.receivername = recname;
        this.username = user;
        this.tfahome = tfahome;
        // As in TFAHost, any case of "NONE" leaves pass null. pass must not be null, because
        // equalsIgnoreCase is called on it.
        if (!pass.equalsIgnoreCase(nullPass))
        {
            this.pass = pass;
        }
    }

    /**
     * This constructor is used to store Load and Port info of a node
     * @param nodeName
     * @param ig
     * @param load
     * @param port
     * @param hostKey
     */
    public TFAReceiver(String nodeName, String ig, int load, int port, String hostKey)
    {
        // username, pass and tfahome stay null, and type stays "node".
        this.receivername = nodeName;
        this.group = ig;
        this.load = load;
        this.port = port;
        this.hostkey = hostKey;
    }

    /**
     * Same as the five-argument constructor, but it also sets type, which getClients and
     * getClientObjects filter on.
     */
    public TFAReceiver(String nodeName, String ig, int load, int port, String hostKey, String type)
    {
        this.receivername = nodeName;
        this.group = ig;
        this.load = load;
        this.port = port;
        this.hostkey = hostKey;
        this.type = type;
    }

    /**
     * Delegates with load set to 0.
     */
    public TFAReceiver(String nodeName, String ig, int port, String hostKey)
    {
        this(nodeName, ig, 0, port, hostKey);
    }

    /**
     * Delegates with load 0 and port -1, the unset default.
     */
    public TFAReceiver(String nodeName, String ig, String hostKey)
    {
        this(nodeName, ig, 0, -1, hostKey);
    }
    
    /**
     * This constructor creates a Receiver Object without a group
     * @param nodeName
     * @param port
     * @param hostKey
     */
    public TFAReceiver(String nodeName, int port, String hostKey)
    {
        // Delegates with a null group, so getGroups skips this receiver.
        this(nodeName, null, 0, port, hostKey);
    }
    
    
    /**
     * Set the value of an attribute
     * @param name
     * @param value
     */
    public void setAttrI(String name, int value)
    {
        // Names are matched exactly and case-sensitively; any other name is ignored without error.
        if(name.equals("load"))
        {
            load=value;
        }
        else if(name.equals("port"))
        {
            port=value;
        }
        else if(name.equals("diskQuota"))
        {
            diskQuota=value;
        }
    }
    
    /**
     * Get the value of an attribute
     * @param name
     * @return
     */
    public int getAttrI(String name)
    {
        // An unknown name returns -1, which is also the default port value.
        int retVal=-1;
        if(name.equals("load"))
        {
            retVal=load;
        }
        else if(name.equals("port"))
        {
            retVal=port;
        }
        else if(name.equals("diskQuota"))
        {
            retVal=diskQuota;
        }
        
        return retVal;
    }
    
    /**
     * Set the value of an attribute
     * @param name
     * @param value
     */
    public void setAttr(String name, String value)
    {
        // receivername is the primary key, so changing it changes the key that a later store()
        // writes under.
        if(name.equals("receivername"))
        {
            receivername=value;
        }
        else if(name.equals("group"))
        {
            group=value;
        }
        else if(name.equals("hostkey"))
        {
            hostkey=value;
        }
        else if(name.equals("tfahome"))
        {
            tfahome=value;
        }
        else if(name.equals("username"))
        {
            username=value;
        }
        else if(name.equals("pass"))
        {
            // pass is set exactly as given, without the "NONE" check the constructor applies.
            pass=value;
        }
        else if(name.equals("type"))
        {
            type=value;
        }
    }
    
    /**
     * Get the value of an attribute
     * @param name
     * @return
     */
    public String getAttr(String name)
    {
        // Returns null both for an unknown name and for a field that is unset.
        String retVal=null;
        if(name.equals("receivername"))
        {
            retVal=this.receivername;
        }
        else if(name.equals("group"))
        {
            retVal=this.group;
        }
        else if(name.equals("hostkey"))
        {
            retVal=this.hostkey;
        }
        else if(name.equals("tfahome"))
        {
            retVal=this.tfahome;
        }
        else if(name.equals("username"))
        {
            retVal=this.username;
        }
        else if(name.equals("pass"))
        {
            retVal=this.pass;
        }
        else if(name.equals("type"))
        {
            retVal=this.type;
        }
        
        return retVal;
    }
    
    public void setSysinfo(String sinfo)
    {
    	this.sysinfo = sinfo;
    }
    
    
    
    /**
     * Prints all receivers present in the database
     * @param out PrintWriter
     * @param groupedOnly for "receiver", print only receivers that have a group
     * @throws DatabaseException
     */
    public static synchronized void printAll(PrintWriter out, String cmd, boolean groupedOnly)
    throws DatabaseException
    {
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            // Read-uncommitted lets the walk see records that other transactions have written but
            // not yet committed, without waiting on their locks.
            cc.setReadUncommitted(true);
            EntityCursor<TFAReceiver> trc = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                // When cmd is "receiver", each line reads "Collector Name : <name>", and
                // groupedOnly skips receivers whose group is null. For any other cmd, every
                // receiver is printed as "Receiver Name : <name>" and groupedOnly has no effect.
                if(cmd.equals("receiver"))
                {
                    for(TFAReceiver tr : trc)
                    {
                        String group = tr.getAttr("group");
                        if(!groupedOnly || (group!=null))
                        {
                            out.println("Collector Name : " + tr.getAttr("receivername"));
                        }
                    }
                }
                else
                {
                    for(TFAReceiver tr : trc)
                    {
                        out.println("Receiver Name : " + tr.getAttr("receivername"));
                    }
                }
                // The cursor is closed before the commit, and setting both variables to null keeps
                // the finally block from closing or aborting a second time.
                trc.close();
                trc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in printAll: " + de.getMessage());
            }
            finally
            {
                if (trc != null)
                {
                    trc.close();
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
     * Prints all receivers present in the database to MHandler
     * @param out PrintWriter
     * @throws DatabaseException
     */
    public static synchronized void printRObjects(PrintWriter out, String cmd, String full)
    throws DatabaseException
    {
        String rname = null;
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAReceiver> trc = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                for(TFAReceiver tr : trc)
                {
                    // Take receiver n1 in group g1 with load 2, port 5000, hostkey k and type
                    // node. "full" prints "Receiver Object :
                    // n1~group=g1~load=2~port=5000~hostkey=k~type=node". "showtype" leaves out the
                    // hostkey part, and any other value leaves out both hostkey and type. A null
                    // group or hostkey prints as "null", and full must not be null.
                    if(full.equals("full"))
                    {
                        rname = "Receiver Object : " + tr.getAttr("receivername") + "~group=" + tr.getAttr("group") +
                                "~load="+ tr.getAttrI("load") + "~port="+tr.getAttrI("port")+ "~hostkey="+
                                tr.getAttr("hostkey") + "~type="+tr.getAttr("type");
                    }
                    else if(full.equals("showtype"))
                    {
                        rname = "Receiver Object : " + tr.getAttr("receivername") + "~group=" + tr.getAttr("group") +
                               "~load="+ tr.getAttrI("load") + "~port="+tr.getAttrI("port")+ "~type="+tr.getAttr("type");
                   }
                    else
                    {
                        rname = "Receiver Object : " + tr.getAttr("receivername") + "~group=" + tr.getAttr("group") +
                               "~load="+ tr.getAttrI("load") + "~port="+tr.getAttrI("port");
                    }
                    
                    out.println(rname);
                }
                trc.close();
                trc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in printRObjects: " + de.getMessage());
            }
            finally
            {
                if (trc != null)
                {
                    trc.close();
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
     * Returns the names of the stored receivers, only those of the given type if type is not null
     * @return List
     * @throws DatabaseException
     */
    public static synchronized List <String> getClients (String type)
    throws DatabaseException
    {
        List <String> list = new ArrayList <String> ();
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAReceiver> trc = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                
                for (TFAReceiver tfr : trc)
                {
                    // The stored type is trimmed but the argument is not, so a stored " node "
                    // matches "node" but the argument " node" matches nothing. When type is null,
                    // every receiver is listed. Names are trimmed before they are added.
                    String t = tfr.getAttr("type").trim();
                    if ((null == type)||((null != type)&&(t != null) && t.equals(type)))
                            list.add(tfr.getAttr("receivername").trim());
                }

                trc.close();
                trc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in getClients: " + de.getMessage());
            }
            finally
            {
                if (trc != null)
                {
                    trc.close();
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
        return list;
    }
    
    /**
     * Counts all receivers regardless of type. This method is not synchronized itself, but
     * getClients takes the class lock. A failed read gives a smaller count, possibly 0.
     */
    public static int getClientsCount ()
    {
        return getClients(null).size();
    }

    /**
     * Returns the stored receivers, only those of the given type if type is not null
     * @return List
     * @throws DatabaseException
     */
    public static synchronized List <TFAReceiver> getClientObjects (String type)
    throws DatabaseException
    {
        List <TFAReceiver> list = new ArrayList <TFAReceiver> ();
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAReceiver> trc = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                
                for (TFAReceiver tfr : trc)
                {
                    // The filter is the same as in getClients, but the entity objects themselves
                    // are added instead of their trimmed names.
                    String t = tfr.getAttr("type").trim();
                    if ((null == type)||((null != type)&&(t != null) && t.equals(type)))
                            list.add(tfr);
                }

                trc.close();
                trc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in getClients: " + de.getMessage());
            }
            finally
            {
                if (trc != null)
                {
                    trc.close();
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
        return list;
    }

    /**
     * Returns a list of all stored receiver groups
     * @return List
     * @throws DatabaseException
     */
    public static synchronized List <String> getGroups ()
    throws DatabaseException
    {
        List <String> list = new ArrayList <String> ();
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<TFAReceiver> trc = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                
                for (TFAReceiver tfr : trc)
                {
                    // Groups are trimmed and each is kept once, in first-seen order. For groups
                    // "g1", " g1 ", null and "g2", the result is [g1, g2].
                    String group = tfr.getAttr("group");
                    if(group!=null)
                    {
                        if(list.contains(group.trim())==false)
                        {
                            list.add(group.trim());
                        }
                    }
                }

                trc.close();
                trc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in getGroups: " + de.getMessage());
            }
            finally
            {
                if (trc != null)
                {
                    trc.close();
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
        return list;
    }
    
    /**
     * Returns the receiver Object corresponding to the host name
     * @param hname
     * @return
     * @throws DatabaseException
     */
    public static synchronized TFAReceiver getReceiverEntityByHost (String hname)
    throws DatabaseException
    {
        TFAReceiver trec = null;
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor <TFAReceiver> trcr = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(txn, cc);
            try
            {
                for(TFAReceiver treceiver : trcr)
                {
                    // The stored name is trimmed but hname is not, and the match is
                    // case-sensitive. The first match ends the walk, and the cursor is then closed
                    // and the transaction committed as usual.
                    String n = treceiver.getAttr("receivername").trim();
                    if(n.equals(hname))
                    {
                        trec = treceiver;
                        break;
                    }
                }
                trcr.close();
                trcr = null;
                txn.commit();
                txn = null;
            }
            catch (Exception de)
            {
                Output.print("TFAReceiver : Exception in getReceiverEntityByHost: " + de.getMessage());
            }
            finally
            {
                if (trcr != null)
                {
                    trcr.close();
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
        // null when no name matches or when the read fails before a match.
        return trec;
    }
    
    /**
     * Writes this receiver with a new TFAReceiverDA's pIdx. A lock conflict is logged and the
     * transaction aborted without a retry. Other database errors are only logged, so the caller
     * cannot tell whether the write happened. The lock is on this instance only, so stores of
     * different receivers are not serialized here.
     */
    public synchronized void store()
    {
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            TFAReceiverDA dao = new TFAReceiverDA();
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
                    Output.print("TFAReceiver : txn abort failed");
                }
            }
        }
        catch(DatabaseException de)
        {
            Output.print("TFAReceiver : Initial Transaction Try failed");
        }
    }
}
