/*
 * Opens the primary index of ComponentFilePattern records from the DbManager entity store. The
 * index is keyed by the composite ComponentFilePatternKey, so each component and directory pair
 * addresses one record.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.ComponentFilePattern;
import oracle.rat.tfa.entity.entitykey.ComponentFilePatternKey;
import oracle.rat.tfa.singletons.DbManager;

public class ComponentFilePatternDA {
	public PrimaryIndex<ComponentFilePatternKey, ComponentFilePattern> pIdx;

	public ComponentFilePatternDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(ComponentFilePatternKey.class, ComponentFilePattern.class);
	}
}
