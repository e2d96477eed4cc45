/*
 * Stand-in for com.sleepycat.persist.EntityCursor (Berkeley DB JE DPL, not used here): walks the
 * records an index listed when the cursor was opened: it holds primary keys and
 * reads each entity afresh, skipping those deleted since.
 */
package com.sleepycat.persist;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.sleepycat.je.LockMode;

public class EntityCursor<V> implements Iterable<V>, Closeable {

	private final Table table;
	private final List<Object> items;
	private int pos;

	EntityCursor(Table table, List<Object> items) {
		this.table = table;
		this.items = items;
	}

	@SuppressWarnings("unchecked")
	private V advance() {
		while (pos < items.size()) {
			Object item = items.get(pos++);
			Object v = table.get(item);
			if (v != null) {
				return (V) v;
			}
		}
		return null;
	}

	public Iterator<V> iterator() {
		return new Iterator<V>() {
			private V pending;

			public boolean hasNext() {
				if (pending == null) {
					pending = advance();
				}
				return pending != null;
			}

			public V next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				V v = pending;
				pending = null;
				return v;
			}
		};
	}

	public Iterator<V> iterator(LockMode lockMode) {
		return iterator();
	}

	public void close() {
	}
}
