/*
 * Opens a string-keyed primary index over receiver entities; each constructor call fetches the
 * index from the DbManager singleton's entity store.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;

public class TFAReceiverDA {
	public PrimaryIndex<String, TFAReceiver> pIdx;

	public TFAReceiverDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFAReceiver.class);
	}
}
