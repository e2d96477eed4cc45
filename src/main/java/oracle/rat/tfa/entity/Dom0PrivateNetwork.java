/*
 * Keeps a set of private IP addresses as entities keyed by the address itself. addIP and removeIP
 * trim the input, then put or delete by that key and report the result as a string. printAll
 * writes every stored address to a writer inside a read transaction.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;

import oracle.rat.tfa.db.DataAccessor.Dom0PrivateNetworkDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;

/**
 * Store a list of dom0 private network IP addresses.
 *
 *
 */
@Entity
public class Dom0PrivateNetwork {
    
    /**
     * Because the address is the primary key, the same address stored twice stays a single record.
     */
    @PrimaryKey    private String privateIP;

    public Dom0PrivateNetwork(String privateIP) {
        this.privateIP = privateIP;
    }
    
    public Dom0PrivateNetwork() {
    }
    
    public String getPrivateIP() {
        return this.privateIP;
    }
    
    public void store() {
        Dom0PrivateNetworkDA dda = new Dom0PrivateNetworkDA();
        dda.pIdx.put(this);
    }
    
    /**
     * Any exception from store() propagates to the caller, so "SUCCESS" is returned only after the
     * put completes. The address printed first is the input before trimming.
     */
    public static String addIP(String IP) {
    	Output.print("IPAddress to add : "+IP);
        // Strip whitespaces in the IP address
        String tmp = "FAILED TO ADD IP";
        IP = IP.trim();                       
        Dom0PrivateNetwork d1 = new Dom0PrivateNetwork(IP);
        d1.store();
        tmp = "SUCCESS";
    	return tmp;
    }
    
    public static String removeIP(String IP){
        Output.print("IPAddress to remove : "+IP);
        String tmp = "FAILED TO REMOVE IP";
        IP = IP.trim();
        try {
            Dom0PrivateNetworkDA dda = new Dom0PrivateNetworkDA();
            // delete returns false when no record has this key, which leaves the failure string in
            // place. Exceptions are printed and also return the failure string.
            if (dda.pIdx.delete(IP)){
            	tmp = "SUCCESS";
                Output.print("IPAddress: "+IP+" deleted");
            } else {
                Output.print("IPAddress: "+IP+" *NOT* deleted");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }
    
    public static synchronized void printAll(PrintWriter writer) throws DatabaseException {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig cur_config = new CursorConfig();
            // Read-uncommitted lets the scan see records that other transactions have not yet
            // committed, and the scan does not wait on their locks.
            cur_config.setReadUncommitted(true);
            EntityCursor<Dom0PrivateNetwork> cursor = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities(txn,  cur_config);
            try {
                for (Dom0PrivateNetwork d : cursor) {
                	writer.println("IPAddress : "+d.getPrivateIP());
                }
                // On success, the cursor is closed before the commit and both are set to null so
                // the finally block skips them. After any exception, the finally block closes the
                // cursor and aborts the transaction instead.
                cursor.close();
                cursor = null;
                txn.commit();
                txn = null;
            } catch (Exception e) {
            	Output.print("Dom0PrivateNetwork : Exception in printAll: "+e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (DatabaseException de) {
        	Output.print(de.toString());
        } 
    }

}
