/*
 * Opens the primary index of Repository records, keyed by directory, from the DbManager
 * singleton's entity store, for callers to use through pIdx.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Repository;
import oracle.rat.tfa.singletons.DbManager;

public class RepositoryDA {
	public PrimaryIndex<String, Repository> pIdx;

	public RepositoryDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(String.class, Repository.class);
	}
}
