/*
 * Keeps one shared Berkeley DB JE store and environment, opened through a DbGet when the instance
 * is first built and reopened on demand. closeConnections closes the store before the environment
 * and nulls all three fields, so openConnections must run before any getter or index lookup is
 * used again.
 */
package oracle.rat.tfa.singletons;

import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DbGet;

public class DbManager {

	private DbGet dbGet = new DbGet();
	private EntityStore es;
	private Environment env;

	private DbManager() {
		dbGet.setup();
		es = dbGet.getStore();
		env = dbGet.getEnvmnt();
	}

	public static DbManager getInstance() {
		return SingletonHolder.instance;
	}


	private static class SingletonHolder {
		private static final DbManager instance = new DbManager();
	}

	public DbGet getDbGet() {
		return dbGet;
	}

	public void openConnections() {
		dbGet = new DbGet();
		dbGet.setup();
		es = dbGet.getStore();
		env = dbGet.getEnvmnt();
	}

	public void closeConnections() {
		try {
			es.close();
			env.close();
		} catch (Exception e) {
		}
		es = null;
		env = null;
		dbGet = null;
	}

	public boolean isEnvironmentValid() {
		if (env == null) {
			return false;
		}
		return env.isValid();
	}

	public EntityStore getEntityStore() {
		return es;
	}

	public Environment getEnvironment() {
		return env;
	}

	/**
	 * Assumes the entity class is keyed by String; other key types need
	 * getAllEntitiesWithKeyClass.
	 */
	public PrimaryIndex getAllEntities(Class className) {
		return es.getPrimaryIndex(String.class, className);
	}

	public PrimaryIndex getAllEntitiesWithKeyClass(Class keyClass,
			Class className) {
		return es.getPrimaryIndex(keyClass, className);
	}
}
