/*
 * Stores a cluster record whose only persisted field is its name, the primary key. Cluster-wide
 * metadata sits in a static map set and read through static accessors, outside the stored record.
 * store() writes the instance through the ClusterDA primary index inside a transaction and logs,
 * rather than throws, any database failure.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ClusterDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The cluster entity.
 */
@Entity
public class Cluster
{
    @PrimaryKey
    private String clustername;
    
    /**
     * Static, so it is shared by every Cluster object; the entity store persists only non-static
     * fields, so this map is not saved with the record.
     */
    private static Map<String, Object> clusterMetadata;

    /**
     * Creates a cluster instance.
     * 
     * @param clustername the cluster name
     */

    public Cluster(String clustername)
    {
        this.clustername = clustername;
    }

    /**
     * Needed for bdb
     */
    public Cluster()
    {
    }

    /**
     * Get the cluster name.
     * 
     * @return the cluster name
     */
    public String getClustername()
    {
        return clustername;
    }

    public static void setClusterMetadata(Map<String, Object> clusterMetadata)
    {
        Cluster.clusterMetadata = clusterMetadata;
    }

    public static Map<String, Object> getClusterMetadata()
    {
        return clusterMetadata;
    }

    /**
     * The lock is per instance, so two different Cluster objects can run store() at the same time.
     */
    public synchronized void store()
    {
        Transaction txn = null;
        try
        {
            txn = DbManager.getInstance().getEnvironment()
                   .beginTransaction(null, null);
            ClusterDA da = new ClusterDA();
            try
            {
                da.pIdx.put(this);
                txn.commit();
            }
            catch(LockConflictException e)
            {
                TFACLogger.logger.error("################# " +e.getMessage() + " : caught Lock conflict");
                try
                {
                    if (txn != null)
                        txn.abort();
                }
                catch (DatabaseException dbe)
                {
                    TFACLogger.logger.error("Cluster : txn abort failed");
                }
            }
        }
        catch (DatabaseException e)
        {
            // Disk exhaustion is told apart from other database failures only by searching the
            // exception's text for the exception name.
            if (e.toString().contains("DiskLimitException")) 
            {
                TFACLogger.logger.error("Cluster : Initial Transaction Try failed. DiskLimitException - Full disk.");
            }
            else 
            {
                TFACLogger.logger.error("Cluster : Initial Transaction Try failed " + e.getMessage());
            }
        }
    }
}
