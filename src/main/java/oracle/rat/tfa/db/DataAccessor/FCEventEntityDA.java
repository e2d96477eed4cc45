/*
 * Opens a string-keyed primary index over FC event entities plus a secondary index on their
 * component field, both from the shared entity store.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.FCEventEntity;
import oracle.rat.tfa.singletons.DbManager;

public class FCEventEntityDA {
	public PrimaryIndex<String, FCEventEntity> pIdx;
	public SecondaryIndex<String, String, FCEventEntity> sIdx;

	public FCEventEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, FCEventEntity.class);
		// The secondary index is built over pIdx, so pIdx must be assigned first.
		sIdx = DbManager.getInstance().getEntityStore()
				.getSecondaryIndex(pIdx, String.class, "component");
	}
}
