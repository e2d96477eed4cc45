/*
 * Opens a string-keyed primary index over the TFACollectionUploadInfoNew entity class in the
 * shared entity store; callers read and write through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.singletons.DbManager;

public class TFACollectionUploadInfoNewDA {
	public PrimaryIndex<String, TFACollectionUploadInfoNew> pIdx;

	public TFACollectionUploadInfoNewDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFACollectionUploadInfoNew.class);
	}
}
