/*
 * Opens the primary index of ScanFileEntity records, keyed by String, from the DbManager
 * singleton's entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class ScanFileEntityDA {
	public PrimaryIndex<String, ScanFileEntity> pIdx;

	public ScanFileEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, ScanFileEntity.class);
	}
}
