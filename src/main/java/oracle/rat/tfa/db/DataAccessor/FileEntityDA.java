/*
 * Opens the primary index of FileEntity records, keyed by String, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

public class FileEntityDA {
	public PrimaryIndex<String, FileEntity> pIdx;

	public FileEntityDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, FileEntity.class);
	}
}
