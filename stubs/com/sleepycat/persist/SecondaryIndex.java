/*
 * Stand-in for com.sleepycat.persist.SecondaryIndex (Berkeley DB JE DPL, not used here): the
 * entities of one class by a @SecondaryKey field; an entity whose field is a collection is
 * listed under each element. Reads the primary index's data.
 */
package com.sleepycat.persist;

import java.util.List;

/**
 * Unlike JE's, not itself an EntityIndex; only subIndex.
 */
public class SecondaryIndex<SK, PK, E> {

	private final EntityStore store;
	private final Table table;
	private final String field;

	SecondaryIndex(EntityStore store, Table table, String field) {
		this.store = store;
		this.table = table;
		this.field = field;
	}

	/** The entities having this secondary key, by primary key. */
	public EntityIndex<PK, E> subIndex(final SK key) {
		if (key == null) {
			throw new IllegalArgumentException("Key may not be null");
		}
		return new Index<PK, E>(store, table) {
			List<Object> all() {
				return table.secondary(field, key);
			}
		};
	}
}
