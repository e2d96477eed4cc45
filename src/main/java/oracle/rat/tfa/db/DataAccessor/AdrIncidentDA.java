/*
 * Opens the primary index of AdrIncident records, keyed by AdrIncidentKey, from the DbManager
 * entity store. Callers read and write incidents through the public pIdx field.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.entitykey.AdrIncidentKey;
import oracle.rat.tfa.singletons.DbManager;

public class AdrIncidentDA {
	public PrimaryIndex<AdrIncidentKey, AdrIncident> pIdx;

	public AdrIncidentDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(AdrIncidentKey.class, AdrIncident.class);
	}
}
