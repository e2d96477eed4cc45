/*
 * Stand-in for com.sleepycat.persist.evolve.Mutations (Berkeley DB JE DPL, not used here):
 * the class evolution steps given to a store through StoreConfig.setMutations.
 */
package com.sleepycat.persist.evolve;

import java.util.ArrayList;
import java.util.List;

public class Mutations {

	private final List<Renamer> renamers = new ArrayList<Renamer>();

	public void addRenamer(Renamer renamer) {
		renamers.add(renamer);
	}

	/** accepted; see Deleter */
	public void addDeleter(Deleter deleter) {
	}

	public List<Renamer> getRenamers() {
		return renamers;
	}
}
