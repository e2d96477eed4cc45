/*
 * Stand-in for com.sleepycat.persist.PrimaryIndex (Berkeley DB JE DPL, not used here): the
 * entities of one class by their @PrimaryKey field, in key order.
 */
package com.sleepycat.persist;

import java.util.List;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;

public class PrimaryIndex<PK, E> extends Index<PK, E> {

	PrimaryIndex(EntityStore store, Table table) {
		super(store, table);
	}

	List<Object> all() {
		return table.keys();
	}

	private PK checked(PK key) {
		store.check();
		if (key == null) {
			throw new IllegalArgumentException("Key may not be null");
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	public E get(Transaction txn, PK key, LockMode lockMode) {
		return (E) table.get(checked(key));
	}

	public E get(PK key) {
		return get(null, key, null);
	}

	/** Stores the entity, replacing the one with the same key; returns the replaced one or null. */
	@SuppressWarnings("unchecked")
	public E put(Transaction txn, E entity) {
		store.check();
		return (E) table.read(table.put(entity, true));
	}

	public E put(E entity) {
		return put(null, entity);
	}

	/** Stores the entity unless one with the same key exists; returns whether it was stored. */
	public boolean putNoOverwrite(Transaction txn, E entity) {
		store.check();
		return table.put(entity, false) == null;
	}

	public boolean putNoOverwrite(E entity) {
		return putNoOverwrite(null, entity);
	}

	/** Deletes the entity with this key; returns whether there was one. */
	public boolean delete(Transaction txn, PK key) {
		return table.delete(checked(key));
	}

	public boolean delete(PK key) {
		return delete(null, key);
	}
}
