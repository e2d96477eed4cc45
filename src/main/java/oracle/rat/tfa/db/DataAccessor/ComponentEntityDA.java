/*
 * Opens the primary index of ComponentEntity records, keyed by Long, from the DbManager
 * singleton's entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.DbManager;

public class ComponentEntityDA {
	public PrimaryIndex<Long, ComponentEntity> pIdx;

	public ComponentEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(Long.class, ComponentEntity.class);
	}
}
