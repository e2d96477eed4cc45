/*
 * Holds the master receiver's node and port under a string id, and stores and reads them through
 * DbManager. store() writes one record with TFAMetaDataDA's pIdx. getTFAMetaData() reads back the
 * first record the cursor returns and gives it as a "node:port" string.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Iterator;

import oracle.rat.tfa.db.DataAccessor.TFAMetaDataDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * The entity class for the TFA MetaData and the corresponding methods to 
 * store and load the TFAMetaData
 */

@Entity(version=1)
public class TFAMetaData {
	
	@PrimaryKey
    private String id;
	
	/**
	 * The no-argument constructor leaves these as null and 0.
	 */
	private String masterReceiverNode;
	private int masterReceiverPort;
	
	//constructor
	public TFAMetaData (String id , String rmasterNode , int rmasterPort) {
		this.id = id;
		this.masterReceiverNode = rmasterNode;
		this.masterReceiverPort = rmasterPort;
	}
	
	//empty constructor
	public TFAMetaData() {
	
	}
	
	public String getMasterReceiverNode () {
		return masterReceiverNode;
	}
	
	public int getMasterReceiverPort () {
		return masterReceiverPort;
	}
	
	/**
	 * The setters change only this object; the stored record changes only when store() is called
	 * afterwards.
	 */
	public void setMasterReceiverNode (String node) {
		this.masterReceiverNode = node;
	}
	
	public void setMasterReceiverPort (int port) {
		this.masterReceiverPort = port;
	}
	
	/**
	 * For node "n1" and port 9090 this gives "n1:9090"; with neither field set it gives "null:0".
	 */
	public String getRMasterInfo () {
		String info = masterReceiverNode + ":" + Integer.toString(masterReceiverPort);
		return info;
	}
	
	/**
	 * Writes this record with a new TFAMetaDataDA's pIdx. A lock conflict is logged and the
	 * transaction aborted without a retry; other database errors are only logged, so the caller
	 * cannot tell whether the write happened.
	 */
	public synchronized void store() {
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            TFAMetaDataDA dao = new TFAMetaDataDA();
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
                    Output.print("TFAMetaData : txn abort failed");
                }
            }
        }
        catch(DatabaseException de)
        {
            Output.print("TFAMetaData : Initial Transaction Try failed");
        }
    }
	
	public static synchronized String getTFAMetaData ()
            throws DatabaseException
        {
	    // "NONE" is returned when no record exists or when the read fails before the first record
	    // is reached.
	    String info = "NONE";
            Transaction txn = null;
            try
            {
                txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
                CursorConfig cc = new CursorConfig();
                cc.setReadUncommitted(true);
                EntityCursor<TFAMetaData> crsr = DbManager.getInstance().getAllEntities(TFAMetaData.class).entities(txn, cc);
                try
                {
                	// Only the first record the cursor returns is used, and any others are
                	// ignored.
                	Iterator <TFAMetaData> iter = crsr.iterator();
                	if (iter.hasNext()) {
                		TFAMetaData entry = iter.next();
                		info = entry.getRMasterInfo(); 
                	}
                    
                    crsr.close();
                    crsr = null;
                    // The cursor is closed before the commit, and setting both variables to null
                    // keeps the finally block from closing or aborting a second time.
                    txn.commit();
                    txn = null;
                }
                catch (Exception de)
                {
                    Output.print("TFAMetaData : Exception in getTFAMetaData: " + de.getMessage());
                }
                finally
                {
                    if (crsr != null)
                    {
                        crsr.close();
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
            return info;
        }
	
}
