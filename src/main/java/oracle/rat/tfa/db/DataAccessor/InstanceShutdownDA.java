/*
 * Opens the primary index of InstanceShutdown records from the DbManager singleton's entity store.
 * The index is keyed by InstanceShutdownKey, and callers use it through the public pIdx field.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.singletons.DbManager;

public class InstanceShutdownDA {
	public PrimaryIndex<InstanceShutdownKey, InstanceShutdown> pIdx;

	public InstanceShutdownDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
	}
}
