/*
 * Stand-in for com.sleepycat.persist.EntityIndex (Berkeley DB JE DPL, not used here): the
 * operations common to primary indexes, secondary indexes and sub-indexes.
 */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;

public interface EntityIndex<K, V> {

	long count();

	EntityCursor<V> entities();

	EntityCursor<V> entities(Transaction txn, CursorConfig config);
}
