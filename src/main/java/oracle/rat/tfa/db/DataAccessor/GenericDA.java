/*
 * Opens the primary index of Generic event records from the DbManager entity store. The index is
 * keyed by the four-part GenericKey, and callers use it through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.entitykey.GenericKey;
import oracle.rat.tfa.singletons.DbManager;

public class GenericDA {
	public PrimaryIndex<GenericKey, Generic> pIdx;

	public GenericDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(GenericKey.class, Generic.class);
	}
}
