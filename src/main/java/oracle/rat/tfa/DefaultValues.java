/*
 * Holds the built-in default for each configuration property name, filled once by the static
 * initializer when the class is first loaded. Every value is kept as a string, so numbers and
 * booleans such as "50" or "true" must be parsed by whoever reads them. Most entries are fixed
 * literals, but consolidate_events depends on Properties.envType at load time, and every logger
 * name from TFACLogger receives a default of "INFO" at the end.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public final class DefaultValues
{
  /**
   * A public, unwrapped HashMap, so any class can read or change the defaults after load, and all
   * readers share this one instance.
   */
  public static final Map<String, String> configPropertiesDefaults =
    new HashMap<String, String>();
  /**
   * Statement order matters only where keys repeat: a later put replaces the value from an earlier
   * put of the same key, so each key ends with the value of its last put.
   */
  static
  {
    configPropertiesDefaults.put("maxLogSize", "50");
    configPropertiesDefaults.put("maxLogCount", "10");
    configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
    configPropertiesDefaults.put("inventoryThreadPoolSizeOffline", "10");
    configPropertiesDefaults.put("inventoryThreadPoolSize", "1");
    configPropertiesDefaults.put("rtscan", "true");
    configPropertiesDefaults.put("diskUsageMon", "false");
    configPropertiesDefaults.put("odscan", "true");
    configPropertiesDefaults.put("trimfiles", "true");
    configPropertiesDefaults.put("trimsize", "500000");
    configPropertiesDefaults.put("autodiagcollect", "true");
    configPropertiesDefaults.put("minTimeForAutoDiagCollection", "300");
    configPropertiesDefaults.put("collectAllDirsByFile", "true");
    // Each per-area trace level key, and the plain traceLevel key, defaults to "1".
    configPropertiesDefaults.put("inventorytraceLevel", "1");
    configPropertiesDefaults.put("collectiontraceLevel", "1");
    configPropertiesDefaults.put("scantraceLevel", "1");
    configPropertiesDefaults.put("othertraceLevel", "1");
    configPropertiesDefaults.put("isatraceLevel", "1");
    configPropertiesDefaults.put("handlertraceLevel", "1");
    configPropertiesDefaults.put("traceLevel", "1");
    configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
    configPropertiesDefaults.put("internalSearchString", "true");
    configPropertiesDefaults.put("maxCoreFileSize", "50");
    configPropertiesDefaults.put("maxCoreCollectionSize", "500");
    configPropertiesDefaults.put("maxFileCollectionSize", "1024");
    configPropertiesDefaults.put("maxZipSize", "2048");
    configPropertiesDefaults.put("autoPurge", "true");
    configPropertiesDefaults.put("minFileAgeToPurge", "12");
    configPropertiesDefaults.put("maxFileAgeToPurge", "1440");
    configPropertiesDefaults.put("publicIp", "false");
    configPropertiesDefaults.put("purgeFrequency", "4");
    configPropertiesDefaults.put("minPossibleSpaceForPurge", "1024");
    configPropertiesDefaults.put("minSpaceForRTScan", "500");
    configPropertiesDefaults.put("diskUsageMonInterval", "60");
    configPropertiesDefaults.put("ThreadDumpInterval", "60");
    configPropertiesDefaults.put("ThreadDumpFrequency", "3");
    configPropertiesDefaults.put("language", "en");
    configPropertiesDefaults.put("encoding", "UTF-8");
    configPropertiesDefaults.put("country", "US");
    configPropertiesDefaults.put("granulartracing", "false");
    // Kept as text in hex notation; converting it to a number is left to the reader.
    configPropertiesDefaults.put("debugmask", "0x000000");
    configPropertiesDefaults.put("debugips", "false");
    configPropertiesDefaults.put("tfaIpsPoolSize", "5");
    configPropertiesDefaults.put("ignoreEventsInADE", "true");
    // These path and domain values are fixed strings set at load time, not read from the
    // environment.
    configPropertiesDefaults.put("2025_BI_INSTANCE_HOME", "/u01/APPLTOP/instance/BIInstance");
    configPropertiesDefaults.put("2025_INSTANCE_HOME", "/u01/APPLTOP/instance");
    configPropertiesDefaults.put("2025_BI_DOMAIN_NAME", "BIDomain");
    configPropertiesDefaults.put("FUSION_APPS_HOME", "/u01/APPLTOP/fusionapps");
    configPropertiesDefaults.put("1479_INSTANCE_HOME", "/u01/APPLTOP/instance");
    configPropertiesDefaults.put("1479_BI_DOMAIN_NAME", "BIDomain");
    // One comma-separated string; readers must split it on commas to get the four protocol names.
    configPropertiesDefaults.put("restrictedProtocols", "SSLv3,SSLv2Hello,TLSv1,TLSv1.1");
    configPropertiesDefaults.put("skipScanThreshold", "100");
    configPropertiesDefaults.put("collectTrm", "false");
    configPropertiesDefaults.put("collectionPeriod", "1");
    configPropertiesDefaults.put("diagStartWait", "60");
    // The default is the literal word "none", not an empty or null value.
    configPropertiesDefaults.put("redact", "none");
    configPropertiesDefaults.put("chanotification", "true");
    configPropertiesDefaults.put("chaautocollect","false");
    configPropertiesDefaults.put("tfaDbUtlPurgeThreadDelay", "60");
    // Set the tfaDbUtlPurgeAge default value (1 week = 604800 secs)
    configPropertiesDefaults.put("tfaDbUtlPurgeAge", "604800");
    // Support tfactl purge mode
    // Default mode: profile
    configPropertiesDefaults.put("tfaDbUtlPurgeMode", "profile");
    // Index recovery mode
    configPropertiesDefaults.put("indexRecoveryMode", "recreate");
    // From here, most limit keys are followed by a related key ending in ".samples", for example
    // disk.threshold with disk.samples or cdb.backupstatus with cdb.backup.samples.
    configPropertiesDefaults.put("disk.threshold", "90");
    configPropertiesDefaults.put("disk.samples", "2");
    configPropertiesDefaults.put("mem.util", "80");
    configPropertiesDefaults.put("mem.util.samples", "4");
    configPropertiesDefaults.put("mem.free", "20480");
    configPropertiesDefaults.put("mem.free.samples", "2");
    configPropertiesDefaults.put("mem.swaptotal", "24");
    configPropertiesDefaults.put("mem.swaptotal.samples", "2");
    configPropertiesDefaults.put("mem.swapfree", "5120");
    configPropertiesDefaults.put("mem.swapfree.samples", "2");
    configPropertiesDefaults.put("mem.swaputl","10");
    configPropertiesDefaults.put("mem.swaputl.samples", "2");
    configPropertiesDefaults.put("cpu.usr", "98");
    configPropertiesDefaults.put("cpu.usr.samples", "2");
    configPropertiesDefaults.put("cpu.sys", "50");
    configPropertiesDefaults.put("cpu.sys.samples", "30");
    configPropertiesDefaults.put("cpu.io", "20");
    configPropertiesDefaults.put("cpu.io.samples", "30");
    configPropertiesDefaults.put("cpu.idle", "20");
    configPropertiesDefaults.put("cpu.idle.samples", "2");
    configPropertiesDefaults.put("cpu.util", "80");
    configPropertiesDefaults.put("cpu.util.samples", "2");
    configPropertiesDefaults.put("cdb.backupstatus", "1");
    configPropertiesDefaults.put("cdb.backup.samples", "1"); 
    configPropertiesDefaults.put("cdb.backupmissing","1");
    configPropertiesDefaults.put("cdb.backupmissing.samples", "120");
    configPropertiesDefaults.put("arc.backupstatus", "1");
    configPropertiesDefaults.put("arc.backup.samples", "1");
    configPropertiesDefaults.put("arc.backupmissing","1");
    configPropertiesDefaults.put("arc.backupmissing.samples", "20");
    configPropertiesDefaults.put("telemetry","false");
    configPropertiesDefaults.put("analyze","false");
    configPropertiesDefaults.put("actionrestartlimit","30");
    configPropertiesDefaults.put("discovery","true");
    configPropertiesDefaults.put("inventory","true");
    configPropertiesDefaults.put("scanacfslog","false");
    configPropertiesDefaults.put("scanvarlog","false");
    configPropertiesDefaults.put("scanacfseventlog","false");
    configPropertiesDefaults.put("queryAPI", "true");
    configPropertiesDefaults.put("scandiskmon", "false");
    configPropertiesDefaults.put("collection.isa", "true");
    configPropertiesDefaults.put("clustereventmonitor", "true");
    configPropertiesDefaults.put("indexInventory", "false");
    configPropertiesDefaults.put("AlertLogLevel", "ALL");
    configPropertiesDefaults.put("UserLogLevel", "ALL");
    configPropertiesDefaults.put("BaseLogPath", "ERROR");
    // Stored as the string "0", so readers comparing it must parse it or compare text.
    configPropertiesDefaults.put("firstDiscovery", "0");
    configPropertiesDefaults.put("unreachablenodeSleepTime", "300");
    configPropertiesDefaults.put("unreachablenodeTimeOut", "3600");
    // floodcontrol is the on/off switch; the fc.limit, fc.limitTime and fc.pauseTime values that
    // follow are numbers held as text like every other entry.
    configPropertiesDefaults.put("floodcontrol","true");
    configPropertiesDefaults.put("fc.limit", "3");
    configPropertiesDefaults.put("fc.limitTime", "60");
    configPropertiesDefaults.put("fc.pauseTime", "120");
    configPropertiesDefaults.put("chmdataapi", "true");
    configPropertiesDefaults.put("generateZipMetadataJson", "true");
    configPropertiesDefaults.put("ipsAlertlogTrimsizeMB", "20");
    configPropertiesDefaults.put("autosynccertificates","true");
    configPropertiesDefaults.put("floodcontrol_events","false");
    configPropertiesDefaults.put("collectonsystemstate","true");
    configPropertiesDefaults.put("chmretention","true");
    configPropertiesDefaults.put("maxcompliancesize","150");
    configPropertiesDefaults.put("maxcomplianceruns","30");
    configPropertiesDefaults.put("sqltickerdelay","3");
    configPropertiesDefaults.put("minSpaceToRunTFA","20");
    // envType is checked for null before equals so an unset value falls through to "false";
    // because this runs in the static initializer, the choice is fixed by envType's value when
    // DefaultValues first loads, and a later change to envType does not alter it.
    if(Properties.envType != null && Properties.envType.equals("DBCS"))
      configPropertiesDefaults.put("consolidate_events","true");
    else
      configPropertiesDefaults.put("consolidate_events","false");

    // Runs last, so if a logger name matched an earlier key its default would become "INFO";
    // repeated logger names collapse into a single entry.
    for (String logger : TFACLogger.getLoggerMap().values())
    {
      configPropertiesDefaults.put(logger, "INFO");
    }
  }
}
