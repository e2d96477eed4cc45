/*
 * Stand-in for com.sleepycat.persist.EntityStore (Berkeley DB JE DPL, not used here): a named
 * store of @Entity objects in an Environment's home directory, one record file per entity
 * class (see Table). Stores opened on the same home and name inside one process share data.
 */
package com.sleepycat.persist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.evolve.Mutations;

public class EntityStore {

	/** open stores by home/name: [tables by entity class, number of open handles] */
	private static final Map<String, Object[]> OPEN = new HashMap<String, Object[]>();

	private final Environment env;
	private final String storeName;
	private final String path;
	private final Mutations mutations;
	private final Object[] shared;
	private volatile boolean open = true;

	public EntityStore(Environment env, String storeName, StoreConfig config) {
		if (!env.isValid()) {
			throw new IllegalStateException("Environment is closed");
		}
		this.env = env;
		this.storeName = storeName;
		// Only the mutations are taken from config here. Unlike JE, which throws
		// StoreNotFoundException for a missing store when allowCreate is off and refuses writes to
		// a read-only store, this stub ignores those settings.
		this.mutations = config.getMutations();
		path = new File(env.getHome(), storeName).getPath();
		synchronized (OPEN) {
			Object[] s = OPEN.get(path);
			if (s == null) {
				s = new Object[] { new HashMap<Class<?>, Table>(), 0 };
				OPEN.put(path, s);
			}
			s[1] = (Integer) s[1] + 1;
			shared = s;
		}
	}

	void check() {
		if (!open || !env.isValid()) {
			throw new IllegalStateException("Store " + storeName + " is closed");
		}
	}

	@SuppressWarnings("unchecked")
	private Table table(Class<?> entityClass) {
		check();
		synchronized (shared) {
			Map<Class<?>, Table> tables = (Map<Class<?>, Table>) shared[0];
			Table t = tables.get(entityClass);
			if (t == null) {
				t = new Table(env.getHome(), storeName, entityClass, mutations);
				tables.put(entityClass, t);
			}
			return t;
		}
	}

	public <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> primaryKeyClass, Class<E> entityClass) {
		Table t = table(entityClass);
		if (t.keyClass() != primaryKeyClass) {
			throw new IllegalArgumentException("Wrong primary key class " + primaryKeyClass.getName() + " for "
					+ entityClass.getName() + ", its key is a " + t.keyClass().getName());
		}
		return new PrimaryIndex<PK, E>(this, t);
	}

	public <SK, PK, E> SecondaryIndex<SK, PK, E> getSecondaryIndex(PrimaryIndex<PK, E> primaryIndex,
			Class<SK> keyClass, String keyName) {
		check();
		if (!primaryIndex.table.isSecondary(keyName)) {
			throw new IllegalArgumentException("No @SecondaryKey field " + keyName);
		}
		return new SecondaryIndex<SK, PK, E>(this, primaryIndex.table, keyName);
	}

	@SuppressWarnings("unchecked")
	public void close() {
		if (!open) {
			return;
		}
		open = false;
		synchronized (OPEN) {
			shared[1] = (Integer) shared[1] - 1;
			if ((Integer) shared[1] == 0) {
				OPEN.remove(path);
				synchronized (shared) {
					for (Table t : ((Map<Class<?>, Table>) shared[0]).values()) {
						t.close();
					}
				}
			}
		}
	}
}
