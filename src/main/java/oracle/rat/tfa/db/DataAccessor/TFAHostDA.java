/*
 * Opens a string-keyed primary index over host entities in the shared entity store, held in the
 * public pIdx field.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

public class TFAHostDA {
	public PrimaryIndex<String, TFAHost> pIdx;

	public TFAHostDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
						.getPrimaryIndex(String.class, TFAHost.class);
	}
}
