/*
 * Opens a string-keyed primary index over TFAIps entities from the shared entity store for callers
 * to query through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;

public class TFAIpsDA {
	public PrimaryIndex<String, TFAIps> pIdx;

	public TFAIpsDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFAIps.class);
	}
}
