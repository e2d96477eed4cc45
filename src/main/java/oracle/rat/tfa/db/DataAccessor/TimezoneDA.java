/*
 * Opens the primary index of Timezone records, keyed by String, from the DbManager singleton's
 * entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Timezone;
import oracle.rat.tfa.singletons.DbManager;

public class TimezoneDA {
	public PrimaryIndex<String, Timezone> pIdx;

	public TimezoneDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, Timezone.class);
	}
}
