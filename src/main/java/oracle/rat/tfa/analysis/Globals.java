/*
 * Keeps the daemon's process-wide state as static members of Global, read and written by many
 * threads. Config values come in through setProperty into four typed maps, whose getters fall back
 * to DefaultValues.configPropertiesDefaults, or through dedicated setters whose getters return the
 * stored field as is. addToCriticalEvents queues critical events, files each under the current
 * collection id in localEventsForMC, and keeps a TrimZipHandler running; getCriticalEvents drains
 * the queue. registerForMergedCollection can move filed events under a collection id got from the
 * master node. The synchronized static methods share the Global class lock.
 */
package oracle.rat.tfa.analysis;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Pattern;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.ConnectionAcceptor;
import oracle.rat.tfa.DefaultValues;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAMasterNodePollingThread;
import oracle.rat.tfa.TFAMonitor;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.index.TFAIndexerThread;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Graph;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Holder of the daemon's shared state, {@link Global}.
 */
public class Globals {

	/**
	 * Daemon-wide state: host name, ports, thread handles, caches, queues, flags,
	 * and the values read from config.properties.
	 */
	public static class Global {

		// ---- host, ports, protocols
		public static String myhostname = Properties.getHostName();
		/**
		 * Read once into a local by registerForMergedCollection, so its null check, host
		 * comparison and remote request all see the same master even if another thread changes
		 * this field meanwhile.
		 */
		public static volatile String master_node;
		/**
		 * Zero or below means unknown; getSocketPort then tries the value Properties holds.
		 */
		private static volatile int socketPort;
		/**
		 * Replaced as a whole through setPortMapping; volatile makes the new map reference visible
		 * to other threads, and getPortMapping returns null until it is first set.
		 */
		private static volatile Map<String, Integer> portMapping;
		public static String protocol;
		/**
		 * Copy-on-write set: readers iterate over a snapshot while other threads add or remove
		 * entries.
		 */
		public static Set<String> restrictedProtocols = new CopyOnWriteArraySet<String>();
		/**
		 * Plain ArrayList with no locking of its own, unlike restrictedProtocols above.
		 */
		public static List<String> availableProtocols = new ArrayList<String>();
		public static boolean atpccUseAdminIp;
		public static Map<String, String> atpccAdminIpMap = new HashMap<String, String>();
		public static boolean offlineMode;

		/** Port of this daemon: set by ConnectionAcceptor, else the one Properties read from the port file. */
		public static int getSocketPort() {
			// Parses only while no positive port is stored, so a value given to setSocketPort
			// wins; the text is trimmed first, so " 9090 " gives 9090.
			if (socketPort <= 0 && Properties.getSocketPort() != null) {
				try {
					socketPort = Integer.parseInt(Properties.getSocketPort().trim());
				} catch (NumberFormatException e) {
					TFACLogger.logger.error("Invalid socket port : " + Properties.getSocketPort());
				}
			}
			return socketPort;
		}
		/**
		 * Setting 0 or a negative port makes the next getSocketPort fall back to Properties again.
		 */
		public static void setSocketPort(int port) { socketPort = port; }
		public static Map<String, Integer> getPortMapping() { return portMapping; }
		public static void setPortMapping(Map<String, Integer> mapping) { portMapping = mapping; }

		// ---- config.properties: every key by type (see setProperty)
		public static Map<String, Boolean> kvBool = new ConcurrentHashMap<String, Boolean>();
		public static Map<String, Integer> kvInt = new ConcurrentHashMap<String, Integer>();
		public static Map<String, Long> kvLong = new ConcurrentHashMap<String, Long>();
		public static Map<String, String> kvStr = new ConcurrentHashMap<String, String>();

		/**
		 * Stores a config value converted by type ("BOOLEAN", "INTEGER"/"INT", "LONG", "STRING")
		 * in kvBool/kvInt/kvLong/kvStr. A missing boolean reads as false (as Boolean.parseBoolean);
		 * a missing value of another type removes the key. Unparsable numbers are logged and skipped.
		 */
		public static void setProperty(String key, String value, String type) {
			// A null key is dropped silently; the ConcurrentHashMaps behind kvBool, kvInt, kvLong
			// and kvStr accept no null keys or values, which is also why a missing number is
			// removed instead of stored.
			if (key == null)
				return;
			// The type is trimmed and upper-cased, so " int " matches INT; any unknown type, for
			// example DOUBLE, falls through to the string branch.
			String t = (type == null) ? "STRING" : type.trim().toUpperCase();
			// Booleans and numbers use this trimmed copy, but the string branch stores the
			// untrimmed value, so blanks around a string property are kept.
			String v = (value == null) ? null : value.trim();
			try {
				if (t.equals("BOOLEAN")) {
					// parseBoolean ignores case: " TRUE " becomes true after trimming, while "yes"
					// or "1" become false.
					kvBool.put(key, Boolean.parseBoolean(v));
				} else if (t.equals("INTEGER") || t.equals("INT")) {
					// Integer.valueOf throws NumberFormatException on text such as "12a" or on
					// "3000000000", which exceeds int range but would fit the LONG branch.
					if (v == null) kvInt.remove(key); else kvInt.put(key, Integer.valueOf(v));
				} else if (t.equals("LONG")) {
					if (v == null) kvLong.remove(key); else kvLong.put(key, Long.valueOf(v));
				} else {
					if (value == null) kvStr.remove(key); else kvStr.put(key, value);
				}
			} catch (NumberFormatException e) {
				// The key keeps whatever value it had before, since the put never ran.
				TFACLogger.logger.warn("Ignoring config property " + key + "=" + value + " : not a valid " + t);
			}
		}

		/**
		 * A stored value wins; otherwise the default text is parsed, and a key with no default
		 * yields parseBoolean(null), which is false.
		 */
		private static boolean kvBoolOrDefault(String key) {
			Boolean b = kvBool.get(key);
			return (b != null) ? b.booleanValue() : Boolean.parseBoolean(DefaultValues.configPropertiesDefaults.get(key));
		}

		/**
		 * Falls back to the default text, or 0 when the key has none; a default that is not an
		 * integer throws NumberFormatException out to the caller.
		 */
		private static int kvIntOrDefault(String key) {
			Integer i = kvInt.get(key);
			if (i != null)
				return i.intValue();
			String d = DefaultValues.configPropertiesDefaults.get(key);
			return (d == null) ? 0 : Integer.parseInt(d);
		}

		/**
		 * These getters look their key up on each call, so a later setProperty takes effect at the
		 * next read.
		 */
		public static boolean isOdScanOn() { return kvBoolOrDefault("odscan"); }
		public static boolean isFloodControl() { return kvBoolOrDefault("floodcontrol"); }
		public static int getFCLimit() { return kvIntOrDefault("fc.limit"); }
		public static int getFCLimitTime() { return kvIntOrDefault("fc.limitTime"); }
		public static int getFCPauseTime() { return kvIntOrDefault("fc.pauseTime"); }
		/**
		 * No default lookup here: null until a STRING value is set under this key.
		 */
		public static String getSaaSPropertyName() { return kvStr.get("saas_property_name"); }

		// ---- config.properties values with their own setters
		public static volatile boolean allowZips;
		public static boolean analyze;
		public static boolean collectTrm;
		public static boolean indexInventory;
		public static int actionRestartLimit;
		public static int purgeFrequency;
		public static int rediscoveryInterval = 30;           // minutes, as Properties/PeriodicChecker default
		public static int inventoryPurgeThreadInterval = 720; // minutes, as Properties default
		public static int firstDiscovery;
		public static String redact;
		public static String notificationAddress;
		public static Map<String, String> userAddresses = new HashMap<String, String>();
		public static Map<String, String> notification_plugins = new HashMap<String, String>();
		public static String logstashHost;
		public static String logstashPort;
		public static String tfawebType;
		public static String tfawebUrl;
		public static String walletLocation;
		public static String ossType;
		public static String ossUrl;
		public static String ossUser;
		public static String ossSecUpload;
		public static String ossProxy;
		public static String indexRecoveryMode = "recreate"; // DefaultValues "indexRecoveryMode"

		private static boolean autoPurge, collectAllDirsByFile, internalSearchString, ignoreEventsInADE,
				saveRestartPoint, trimmingOn, granularTracing, debugIps, chaAutoCollect, chaNotification;
		private static long fileCountInventorySwitch, skipScanThreshold, trimsize, minTimeForAutoDiagCollection, debugMask;
		private static int threadPoolSizeForInventory, manageLogsAutoPurgeInterval, diskUsageMonInterval,
				maxCoreFileSize, maxCoreCollectionSize, maxFileCollectionSize, maxZipSize, minFileAgeToPurge,
				maxFileAgeToPurge, minPossibleSpaceForPurge, minSpaceForRTScan, tfaIpsPoolSize;
		private static String manageLogsAutoPurgePolicyAge, language, encoding, country, alertLogLevel;

		public static void setAllowZips(boolean b) { allowZips = b; }
		public static boolean isAllowZips() { return allowZips; }
		public static void setAutoPurge(boolean b) { autoPurge = b; }
		public static boolean isAutoPurge() { return autoPurge; }
		public static void setCollectAllDirsByFile(boolean b) { collectAllDirsByFile = b; }
		public static boolean isCollectAllDirsByFile() { return collectAllDirsByFile; }
		public static void setInternalSearchString(boolean b) { internalSearchString = b; }
		public static boolean isInternalSearchString() { return internalSearchString; }
		public static void setIgnoreEventsInADE(boolean b) { ignoreEventsInADE = b; }
		public static boolean isIgnoreEventsInADE() { return ignoreEventsInADE; }
		public static void setSaveRestartPoint(boolean b) { saveRestartPoint = b; }
		public static boolean getSaveRestartPoint() { return saveRestartPoint; }
		public static void setTrimmingOn(boolean b) { trimmingOn = b; }
		public static void setGranularTracing(boolean b) { granularTracing = b; }
		public static void setDebugIps(boolean b) { debugIps = b; }
		public static void setDebugMask(long l) { debugMask = l; }
		public static void setChaAutoCollect(boolean b) { chaAutoCollect = b; }
		public static void setChaNotification(boolean b) { chaNotification = b; }
		public static void setFileCountInventorySwitch(long l) { fileCountInventorySwitch = l; }
		public static long getFileCountInventorySwitch() { return fileCountInventorySwitch; }
		public static void setSkipScanThreshold(long l) { skipScanThreshold = l; }
		public static long getSkipScanThreshold() { return skipScanThreshold; }
		public static void setTrimsize(long l) { trimsize = l; }
		public static long getTrimsize() { return trimsize; }
		public static void setMinTimeForAutoDiagCollection(long l) { minTimeForAutoDiagCollection = l; }
		public static void setThreadPoolSizeForInventory(int i) { threadPoolSizeForInventory = i; }
		public static int getThreadPoolSizeForInventory() { return threadPoolSizeForInventory; }
		public static void setManageLogsAutoPurgeInterval(int i) { manageLogsAutoPurgeInterval = i; }
		public static int getManageLogsAutoPurgeInterval() { return manageLogsAutoPurgeInterval; }
		public static void setManageLogsAutoPurgePolicyAge(String s) { manageLogsAutoPurgePolicyAge = s; }
		public static String getManageLogsAutoPurgePolicyAge() { return manageLogsAutoPurgePolicyAge; }
		public static void setDiskUsageMonInterval(int i) { diskUsageMonInterval = i; }
		public static int getDiskUsageMonInterval() { return diskUsageMonInterval; }
		public static void setMaxCoreFileSize(int i) { maxCoreFileSize = i; }
		/**
		 * Stored as int by the setter and widened to long on read, so the value never exceeds int
		 * range.
		 */
		public static long getMaxCoreFileSize() { return maxCoreFileSize; }
		public static void setMaxCoreCollectionSize(int i) { maxCoreCollectionSize = i; }
		public static long getMaxCoreCollectionSize() { return maxCoreCollectionSize; }
		public static void setMaxFileCollectionSize(int i) { maxFileCollectionSize = i; }
		public static void setMaxZipSize(int i) { maxZipSize = i; }
		public static void setPurgeFrequency(int i) { purgeFrequency = i; }
		public static void setMinFileAgeToPurge(int i) { minFileAgeToPurge = i; }
		public static int getMinFileAgeToPurge() { return minFileAgeToPurge; }
		public static void setMaxFileAgeToPurge(int i) { maxFileAgeToPurge = i; }
		public static void setMinPossibleSpaceForPurge(int i) { minPossibleSpaceForPurge = i; }
		public static int getMinPossibleSpaceForPurge() { return minPossibleSpaceForPurge; }
		public static void setMinSpaceForRTScan(int i) { minSpaceForRTScan = i; }
		public static int getMinSpaceForRTScan() { return minSpaceForRTScan; }
		public static void setTfaIpsPoolSize(int i) { tfaIpsPoolSize = i; }
		public static void setFirstDiscovery(int i) { firstDiscovery = i; }
		public static void setLanguage(String s) { language = s; }
		public static void setEncoding(String s) { encoding = s; }
		public static void setCountry(String s) { country = s; }
		public static void setAlertLogLevel(String s) { alertLogLevel = s; }

		// ---- logging
		/** Client (tfactl) log size in MB, set by CommandLine. */
		public static int maxLogSize = 50;
		public static int maxLogCount;
		/**
		 * Daemon log limit in bytes, 50 * 1024 * 1024 = 52,428,800 by default; setMaxLogSize and
		 * getMaxLogSize use this field and leave the megabyte count maxLogSize untouched.
		 */
		private static long maxLogSizeBytes = 50L * 1024 * 1024;
		private static int traceLevel, inventorytraceLevel, collectiontraceLevel, scantraceLevel,
				othertraceLevel, isatraceLevel, handlertraceLevel;

		/** Daemon log size in bytes, as set from config.properties. */
		public static void setMaxLogSize(long bytes) { maxLogSizeBytes = bytes; }
		public static long getMaxLogSize() { return maxLogSizeBytes; }
		public static void setMaxLogCount(int i) { maxLogCount = i; }
		public static int getMaxLogCount() { return maxLogCount; }
		public static void setTraceLevel(int i) { traceLevel = i; }
		public static void setInventorytraceLevel(int i) { inventorytraceLevel = i; }
		public static void setCollectiontraceLevel(int i) { collectiontraceLevel = i; }
		public static void setScantraceLevel(int i) { scantraceLevel = i; }
		public static void setOthertraceLevel(int i) { othertraceLevel = i; }
		public static void setIsatraceLevel(int i) { isatraceLevel = i; }
		public static void setHandlertraceLevel(int i) { handlertraceLevel = i; }
		public static String currentSYSErrorFile;
		public static long sysErrorFileReadPosition;

		// ---- telemetry thresholds (config.properties)
		private static int diskThreshold, diskSamples, memoryUtlThreshold, memoryUtlSamples, memFreeThreshold,
				memFreeSamples, memSwapTtlThreshold, memSwapTtlSamples, memSwapFreeThreshold, memSwapFreeSamples,
				memSwapUtlThreshold, memSwapUtlSamples, cpuUsrThreshold, cpuUsrSamples, cpuSysThreshold,
				cpuSysSamples, cpuIoThreshold, cpuIoSamples, cpuIdleThreshold, cpuIdleSamples, cpuUtlThreshold,
				cpuUtlSamples, cdbBackupStatus, cdbBackupSamples, cdbBackupMissing, cdbBackupMissingSamples,
				arcBackupStatus, arcBackupSamples, arcBackupMissing, arcBackupMissingSamples, archBackupDelayMins,
				dbBackupDelayHours;
		// no config key sets these two
		private static final int crsTimeThreshold = 0;     // minutes CRS must be offline before a mini collection
		private static final int dgUsedPctThreshold = 90;  // as the disk.threshold default

		/**
		 * Every threshold and sample count is 0 until its setter runs; these getters return the
		 * stored field with no default lookup, unlike the kv* getters.
		 */
		public static void setDiskThreshold(int i) { diskThreshold = i; }
		public static int getDiskThreshold() { return diskThreshold; }
		public static void setDiskSamples(int i) { diskSamples = i; }
		public static int getDiskSamples() { return diskSamples; }
		public static void setMemoryUtlThreshold(int i) { memoryUtlThreshold = i; }
		public static int getMemoryUtlThreshold() { return memoryUtlThreshold; }
		public static void setMemoryUtlSamples(int i) { memoryUtlSamples = i; }
		public static int getMemoryUtlSamples() { return memoryUtlSamples; }
		public static void setMemFreeThreshold(int i) { memFreeThreshold = i; }
		public static int getMemFreeThreshold() { return memFreeThreshold; }
		public static void setMemFreeSamples(int i) { memFreeSamples = i; }
		public static int getMemFreeSamples() { return memFreeSamples; }
		public static void setMemSwapTtlThreshold(int i) { memSwapTtlThreshold = i; }
		public static int getMemSwapTtlThreshold() { return memSwapTtlThreshold; }
		public static void setMemSwapTtlSamples(int i) { memSwapTtlSamples = i; }
		public static int getMemSwapTtlSamples() { return memSwapTtlSamples; }
		public static void setMemSwapFreeThreshold(int i) { memSwapFreeThreshold = i; }
		public static int getMemSwapFreeThreshold() { return memSwapFreeThreshold; }
		public static void setMemSwapFreeSamples(int i) { memSwapFreeSamples = i; }
		public static int getMemSwapFreeSamples() { return memSwapFreeSamples; }
		public static void setMemSwapUtlThreshold(int i) { memSwapUtlThreshold = i; }
		public static int getMemSwapUtlThreshold() { return memSwapUtlThreshold; }
		public static void setMemSwapUtlSamples(int i) { memSwapUtlSamples = i; }
		public static int getMemSwapUtlSamples() { return memSwapUtlSamples; }
		public static void setCpuUsrThreshold(int i) { cpuUsrThreshold = i; }
		public static int getCpuUsrThreshold() { return cpuUsrThreshold; }
		public static void setCpuUsrSamples(int i) { cpuUsrSamples = i; }
		public static int getCpuUsrSamples() { return cpuUsrSamples; }
		public static void setCpuSysThreshold(int i) { cpuSysThreshold = i; }
		public static int getCpuSysThreshold() { return cpuSysThreshold; }
		public static void setCpuSysSamples(int i) { cpuSysSamples = i; }
		public static int getCpuSysSamples() { return cpuSysSamples; }
		public static void setCpuIoThreshold(int i) { cpuIoThreshold = i; }
		public static int getCpuIoThreshold() { return cpuIoThreshold; }
		public static void setCpuIoSamples(int i) { cpuIoSamples = i; }
		public static int getCpuIoSamples() { return cpuIoSamples; }
		public static void setCpuIdleThreshold(int i) { cpuIdleThreshold = i; }
		public static int getCpuIdleThreshold() { return cpuIdleThreshold; }
		public static void setCpuIdleSamples(int i) { cpuIdleSamples = i; }
		public static int getCpuIdleSamples() { return cpuIdleSamples; }
		public static void setCpuUtlThreshold(int i) { cpuUtlThreshold = i; }
		public static void setCpuUtlSamples(int i) { cpuUtlSamples = i; }
		public static void setCdbBackupStatus(int i) { cdbBackupStatus = i; }
		public static int getCdbBackupStatus() { return cdbBackupStatus; }
		public static void setCdbBackupSamples(int i) { cdbBackupSamples = i; }
		public static int getCdbBackupSamples() { return cdbBackupSamples; }
		public static void setCdbBackupMissing(int i) { cdbBackupMissing = i; }
		public static int getCdbBackupMissing() { return cdbBackupMissing; }
		public static void setCdbBackupMissingSamples(int i) { cdbBackupMissingSamples = i; }
		public static int getCdbBackupMissingSamples() { return cdbBackupMissingSamples; }
		public static void setArcBackupStatus(int i) { arcBackupStatus = i; }
		public static int getArcBackupStatus() { return arcBackupStatus; }
		public static void setArcBackupSamples(int i) { arcBackupSamples = i; }
		public static int getArcBackupSamples() { return arcBackupSamples; }
		public static void setArcBackupMissing(int i) { arcBackupMissing = i; }
		public static int getArcBackupMissing() { return arcBackupMissing; }
		public static void setArcBackupMissingSamples(int i) { arcBackupMissingSamples = i; }
		public static int getArcBackupMissingSamples() { return arcBackupMissingSamples; }
		public static void setArchBackupDelayMins(int i) { archBackupDelayMins = i; }
		public static int getArchBackupDelayMins() { return archBackupDelayMins; }
		public static void setDbBackupDelayHours(int i) { dbBackupDelayHours = i; }
		public static int getDbBackupDelayHours() { return dbBackupDelayHours; }
		/**
		 * Both return constants, 0 and 90, because no setter writes these fields.
		 */
		public static int getCrsTimeThreshold() { return crsTimeThreshold; }
		public static int getDgUsedPctThreshold() { return dgUsedPctThreshold; }

		/** Consecutive threshold hits per metric (TelemetryHandler unboxes these without a null check). */
		public static Map<String, Integer> thresholdCounters = new ConcurrentHashMap<String, Integer>();
		static {
			// Seeds the ten metric counters with 0 at class load, so a get on any of these names
			// returns a non-null Integer from the start; any other metric name still yields null.
			for (String m : new String[] { "disk", "cpuusr", "cpusys", "cpuio", "cpuidle", "memutl", "memfree",
					"memswaptotal", "memswapfree", "memswaputl" })
				thresholdCounters.put(m, 0);
		}
		/**
		 * Copy-on-write lists: each add copies the backing array, and an iterator sees the
		 * contents as of its start.
		 */
		public static List<HashMap<String, String>> telemetryStateEvents = new CopyOnWriteArrayList<HashMap<String, String>>();
		public static List<String[]> atpEnvRolesList = new CopyOnWriteArrayList<String[]>();

		// ---- threads handed over by TFAMain and friends
		private static ConnectionAcceptor connectionAcceptorThread;
		/**
		 * Handles here are mostly private behind setters; rtScanThread, tfaDbUtlScoreThread,
		 * tfaDbUtlThread, secureTFAThread and pollingThread are public, so setRtScanThread and
		 * setTFADbUtlScoreThread write fields that callers can also assign directly.
		 */
		private static PeriodicChecker periodicCheckerThread;
		/**
		 * volatile so the scanner handle and its running flag, written by one thread, are seen by
		 * others on their next read.
		 */
		public static volatile TFAScanningMainRT rtScanThread;
		public static volatile boolean rtScanRunning;
		public static volatile boolean forceStopRTScanner;
		private static DiskUsageMonitor diskUsageMonitor;
		private static ManageLogsAutoPurge manageLogsAutoPurge;
		private static boolean diskUsageMonRunning, manageLogsAutoPurgeRunning;
		private static AddNodesThread addNodesThread;
		private static RepositoryChecker repositoryCheckerThread;
		private static TFADbUtlPurgeThread tfaDbUtlPurgeThread;
		public static TFADbUtlScoreThread tfaDbUtlScoreThread;
		public static TFADbUtlThread tfaDbUtlThread;
		private static TFAMonitor tfaMonitorThread;
		private static TrimZipHandler trimzipHandlerThread;
		public static SecureTFA secureTFAThread;
		public static TFAMasterNodePollingThread pollingThread;

		public static ConnectionAcceptor getConnectionAcceptorThread() { return connectionAcceptorThread; }
		public static void setConnectionAcceptorThread(ConnectionAcceptor t) { connectionAcceptorThread = t; }
		public static PeriodicChecker getPeriodicCheckerThread() { return periodicCheckerThread; }
		public static void setPeriodicCheckerThread(PeriodicChecker t) { periodicCheckerThread = t; }
		public static TFAScanningMainRT getRtScanThread() { return rtScanThread; }
		public static void setRtScanThread(TFAScanningMainRT t) { rtScanThread = t; }
		public static boolean isRtScanRunning() { return rtScanRunning; }
		public static void setRtScanRunning(boolean b) { rtScanRunning = b; }
		/** Events found by the real-time scanner may fire collections only while it runs. */
		public static boolean isFireZipsInRT() { return rtScanRunning; }
		public static DiskUsageMonitor getDiskUsageMonitor() { return diskUsageMonitor; }
		public static void setDiskUsageMonitor(DiskUsageMonitor t) { diskUsageMonitor = t; }
		public static void setDiskUsageMonRunning(boolean b) { diskUsageMonRunning = b; }
		public static ManageLogsAutoPurge getManageLogsAutoPurge() { return manageLogsAutoPurge; }
		public static void setManageLogsAutoPurge(ManageLogsAutoPurge t) { manageLogsAutoPurge = t; }
		public static void setManageLogsAutoPurgeRunning(boolean b) { manageLogsAutoPurgeRunning = b; }
		public static void setAddNodesThread(AddNodesThread t) { addNodesThread = t; }
		public static void setRepositoryCheckerThread(RepositoryChecker t) { repositoryCheckerThread = t; }
		public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread t) { tfaDbUtlPurgeThread = t; }
		public static void setTFADbUtlScoreThread(TFADbUtlScoreThread t) { tfaDbUtlScoreThread = t; }
		public static void setTFAMonitorThread(TFAMonitor t) { tfaMonitorThread = t; }
		/**
		 * Synchronized on the Global class like addToCriticalEvents, so a handler set here cannot
		 * be swapped in between that method's alive check and its start of a new handler.
		 */
		public static synchronized void setTrimzipHandlerThread(TrimZipHandler t) { trimzipHandlerThread = t; }

		// ---- scanning
		public static Map<String, Thread> alertLogThreadMap = new ConcurrentHashMap<String, Thread>();
		public static Map<String, Integer> rtScannerFileHash = new ConcurrentHashMap<String, Integer>();
		public static Map<String, Integer> rtScannerFileCrashCountHash = new ConcurrentHashMap<String, Integer>();
		/**
		 * Vector locks each single call; a compound step such as check-then-add or iteration needs
		 * a synchronized block on the vector.
		 */
		public static Vector<FileEntity> scanFileList = new Vector<FileEntity>();
		private static Vector<DateFormatType> datePatterns;
		public static void setDatePatterns(Vector<DateFormatType> patterns) { datePatterns = patterns; }

		// ---- automatic diagnostic collections
		/** Critical events waiting for TrimZipHandler, oldest first. */
		public static PriorityBlockingQueue<EventMapEntity> criticalEvents = new PriorityBlockingQueue<EventMapEntity>();
		/**
		 * Id of the collection that new critical events join; addToCriticalEvents treats null or
		 * empty as no current id and makes one.
		 */
		private static String criticalEventsID = "";
		/**
		 * Plain HashMap, read and written by getSrdcCriticalEventsID under the Global class lock.
		 */
		public static HashMap<String, String> srdcCriticalEventsIdMap = new HashMap<String, String>();
		/**
		 * Plain HashMap of sets, with no locking of its own.
		 */
		public static Map<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();
		public static List<Map<String, Object>> autoSrdcMetadata = new CopyOnWriteArrayList<Map<String, Object>>();
		/** This node's events per collection id, read when a merged collection gathers components. */
		public static Map<String, List<EventMapEntity>> localEventsForMC = new ConcurrentHashMap<String, List<EventMapEntity>>();
		/**
		 * Set together by registerForMergedCollection and cleared together by the one-argument
		 * resetMergedCollectionVariables; both being non-null is the condition under which local
		 * events are moved to the merged id.
		 */
		public static volatile String MCInitiatingNode;
		public static volatile String MCCollectionID;
		public static volatile boolean MCComponentsNotCollected = true;
		public static Map<String, HashMap<String, Object>> collectThreads = new ConcurrentHashMap<String, HashMap<String, Object>>();
		public static Map<String, BlockingQueue<String>> remoteColMessages = new ConcurrentHashMap<String, BlockingQueue<String>>();
		/**
		 * Hashtable locks each call and rejects null keys and values.
		 */
		public static Hashtable<String, Profile> profileProperties = new Hashtable<String, Profile>();
		public static boolean maskingOn;
		public static Graph<String> blackoutHierarchy;

		/**
		 * Queues a critical event for automatic collection, starting a TrimZipHandler if none runs.
		 * Returns the collection id the event will be collected under.
		 */
		public static synchronized String addToCriticalEvents(EventMapEntity event) {
			// Events queued while an id is current share it; the first event after
			// setCriticalEventsID(null) or an empty id gets a fresh id from
			// Utilities.getCollectionLogId.
			if (criticalEventsID == null || criticalEventsID.isEmpty())
				criticalEventsID = Utilities.getCollectionLogId();
			// Filed before queuing so a merged collection can find this node's events by id;
			// computeIfAbsent makes a copy-on-write list the first time an id is seen.
			localEventsForMC.computeIfAbsent(criticalEventsID, k -> new CopyOnWriteArrayList<EventMapEntity>()).add(event);
			// The priority queue is unbounded, so add never waits for space.
			criticalEvents.add(event);
			// A handler never started or already finished is replaced and started; holding the
			// class lock stops two callers from both starting one.
			if (trimzipHandlerThread == null || !trimzipHandlerThread.isAlive()) {
				trimzipHandlerThread = new TrimZipHandler();
				trimzipHandlerThread.start();
			}
			// Returns the id the event was filed under, which getCriticalEventsID also gives until
			// it is changed.
			return criticalEventsID;
		}

		/** Takes all queued critical events, oldest first. */
		public static List<EventMapEntity> getCriticalEvents() {
			// Not synchronized: drainTo moves the queued events into the list in the queue's
			// priority order, the ordering of EventMapEntity, and returns an empty list at once
			// when nothing is queued.
			List<EventMapEntity> events = new ArrayList<EventMapEntity>();
			criticalEvents.drainTo(events);
			return events;
		}

		/**
		 * Both take the class lock, so a reset cannot land between the empty check and the filing
		 * inside addToCriticalEvents.
		 */
		public static synchronized String getCriticalEventsID() { return criticalEventsID; }
		public static synchronized void setCriticalEventsID(String id) { criticalEventsID = id; }

		/** Collection id of the SRDC collection for a database, made on first use. */
		public static synchronized String getSrdcCriticalEventsID(String db) {
			// The first call for a database makes and keeps an id, later calls return it until the
			// entry is removed; a null database works as a key, since HashMap allows one null key.
			String id = srdcCriticalEventsIdMap.get(db);
			if (id == null) {
				id = Utilities.getCollectionLogId();
				srdcCriticalEventsIdMap.put(db, id);
			}
			return id;
		}

		/** Database of a file without one recorded: the db_unique_name of its ADR path (diag/rdbms/<db>/...), else its instance. */
		public static String getDbForSRDC(FileEntity fileEntity) {
			// Splits on the platform separator, quoted so a Windows backslash is taken literally
			// instead of as a regex escape.
			String[] parts = fileEntity.getFileName().split(Pattern.quote(File.separator));
			// Starting at 1 keeps parts[i - 1] in range and i + 1 < length needs a name after
			// rdbms; e.g. /u01/app/oracle/diag/rdbms/orcl/orcl1/trace/alert.log splits to "", u01,
			// app, oracle, diag, rdbms, orcl, and so on, and the match at index 5 returns orcl.
			for (int i = 1; i + 1 < parts.length; i++) {
				if (parts[i].equals("rdbms") && parts[i - 1].equals("diag"))
					return parts[i + 1];
			}
			// With no diag/rdbms pair the instance is used, and a null instance gives an empty
			// string.
			return (fileEntity.getInstance() == null) ? "" : fileEntity.getInstance();
		}

		/**
		 * Asks the master node for the merged collection open in the cluster
		 * ("host:getMergedCollection:collId", reply "initiatingNode:collectionId" or "NULL") and joins it:
		 * MCInitiatingNode/MCCollectionID are set and this node's events for collId move under its id.
		 */
		public static synchronized void registerForMergedCollection(String collId) {
			String master = master_node;
			// Only a node other than the master asks; on the master, or with no master known, the
			// merged-collection fields keep their values. The remote request runs under the class
			// lock, so other synchronized methods wait for the reply.
			if (master != null && !master.equalsIgnoreCase(myhostname)) {
				// The request joins host, verb and id with colons, e.g.
				// node2:getMergedCollection:abc.
				String reply = Utilities.processRequestOnRemoteNode(master, myhostname + ":getMergedCollection:" + collId);
				// A null or "NULL" reply becomes an empty array; limit 2 keeps further colons in
				// the id, so "node1:abc:1" gives node node1 and id abc:1.
				String[] mc = (reply == null || reply.trim().equals("NULL")) ? new String[0] : reply.trim().split(":", 2);
				// A reply without a colon or with an empty side clears both fields instead of
				// keeping an earlier merged collection.
				if (mc.length == 2 && !mc[0].isEmpty() && !mc[1].isEmpty()) {
					MCInitiatingNode = mc[0];
					MCCollectionID = mc[1];
				} else {
					MCInitiatingNode = null;
					MCCollectionID = null;
				}
			}
			// Moves the events filed under collId to the merged id, appending to any list already
			// there; nothing moves when the ids match, no merged collection is known or collId is
			// null.
			if (MCInitiatingNode != null && MCCollectionID != null && collId != null && !collId.equals(MCCollectionID)) {
				// Holding the class lock keeps addToCriticalEvents from filing a new event under
				// collId between this remove and the addAll.
				List<EventMapEntity> mine = localEventsForMC.remove(collId);
				// A null list means no events were filed under collId, and nothing is created
				// under the merged id.
				if (mine != null)
					localEventsForMC.computeIfAbsent(MCCollectionID, k -> new CopyOnWriteArrayList<EventMapEntity>()).addAll(mine);
			}
		}

		/**
		 * Clears both merged-collection fields on every call; events are dropped only for a
		 * non-null id, because ConcurrentHashMap.remove(null) throws NullPointerException.
		 */
		public static synchronized void resetMergedCollectionVariables(String mcCollectionId) {
			MCInitiatingNode = null;
			MCCollectionID = null;
			if (mcCollectionId != null)
				localEventsForMC.remove(mcCollectionId);
		}

		/** Resets one merged-collection variable for a collection id (only "localEventsForMC" is kept per id). */
		public static synchronized void resetMergedCollectionVariables(String collectionId, String variable) {
			// Any variable name other than localEventsForMC does nothing, and unlike the
			// one-argument form the initiating node and collection id fields are left as they are.
			if ("localEventsForMC".equals(variable) && collectionId != null)
				localEventsForMC.remove(collectionId);
		}

		// ---- inventory and index
		public static Map<String, BlockingQueue<LuceneDocument>> indexDocumentsQueue = new ConcurrentHashMap<String, BlockingQueue<LuceneDocument>>();
		public static Map<String, TFAIndexerThread> queue_indexer_thread_hash = new ConcurrentHashMap<String, TFAIndexerThread>();
		/**
		 * synchronizedMap locks each single call; iterating it needs a synchronized block on the
		 * map itself.
		 */
		public static Map<String, TFAPluginNotification> notification_plugins_thread_hash = Collections.synchronizedMap(new HashMap<String, TFAPluginNotification>());
		/**
		 * volatile so a value set by one thread is seen by others on their next read.
		 */
		public static volatile boolean fixIndexCorruption;
		public static volatile boolean inventoryAborted;
		public static volatile boolean invalidateBDB;
		public static boolean dumpInventoryData;
		public static long DBfileCount;
		public static long DBfileSize;
		public static List<String> directoriesWithNoMappings = new CopyOnWriteArrayList<String>();

		// ---- ISA / dbutl handlers and catalogs
		public static Map<String, String> dbUtlHandlerHash = new ConcurrentHashMap<String, String>();
		public static Map<String, String> dbUtlCrsResourceHash = new ConcurrentHashMap<String, String>();
		public static Map<String, String> dbUtlDbCacheHash = new ConcurrentHashMap<String, String>();
		/**
		 * From here the catalogs are plain HashMaps and ArrayLists without locking of their own,
		 * unlike the three concurrent maps above.
		 */
		public static Map<String, String> dbUtlDataTypeQryHash = new HashMap<String, String>();
		public static Map<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap<String, HashMap<String, String>>();
		public static Map<String, HashMap<String, String>> dbUtlProfAllMembersHash = new HashMap<String, HashMap<String, String>>();
		public static Map<String, HashMap<String, String>> dbUtlProfMembersHash = new HashMap<String, HashMap<String, String>>();
		public static Map<String, List<String>> dbUtlCacheKeys = new HashMap<String, List<String>>();
		public static Map<String, List<String>> dbUtlDataTypeDependencies = new HashMap<String, List<String>>();
		public static Map<String, List<String>> dbUtlCrsDataTypeDependencies = new HashMap<String, List<String>>();
		public static Map<String, List<String>> dbUtlProfilesList = new HashMap<String, List<String>>();
		public static Map<String, String> dbUtlProfTimeCatHash = new HashMap<String, String>();
		public static Map<String, String> dbUtlProfPurgeTimeCatHash = new HashMap<String, String>();
		public static Map<String, TFADbUtlTimeList<Double, String, Integer>> dbUtlSchedList = new HashMap<String, TFADbUtlTimeList<Double, String, Integer>>();
		public static Map<String, TFADbUtlResourceList<String, Integer>> dbUtlResTimeCatHash = new HashMap<String, TFADbUtlResourceList<String, Integer>>();
		public static Map<String, TFADbUtlIncidentTypeList<String, Integer>> dbUtlIncidentTypeList = new HashMap<String, TFADbUtlIncidentTypeList<String, Integer>>();
		public static Map<String, List<HashMap<String, String>>> dbUtlCrsProfileList = new HashMap<String, List<HashMap<String, String>>>();
		public static Map<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList = new HashMap<String, List<HashMap<String, String>>>();
		public static Map<String, String> dbUtlSqlTickerDataTypes = new HashMap<String, String>();
		public static List<String> dbUtlProfileOrderList = new ArrayList<String>();
		public static List<String> dbUtlResourcesList = new ArrayList<String>();
		public static List<String> tfaDbUtlDataTypesList = new ArrayList<String>();
		public static List<String> tfaDbUtlScoreDataTypesList = new ArrayList<String>();
		public static List<String> tfaDbUtlCrsDataTypesList = new ArrayList<String>();
		/**
		 * Copy-on-write, so it can be iterated while entries are added.
		 */
		public static List<String[]> cronList = new CopyOnWriteArrayList<String[]>();
		public static boolean dbUtlAsmDiskgroupSetup;
		public static String dbUtlOracleOwnerAsm;
		public static String dbUtlOracleSidAsm;
		/**
		 * Starts null, unlike the catalogs above, until a caller assigns a map.
		 */
		public static Map<String, String> mimicResDelDataHash;
		public static String mimicResDelDataType;

		/** Score chain: score data type -> the next one, "done" ends it. No ISA catalog states it, so it is empty. */
		public static Map<String, String> dbUtlScoreHash = new HashMap<String, String>();
		/** Score viewer rows: {level, mode ("open"/"close"), score data type}; empty, as dbUtlScoreHash. */
		public static final String[][] dbUtlScoreLevels = {};
		/**
		 * Column indexes into each dbUtlScoreLevels row: row[dbUtlScoreLevelsMode] is the open or
		 * close mode, row[dbUtlScoreLevelsCurrScore] the score data type.
		 */
		public static final int dbUtlScoreLevelsLevel = 0;
		public static final int dbUtlScoreLevelsMode = 1;
		public static final int dbUtlScoreLevelsCurrScore = 2;

		public static int tfaDbUtlPurgeAge;
		public static String tfaDbUtlPurgeMode;
		public static int tfaDbUtlCrsProfileDelay;
		private static int tfaDbUtlPurgeThreadDelay, tfaDbUtlCrsProfileCycle;
		/**
		 * volatile so a flag flipped by one worker thread is seen by the others on their next
		 * read; each setter is a plain write with no check of the old value.
		 */
		private static volatile boolean tfaDbUtlCrsShutdown, tfaDbUtlFreshRestartInProgress, tfaDbUtlCrsProfileRan,
				tfaDbUtlCrsRuntimeRan, dbUtProfilelDone, dbUtlRuntimeDone, pauseEventViewer;
		/**
		 * Start as empty strings rather than null, so the getters below return non-null until a
		 * caller sets null.
		 */
		private static String tfaDbUtlScoreThreadResType = "", tfaDbUtlScoreThreadKeyName = "",
				tfaDbUtlScoreThreadKeyValue = "", tfaDbUtlThreadCat = "", tfaDbUtlThreadCmd = "";
		/** CRS handlers completed since the last clearCrsHandlers(). */
		private static final Set<String> crsHandlersCompleted = new CopyOnWriteArraySet<String>();

		public static void setTfaDbUtlPurgeAge(int i) { tfaDbUtlPurgeAge = i; }
		public static void setTfaDbUtlPurgeMode(String s) { tfaDbUtlPurgeMode = s; }
		public static void setTfaDbUtlCrsProfileDelay(int i) { tfaDbUtlCrsProfileDelay = i; }
		public static void setTfaDbUtlPurgeThreadDelay(int i) { tfaDbUtlPurgeThreadDelay = i; }
		public static int getTfaDbUtlPurgeThreadDelay() { return tfaDbUtlPurgeThreadDelay; }
		public static void setTfaDbUtlCrsProfileCycle(int i) { tfaDbUtlCrsProfileCycle = i; }
		/** CRS is off when this host has no CRS home. */
		public static boolean isTfaDbUtlCrsOff() { return Properties.getCRSHome() == null; }
		/**
		 * The shutdown flag is stored and set by callers, separate from isTfaDbUtlCrsOff, which
		 * asks Properties for a CRS home on every call.
		 */
		public static void setTfaDbUtlCrsShutdown(boolean b) { tfaDbUtlCrsShutdown = b; }
		public static boolean isTfaDbUtlCrsShutdown() { return tfaDbUtlCrsShutdown; }
		public static void setTfaDbUtlFreshRestartInProgress(boolean b) { tfaDbUtlFreshRestartInProgress = b; }
		public static boolean isTfaDbUtlFreshRestartInProgress() { return tfaDbUtlFreshRestartInProgress; }
		public static void setTfaDbUtlCrsProfileRan(boolean b) { tfaDbUtlCrsProfileRan = b; }
		public static boolean getTfaDbUtlCrsProfileRan() { return tfaDbUtlCrsProfileRan; }
		public static void setTfaDbUtlCrsRuntimeRan(boolean b) { tfaDbUtlCrsRuntimeRan = b; }
		public static boolean getTfaDbUtlCrsRuntimeRan() { return tfaDbUtlCrsRuntimeRan; }
		public static void setDbUtProfilelDone(boolean b) { dbUtProfilelDone = b; }
		public static void setDbUtlRuntimeDone(boolean b) { dbUtlRuntimeDone = b; }
		public static void setPauseEventViewer(boolean b) { pauseEventViewer = b; }
		public static void setTfaDbUtlScoreThreadResType(String s) { tfaDbUtlScoreThreadResType = s; }
		public static String getTfaDbUtlScoreThreadResType() { return tfaDbUtlScoreThreadResType; }
		public static void setTfaDbUtlScoreThreadKeyName(String s) { tfaDbUtlScoreThreadKeyName = s; }
		public static String getTfaDbUtlScoreThreadKeyName() { return tfaDbUtlScoreThreadKeyName; }
		public static void setTfaDbUtlScoreThreadKeyValue(String s) { tfaDbUtlScoreThreadKeyValue = s; }
		public static String getTfaDbUtlScoreThreadKeyValue() { return tfaDbUtlScoreThreadKeyValue; }
		public static void setTfaDbUtlThreadCat(String s) { tfaDbUtlThreadCat = s; }
		public static String getTfaDbUtlThreadCat() { return tfaDbUtlThreadCat; }
		public static void setTfaDbUtlThreadCmd(String s) { tfaDbUtlThreadCmd = s; }
		public static String getTfaDbUtlThreadCmd() { return tfaDbUtlThreadCmd; }

		/**
		 * Removing an absent data type does nothing; a null one throws NullPointerException, as
		 * ConcurrentHashMap takes no null keys.
		 */
		public static void removeDbUtlHandlerHash(String dataType) { dbUtlHandlerHash.remove(dataType); }

		/** Forgets which CRS handlers completed, before the CRS profiles are queried again. */
		public static void clearCrsHandlers() { crsHandlersCompleted.clear(); }

		/** Records a completed CRS handler. */
		public static void setHandlerCompleted(String dataType) { crsHandlersCompleted.add(dataType); }
	}
}
