/*
 * Opens a string-keyed primary index over collection upload info records in the shared entity
 * store, exposed as a public field for callers.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.singletons.DbManager;

public class TFACollectionUploadInfoDA {
	public PrimaryIndex<String, TFACollectionUploadInfo> pIdx;

	public TFACollectionUploadInfoDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFACollectionUploadInfo.class);
	}
}
