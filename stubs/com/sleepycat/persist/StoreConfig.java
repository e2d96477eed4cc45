/*
 * Stand-in for com.sleepycat.persist.StoreConfig (Berkeley DB JE DPL, not used here): options
 * for opening an EntityStore. The stand-in always creates its files and writes at once; of
 * the mutations it applies the field Renamers when reading stored entities.
 */
package com.sleepycat.persist;

import com.sleepycat.persist.evolve.Mutations;

public class StoreConfig {

	private Mutations mutations;

	/** accepted; the stand-in always creates the store's files */
	public StoreConfig setAllowCreate(boolean allowCreate) {
		return this;
	}

	/** accepted; the stand-in writes every change at once */
	public StoreConfig setTransactional(boolean transactional) {
		return this;
	}

	public StoreConfig setMutations(Mutations mutations) {
		this.mutations = mutations;
		return this;
	}

	public Mutations getMutations() {
		return mutations;
	}
}
