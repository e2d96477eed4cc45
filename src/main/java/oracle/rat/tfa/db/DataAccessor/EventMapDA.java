/*
 * Opens the primary index of EventMapEntity records from the DbManager entity store. The index is
 * keyed by EventMapKey, whose four fields together identify one matched line.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;

public class EventMapDA {
	public PrimaryIndex<EventMapKey, EventMapEntity> pIdx;

	public EventMapDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
	}
}
