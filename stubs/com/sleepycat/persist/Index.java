/*
 * Part of the stand-in for the Berkeley DB JE DPL indexes (not used here): a view of one entity
 * class's Table that lists, in its own order, the primary keys of the records it holds.
 */
package com.sleepycat.persist;

import java.util.List;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

abstract class Index<K, E> implements EntityIndex<K, E> {

	final EntityStore store;
	final Table table;

	Index(EntityStore store, Table table) {
		this.store = store;
		this.table = table;
	}

	/** primary keys of all records of this index, in index order */
	abstract List<Object> all();

	public long count() {
		store.check();
		return all().size();
	}

	/**
	 * Ignores txn and config; JE's cursor uses both.
	 */
	public EntityCursor<E> entities(Transaction txn, CursorConfig config) {
		store.check();
		return new EntityCursor<E>(table, all());
	}

	public EntityCursor<E> entities() {
		return entities(null, null);
	}
}
