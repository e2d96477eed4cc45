/*
 * Opens the primary index of InventoryRun records, keyed by String, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;

public class InventoryRunDA {
	public PrimaryIndex<String, InventoryRun> pIdx;

	public InventoryRunDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, InventoryRun.class);
	}
}
