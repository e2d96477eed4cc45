/*
 * Opens the Berkeley DB Java Edition environment at Properties.dbHome and the entity store named
 * EntityStore inside it, and offers primary-key lookups for file, host and receiver entities. One
 * of the two setup methods must run first: until then getStore and getEnvmnt return null. The
 * no-argument setup also registers class-evolution mutations, so records written by older entity
 * class versions can be read. The other setup opens the same store with default settings. Each
 * lookup builds a new data accessor and turns a missing record into null.
 */
package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Properties;

public class DbGet {

	private Environment envmnt;
	private EntityStore store;
	private FileEntityDA sda;
	private TFAHostDA hostda;
	private TFAReceiverDA receiverda;

	public DbGet() {
	}
	
	/**
	 * Used when obtaining a store that needs to do object mutation
	 */
	public void setup() throws DatabaseException {
		EnvironmentConfig envConfig = new EnvironmentConfig();
		StoreConfig storeConfig = new StoreConfig();
		envConfig.setAllowCreate(true);
		// A transaction waiting more than five seconds for a lock fails instead of blocking
		// indefinitely.
		envConfig.setLockTimeout(5, TimeUnit.SECONDS);
		envConfig.setTransactional(true);
		envConfig.setConfigParam("je.freeDisk", "0");
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);

		// Each Renamer or Deleter applies only to the exact class version given, so a change that
		// must apply to several older versions is registered once per version.
		Mutations mutations = new Mutations();
		
		//Entity Class Name, version, OldName, NewName
		Renamer hostrename = new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass");
		// Stored TFAHost records of version 0 have their password field read as pass.
		mutations.addRenamer(hostrename);

		// Drops three fields from version 0 Repository records.
		Deleter repositorydelete1 = new Deleter("oracle.rat.tfa.entity.Repository", 0,"currentSizeMegabytes");
		mutations.addDeleter(repositorydelete1);
		Deleter repositorydelete2 = new Deleter("oracle.rat.tfa.entity.Repository", 0,"currentSizeBytes");
		mutations.addDeleter(repositorydelete2);
		Deleter repositorydelete3 = new Deleter("oracle.rat.tfa.entity.Repository", 0,"isOpen");
		mutations.addDeleter(repositorydelete3);
		
		// A Deleter without a field name removes a whole class at that version; TFALog,
		// FileCountInventorySwitch and InventoryThreadPoolSize are removed at both version 0 and
		// version 1.
		Deleter entityDel = new Deleter("oracle.rat.tfa.entity.TFALog", 0);
		mutations.addDeleter(entityDel);
		Deleter entityDel2 = new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 0);
		mutations.addDeleter(entityDel2);
		Deleter entityDel3 = new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 0);
		mutations.addDeleter(entityDel3);
		Deleter entityDel4 = new Deleter("oracle.rat.tfa.entity.TFALog", 1);
		mutations.addDeleter(entityDel4);
		Deleter entityDel5 = new Deleter("oracle.rat.tfa.entity.AlertClusterEviction", 1);
		mutations.addDeleter(entityDel5);
		Deleter entityDel6 = new Deleter("oracle.rat.tfa.entity.AlertClusterReconfiguration", 1);
		mutations.addDeleter(entityDel6);
		Deleter entityDel7 = new Deleter("oracle.rat.tfa.entity.DatabaseGeneralError", 1);
		mutations.addDeleter(entityDel7);
		Deleter entityDel8 = new Deleter("oracle.rat.tfa.entity.DatabaseParameter", 1);
		mutations.addDeleter(entityDel8);
		Deleter entityDel9 = new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 1);
		mutations.addDeleter(entityDel9);
		Deleter entityDel10 = new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 1);
		mutations.addDeleter(entityDel10);
		Deleter entityDel11 = new Deleter("oracle.rat.tfa.entity.BlackoutInfo", 0);
		mutations.addDeleter(entityDel11);
		
		// Mutations for TFADirectory and TFAReceiver
		Deleter dirEnt1 = new Deleter("oracle.rat.tfa.entity.TFADirectory", 2,"component");
		mutations.addDeleter(dirEnt1);
		Deleter dirEnt3 = new Deleter("oracle.rat.tfa.entity.TFADirectory", 4,"component");
		mutations.addDeleter(dirEnt3);
		Deleter dirEnt4 = new Deleter("oracle.rat.tfa.entity.TFADirectory", 5,"component");
		mutations.addDeleter(dirEnt4);

		Deleter recvEnt1 = new Deleter("oracle.rat.tfa.entity.TFAReceiver", 2,"tfaHomeDir");
		mutations.addDeleter(recvEnt1);
		Deleter recvEnt2 = new Deleter("oracle.rat.tfa.entity.TFAReceiver", 1,"tfaHomeDir");
		mutations.addDeleter(recvEnt2);
		
		Deleter metaEnt1 = new Deleter("oracle.rat.tfa.entity.TFAMetaData", 1,"tfaHomeDir");
		mutations.addDeleter(metaEnt1);
		
		// In version 0 BlackoutEntity records, targetType is renamed to node and targets is
		// dropped.
		Renamer targetTypeRename = new Renamer("oracle.rat.tfa.entity.BlackoutEntity", 0, "targetType", "node");
		mutations.addRenamer(targetTypeRename);
		
		Deleter targetDeleter = new Deleter("oracle.rat.tfa.entity.BlackoutEntity", 0, "targets");
		mutations.addDeleter(targetDeleter);
		
		// hostInfo is removed from FileEntity versions 7 through 10.
		Deleter deleteHostInfo1 = new Deleter("oracle.rat.tfa.entity.FileEntity", 7, "hostInfo");
		mutations.addDeleter(deleteHostInfo1);
		Deleter deleteHostInfo2 = new Deleter("oracle.rat.tfa.entity.FileEntity", 8, "hostInfo");
		mutations.addDeleter(deleteHostInfo2);
		Deleter deleteHostInfo3 = new Deleter("oracle.rat.tfa.entity.FileEntity", 9, "hostInfo");
		mutations.addDeleter(deleteHostInfo3);
		Deleter deleteHostInfo4 = new Deleter("oracle.rat.tfa.entity.FileEntity", 10, "hostInfo");
		mutations.addDeleter(deleteHostInfo4);

		// The mutations must be on the store configuration before the EntityStore is constructed,
		// since the configuration is applied when the store opens.
		storeConfig.setMutations(mutations);

		envmnt = new Environment(Properties.dbHome, envConfig);
		store = new EntityStore(envmnt, "EntityStore", storeConfig);
		
	}
	
	/**
	 * Used when creating the store
	 * @param properties
	 * @throws DatabaseException
	 */
	public void setup(Properties properties) throws DatabaseException {
		// Opens the same environment and store as the other setup, but without mutations, the lock
		// timeout or the free-disk setting.
		EnvironmentConfig envConfig = new EnvironmentConfig();
		StoreConfig storeConfig = new StoreConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		storeConfig.setAllowCreate(true);
		storeConfig.setTransactional(true);

		envmnt = new Environment(Properties.dbHome, envConfig);
		store = new EntityStore(envmnt, "EntityStore", storeConfig);
		
	}

	public EntityStore getStore() {
		return store;
	}

	public Environment getEnvmnt() {
		return envmnt;
	}

	/**
	 * Fetches by primary key; calling getFileName on the result turns an absent record (null) into
	 * a caught NullPointerException, so the method returns null for unknown keys.
	 */
	public FileEntity lookupFile(String key) {

		FileEntity fileProxy = null;
		sda = new FileEntityDA();

		fileProxy = sda.pIdx.get(key);
		try {
			fileProxy.getFileName();
		} catch (NullPointerException e) {
			return null;
		}

		return fileProxy;
	}
	
	/**
	 * Same null-on-missing pattern as lookupFile, probing with getHostname.
	 */
	public TFAHost lookupHost(String key) {

		TFAHost hostProxy = null;
		hostda = new TFAHostDA();

		hostProxy = hostda.pIdx.get(key);
		try {
			hostProxy.getHostname();
		} catch (NullPointerException e) {
			return null;
		}

		return hostProxy;
	}

	/**
	 * Same pattern, probing with getAttr("receivername").
	 */
	public TFAReceiver lookupReceiver(String key) {

		TFAReceiver fileProxy = null;
		receiverda = new TFAReceiverDA();

		fileProxy = receiverda.pIdx.get(key);
		try {
			fileProxy.getAttr("receivername");
		} catch (NullPointerException e) {
			return null;
		}

		return fileProxy;
	}

}
