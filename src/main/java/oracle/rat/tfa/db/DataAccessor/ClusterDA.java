/*
 * Opens the primary index of Cluster records, keyed by String, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Cluster;
import oracle.rat.tfa.singletons.DbManager;

public class ClusterDA {
	public PrimaryIndex<String, Cluster> pIdx;

	public ClusterDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, Cluster.class);
	}
}
