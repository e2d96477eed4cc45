/*
 * Opens the primary index of TFACookie records, keyed by host name, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.singletons.DbManager;

public class TFACookieDA {
	public PrimaryIndex<String, TFACookie> pIdx;

	public TFACookieDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, TFACookie.class);
	}
}
