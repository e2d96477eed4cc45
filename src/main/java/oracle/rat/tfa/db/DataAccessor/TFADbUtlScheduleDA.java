/*
 * Opens a primary index over schedule entities in the shared entity store, keyed by the composite
 * TFADbUtlScheduleKey class rather than a string.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;

public class TFADbUtlScheduleDA {
	public PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pIdx;

	public TFADbUtlScheduleDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
	}
}
