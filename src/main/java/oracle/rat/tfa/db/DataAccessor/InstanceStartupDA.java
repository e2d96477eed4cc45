/*
 * Opens the primary index of InstanceStartup records from the DbManager singleton's entity store.
 * The index is keyed by InstanceStartupKey, and callers use it through the public pIdx field.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.InstanceStartupKey;
import oracle.rat.tfa.singletons.DbManager;

public class InstanceStartupDA {
	public PrimaryIndex<InstanceStartupKey, InstanceStartup> pIdx;

	public InstanceStartupDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(InstanceStartupKey.class, InstanceStartup.class);
	}
}
