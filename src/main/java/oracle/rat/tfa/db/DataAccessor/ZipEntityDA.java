/*
 * Opens the primary index of ZipEntity records, keyed by String, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;

public class ZipEntityDA {
	public PrimaryIndex<String, ZipEntity> pIdx;

	public ZipEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, ZipEntity.class);
	}
}
