/*
 * Opens the primary index of Profile records, keyed by profile name, from the DbManager
 * singleton's entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;

public class ProfilesDA {
	public PrimaryIndex<String, Profile> pIdx;

	public ProfilesDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, Profile.class);
	}
}
