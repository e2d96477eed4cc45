/*
 * Opens a string-keyed primary index over directory entities and a secondary index on their
 * components field, both from the shared entity store.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;

public class TFADirectoryDA {
	public PrimaryIndex<String, TFADirectory> pIdx;
	public SecondaryIndex<String, String, TFADirectory> sIdx;

	public TFADirectoryDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFADirectory.class);
		// Depends on pIdx being set on the previous line, since the secondary index is derived
		// from it.
		sIdx = DbManager.getInstance().getEntityStore()
				.getSecondaryIndex(pIdx, String.class, "components");
	}
}
