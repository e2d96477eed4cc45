/*
 * Opens a string-keyed primary index over blackout entities in the shared entity store.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.singletons.DbManager;

public class BlackoutEntityDA {
	public PrimaryIndex<String, BlackoutEntity> pIdx;

	/**
	 * Store errors while opening the index propagate as DatabaseException to the caller.
	 */
	public BlackoutEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, BlackoutEntity.class);
	}
}
