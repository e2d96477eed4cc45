/*
 * Opens the Action store's primary index, keyed by ActionKey, from the entity store that the
 * DbManager singleton holds. It also opens a secondary index over the String actionStatus key, and
 * exposes both as public fields.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;

public class ActionDA {
	public PrimaryIndex<ActionKey, Action> pIdx;
	public SecondaryIndex<String, ActionKey, Action> sIdx;

	public ActionDA() throws DatabaseException {
		pIdx = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(ActionKey.class, Action.class);
		// The secondary index is built from pIdx, so pIdx must be assigned first. The key name
		// must match Action's String secondary key field.
		sIdx = DbManager.getInstance().getEntityStore()
				.getSecondaryIndex(pIdx, String.class, "actionStatus");
	}
}
