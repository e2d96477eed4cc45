/*
 * Opens a string-keyed primary index over metadata entities in the shared entity store, which
 * DbManager's singleton supplies.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAMetaData;
import oracle.rat.tfa.singletons.DbManager;

public class TFAMetaDataDA {
	public PrimaryIndex<String, TFAMetaData> pIdx;

	public TFAMetaDataDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFAMetaData.class);
	}
}
