package oracle.rat.tfa.handlers;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TelemetryStateChange;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

public class TelemetryHandler
{
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static DateFormat    bkupFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static DateFormat minFormat = new SimpleDateFormat("mm");
    private static String crsHome       = Properties.getCRSHome();
    private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
    private static String clusterName;
    private static List<HashMap<String, String>> incidents;
    private static Set<String> globalDgOperations = new HashSet<String>();

    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> crsResHash = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>();
    private static List<Thread> workers;
    private static HashMap<String, Object> metadata;
    private static HashMap<String, MetricStatus> metricStatus = new
            HashMap<String, MetricStatus>();
    private static HashMap<String, Object> resourcePrevState = new HashMap<String, Object>();
    private static HashMap<String, Object> resourceCurrState = new HashMap<String, Object>();
    private static int prevDiskSignature = 0;
    private static int currDiskSignature = 0;
    private static final boolean ONLINE = true;
    private static final boolean OFFLINE = false;
    private static boolean doCollectionStatus = true;
    private static boolean blackoutStatus = false;
    private static String blackoutComment = "";
    private static String databaseRole = "PRIMARY";
    private static ConcurrentHashMap<String, String> resourceStatusHash = new ConcurrentHashMap<String, String>();
    private static Date incidentsLastCheck = null;
    private static boolean virtualBlackOut = false;
    private static ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>> prevTelemetryEventsPool = new
            ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    private static ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>> currentTelemetryEventsPool = new
            ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    private static HashMap<String, String> mapDbKeys = new HashMap<String, String>();
    private static boolean firstTelemetryRun = false;

    static {
        Properties.getInstance();
        clusterName = Properties.getClusterName();
    }

    public static void telemetryCleanUp() {
        // empty existing pool
        prevTelemetryEventsPool = new ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    }

    public static boolean addEventToTelemetryEventsPool(String message) {
        if (message == null) {
            return false;
        }
        return addEventToTelemetryEventsPool(JSONUtil.getJSONFields(message));
    }

    public static boolean addEventToTelemetryEventsPool(HashMap<String, String> dataHash) {
        boolean isaddedtotelemetrypool = false;
        if (dataHash == null) {
            return isaddedtotelemetrypool;
        }
        if (Global.kvBool.get("telemetry") && firstTelemetryRun) {
            // check if this records timestamp is too old
            boolean isOldRecord = false;
            try {
                Date recordTimeStamp = dateFormat.parse(dataHash.get("timestamp"));
                Date recordTimeStampThreshold = Utilities.addToCurrentTime("-1M"); // records before this threshold are considered old
                isOldRecord = recordTimeStamp.before(recordTimeStampThreshold);
            } catch (ParseException | NullPointerException e) {
                TFACLogger.isalogger.error("Time check failed, not indexing event: " + dataHash.toString(), e);
                return isaddedtotelemetrypool;
            }
            if (isOldRecord) {
                TFACLogger.isalogger.info("Not indexing old event: " + dataHash.toString());
                return isaddedtotelemetrypool;
            }
            String component = null;
            if (dataHash.get("data_type") == null) {
                return isaddedtotelemetrypool;
            }
            if (dataHash.get("data_type").equals("event")) {
                component = dataHash.get("component");
            } else if (dataHash.get("data_type").equals("cstate")) {
                component = "cstate";
            }
            if (component != null) {
                String key = component.toUpperCase();
                // check if there is a blackout for the record and add metadata if there is
                Blackout.BlackoutInformation blackout = getBlackoutForEventInTelemetryEventsPool(key, dataHash);
                HashMap<String, String> record = addBlackoutDataToRecord(blackout, dataHash);
                if (!prevTelemetryEventsPool.containsKey(key)) {
                    prevTelemetryEventsPool.put(key, new ArrayList<ConcurrentHashMap<String, String>>());
                }
                prevTelemetryEventsPool.get(key).add(new ConcurrentHashMap<String, String>(record));
                TFACLogger.isalogger.info("Indexing event to telemetry events pool: " + record.toString());
                isaddedtotelemetrypool = true;
            }
        }
        return isaddedtotelemetrypool;
    }

    public static Blackout.BlackoutInformation getBlackoutForEventInTelemetryEventsPool(String component, HashMap<String, String> record) {
        if (component == null || record == null) {
            TFACLogger.isalogger.warn("Invalid arguments provided component: " + component + " record: " + record);
            return null;
        }
        // map the event to check for an applicable blackout
        String target = null;
        if (component.equals("DBAASAPI")) {
            target = "DYN";
        }
        else if (component.equals("CHA")) {
            target = "DYN";
        }
        else if (component.equals("MYSQLMPS")) {
            target = "DYN";
        }
        else if (component.equals("RDBMS")) {
            target = "DATABASE";
        }
        else if (component.equals("ASM")) {
            target = "ASM";
        }
        else if (component.equals("ATP")) {
            target = "DYN";
        }
        else if (component.equals("CRS")) {
            target = "CRS";
        }
        else if (component.equals("RHPFPE")) {
            target = "DYN";
        }
        if (target == null) {
            return null; // component has no blackout target
        }
        String targetIdKey;
        targetIdKey = target;
        String database = record.get("database");
        if (component.equals("DBAASAPI") && (database != null)) {
            if (mapDbKeys.containsKey(database.toUpperCase())) {
                // probably a dbunique name
                record.put("database", database);
                targetIdKey = "database";
            } else {
                String key = "DBNAME:" + database.toUpperCase();
                if (mapDbKeys.containsKey(key)) {
                    // map db name to unique name
                    record.put("database", mapDbKeys.get(key));
                    targetIdKey = "database";
                }

            }
        }
        Blackout.BlackoutInformation blackout = BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(targetIdKey, record);
        if (component.equals("DBAASAPI") && (database != null)) {
            // map db back to original value
            record.put("database", database);
        }
        return blackout;
    }

    private static HashMap<String, String> addBlackoutDataToRecord(Blackout.BlackoutInformation blackout, HashMap<String, String> record) {
        if (record == null) {
            return record;
        }
        if (blackout != null) {
            // add blackout data to metadata
            record.put("blackout_status", "true");
            record.put("blackout_comment", "Target " + blackout.getTarget() + " : " + blackout.getEvent() + " - " +
                    blackout.getReason());
            record.put("do_collection_status", String.valueOf(blackout.doCollection()));
        } else {
            // add defaults to metadata
            record.put("blackout_status", "false");
            record.put("blackout_comment", "");
            record.put("do_collection_status", "true");
        }
        return record;
    }

    //[[condition_column1,value1],[condition_column2,value2]...]
    private static List<HashMap<String, String>> getEventsFromCurrentTelemetryEventsPool(String[][] conditions) {
        HashMap<String, String> condition = new HashMap<String, String>();
        List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        if (conditions == null) {
            return records;
        }
        for (int i = 0; i < conditions.length; i++) {
            condition.put(conditions[i][0], conditions[i][1]);
        }
        String key = null;
        if (condition.get("data_type").equals("cstate")) {
            key = "cstate";
        } else {
            key = condition.get("component");
        }
        if (key == null || !currentTelemetryEventsPool.containsKey(key.toUpperCase())) {
            return records;
        }
        for (ConcurrentHashMap<String, String> record : currentTelemetryEventsPool.get(key.toUpperCase())) {
            boolean isapplicable = true;
            for (String col : condition.keySet()) {
                String sr = condition.get(col);
                String tr = record.get(col);
                if (sr != null && !sr.isEmpty() && (tr == null || !tr.equalsIgnoreCase(condition.get(col)))) {
                    isapplicable = false;
                    break;
                }
            }
            if (!isapplicable) {
                continue;
            }
            HashMap<String, String> rec = new HashMap<String, String>(record);
            records.add(rec);
        }
        return records;
    }

    private static void setCurrentTelemetryEventsPool() {
        // clear existing current telemetry pool
        currentTelemetryEventsPool.clear();
        currentTelemetryEventsPool = prevTelemetryEventsPool;
        prevTelemetryEventsPool = new ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    }

    public static String getResourceStatusHash(String type){
        if(!resourceStatusHash.containsKey(type)){
            resourceStatusHash.put(type, "ready");
        }
        return resourceStatusHash.get(type);
    }

    public static void setResourceStatusHash(String type, String status){
        resourceStatusHash.put(type, status);
    }

    public static void clearCrsResHash(){
        crsResHash = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>();
    }

    public static void setCrsResHash(String type, HashMap<String, HashMap<String, String>> value){
        crsResHash.put(type, nestedHashToConcurrentHash(value));
    }

    public static void setCrsResHash(String type, ConcurrentHashMap<String, ConcurrentHashMap<String, String>> value){
        crsResHash.put(type, value);
    }

    public static HashMap<String, HashMap<String, HashMap<String, String>>> getCrsResHashMap(){
        return dblNestedConcurrentHashToHash(crsResHash);
    }

    public static HashMap<String, HashMap<String, String>> getCrsResHashMap(String type){
        if(!crsResHash.containsKey(type)){
            crsResHash.put(type, new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>());
        }
        HashMap<String, HashMap<String, String>> returnMap = nestedConcurrentHashToHash(crsResHash.get(type));
        return returnMap;
    }

    public static List<HashMap<String, String>> getCrsResHash(String type){
        List<HashMap<String, String>> returnList = new ArrayList<HashMap<String,String>>();
        if(!crsResHash.containsKey(type))
        {
            crsResHash.put(type, new ConcurrentHashMap<String, ConcurrentHashMap<String,String>>());
        }

        returnList = new ArrayList<HashMap<String, String>>(nestedConcurrentHashToHash(crsResHash.get(type)).values());
        return returnList;
    }

    //This fn gets all the events of a type indexed in memory
    public static HashMap<String, HashMap<String, String>> getAllInMem(String data_type) {
        if (data_type == null) {
            return null;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
            return dataHash;
        }
        return null;
    }

    //This fn gets all the events of a particular type indexed in memory and returns a copy
    public static HashMap<String, HashMap<String, String>> getAllInMemCopy(String data_type) {
        if (data_type == null) {
            return null;
        }
        HashMap<String, HashMap<String, String>> dataHash = null;
        dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
			return dataHash;
        }
        return null;
    }

    // Description: Check in memory store for all events with a type_name key containing partial_key
    // Returns this matched map
    public static HashMap<String, HashMap<String, String>> getByPartialKeyInMem(String data_type, String partial_key) {
        if (data_type == null || partial_key == null || partial_key.length() <= 0) {
            return null;
        }
        HashMap<String, HashMap<String, String>> dataHash = null;
        dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
            // remove all the keys that do not match the pattern, remaining map
            // therefore contains all the keys that match the pattern
            dataHash.keySet().removeIf(key -> !key.matches("(?i:.*" + partial_key.replace("|", "\\|") + ".*)"));
            return dataHash;
        }
        return null;
    }

    // Description: get an event with the key type_name from memory
    // Returns DataRecord corresponding to specification
    public static HashMap<String, String> getInMem(String data_type, String type_name) {
        if (data_type == null || type_name == null) {
            return null;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null && dataHash.containsKey(type_name)) {
            return dataHash.get(type_name);
        }
    return null;
    }

    public static HashMap<String, HashMap<String, HashMap<String, String>>> dblNestedConcurrentHashToHash(
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> input) {
        HashMap<String, HashMap<String, HashMap<String, String>>> ret = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        // convert into a HashMap
        for (String key : input.keySet()) {
            ret.put(key, new HashMap<String, HashMap<String, String>>(nestedConcurrentHashToHash(input.get(key))));
        }
        return ret;
    }

    public static HashMap<String, HashMap<String, String>> nestedConcurrentHashToHash(
            ConcurrentHashMap<String, ConcurrentHashMap<String, String>> input) {
        HashMap<String, HashMap<String, String>> ret = new HashMap<String, HashMap<String, String>>();
        // convert into a HashMap
        input.forEach((key, value) -> {ret.put(key, new HashMap<String, String>(value)); // copy each inner map
        });
        return ret;
    }

    public static ConcurrentHashMap<String, ConcurrentHashMap<String, String>> nestedHashToConcurrentHash(
            HashMap<String, HashMap<String, String>> input) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, String>> ret = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();
        // convert into a ConcurrentHashMap
        input.forEach((key, value) -> {ret.put(key, new ConcurrentHashMap<String, String>(value)); // copy each inner map
        });
        return ret;
    }

    // Description:
    // Events from the given recordsMap are upserted into memory
    public static boolean insertInMem(String data_type, HashMap<String, HashMap<String, String>> recordsMap) {
        if (data_type == null || recordsMap == null) {
            return false;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash == null || recordsMap.size() <= 0) {
            // can't index anything into memory if the given map is empty
            return false;
        }
        TFACLogger.isalogger.debug(
                "TelemetryHandler insertInMem data_type: " + data_type + " dataHash: " + recordsMap.entrySet());
        dataHash.putAll(recordsMap);
        setCrsResHash(data_type, dataHash);
        return true;
    }

    public static boolean upsertInMem(String data_type, String key, HashMap<String, String> dataRecord) {
        if (data_type == null || key == null || dataRecord == null) {
            return false;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        HashMap<String, String> existingMap = null;
        TFACLogger.isalogger.debug(
                "TelemetryHandler upsertInMem input : " + data_type + "," + key + "," + dataRecord.entrySet());
        if (dataHash == null || dataRecord.size() <= 0) {
            // can't index anything into memory if the given map is empty
            return false;
        }
        if (dataHash.containsKey(key)) {
            existingMap = dataHash.get(key);
            if (existingMap != null) {
                Set<String> keys = dataRecord.keySet();
                for (String ek : keys) {
                    if (ek == null) {
                        continue;
                    }
                    if (existingMap.containsKey(ek)) {
                        // an existing db_unique_name is kept as it is
                        if (ek.equalsIgnoreCase("db_unique_name"))
                            continue;

                        existingMap.put(ek, dataRecord.get(ek));
                    } else {
                        existingMap.put(ek, dataRecord.get(ek));
                    }
                }
            } else {
                TFACLogger.isalogger.debug("TelemetryHandler runtimemap was null for " + data_type);
                return false;
            }
        } else
            existingMap = dataRecord;
        dataHash.put(key, new HashMap<String, String>(existingMap));
        setCrsResHash(data_type, dataHash);
        return true;
    }

    // Description: Delete a key with the specific type_name if present in memory
    // Returns boolean to denote success or otherwise
    public static boolean deleteInMem(String data_type, String type_name) {
        if (data_type == null || type_name == null) {
            return false;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
            if (dataHash.containsKey(type_name)) {
                dataHash.remove(type_name);
                setCrsResHash(data_type, dataHash);
                TFACLogger.isalogger
                        .debug("TelemetryHandler deleteInMem data_type=" + data_type + ", key=" + type_name);
				return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Description: Check in memory store for all events with a type_name key containing partial_key
    // and delete these events
    // Returns boolean to denote success or otherwise
    public static boolean deleteByPartialKeyInMem(String data_type, String partial_key) {
        if (data_type == null || partial_key == null) {
            return false;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
            int previous_size = dataHash.size();
            // remove all the keys that match the pattern
            dataHash.keySet().removeIf(key -> key.matches("(?i:.*" + partial_key.replace("|", "\\|") + ".*)"));
            if (!(dataHash.size() < previous_size)) {
                return false;
            }
            setCrsResHash(data_type, dataHash);
            TFACLogger.isalogger.debug("TelemetryHandler deleteByPartialKeyInMem data_type=" + data_type + ", partialKey=" + partial_key);
            return true;
        } else {
            return false;
        }
    }

    // Description:
    // Delete dbs from the specific data_type (map) if present in memory then index the events from the given recordsMap
    public static void upsertDbRecordsInMem(String data_type, String hostname, String dbUniqueName, HashMap<String, HashMap<String, String>> recordsMap) {
        if (data_type == null || data_type.isEmpty() || hostname == null || hostname.isEmpty() || dbUniqueName == null || dbUniqueName.isEmpty() || recordsMap == null) {
            TFACLogger.isalogger.error("upsertDbRecordsInMem input values are invalid, can't upset db records: " + "data_type: " + data_type + " hostname: " + hostname
                    + " dbUniqueName: " + dbUniqueName + " recordsMap: " + recordsMap);
        } else {
            String record_key = hostname + "_INT_" + dbUniqueName;
            if (deleteByPartialKeyInMem(data_type, record_key)) {
                TFACLogger.isalogger.debug("upsertDbRecordsInMem deleted from " + data_type + " using the partial key : " + record_key);
            } else {
                TFACLogger.isalogger.debug("upsertDbRecordsInMem failed to delete from " + data_type + " using the partial key : " + record_key
                        + ". Not an error if it's the first time indexing data from this db");
            }
            // now that we deleted (if possible) the db related records, we can insert records
            if (recordsMap.size() > 0) {
                if (insertInMem(data_type, recordsMap)) {
                    TFACLogger.isalogger.debug("upsertDbRecordsInMem indexed for " + data_type + " recordsMap: " + recordsMap.toString());
                } else {
                    TFACLogger.isalogger.debug("upsertDbRecordsInMem failed to index for " + data_type + " recordsMap: " + recordsMap.toString());
                }
            }
        }
    }

    public static List<HashMap<String, String>> popLocalList (String type){
        List <HashMap <String,String>> returnList = new ArrayList <HashMap<String,String>>();
	Boolean broken=false;
	String status="unknown";
	for(int i=0; i<3 && !broken; i++){
		status = getResourceStatusHash(type);
        	if (status.equalsIgnoreCase("setting")){
                	try {
                        	Thread.sleep(100);
                        	TFACLogger.isalogger.debug("TelemetryHandler in setting mode for type "+type);
                	} catch (InterruptedException e) {
                	}
		}
		else{
	        	setResourceStatusHash(type, "consuming");
        	   	returnList = getCrsResHash(type);
            		setResourceStatusHash(type, "ready");
			broken=true;
            		TFACLogger.isalogger.debug("TelemetryHandler consumed. type : "+ type+", size =  "+returnList.size());

			for (HashMap<String,String> entry: returnList){
				if (entry != null){
					TFACLogger.isalogger.debug("TelemetryHandler popLocalList entrySet ==> "+entry.entrySet());
				}
			}
        	}
	}
        return returnList;
    }

    private static void addMiniCollectionCause(HashMap<String,HashMap<String,ArrayList<String>>> collections,
                                                 String resource, String component, String summary) {
        if (!collections.containsKey(resource)) {
            collections.put(resource, new HashMap<String, ArrayList<String>>());
        }
        if (!collections.get(resource).containsKey(component)) {
            collections.get(resource).put(component, new ArrayList<String>());
        }
        collections.get(resource).get(component).add(summary);
    }


    public static void deleteSpuriousPdbEntries() {
        HashMap<String, String> pdbs = new HashMap<String, String>();
        List <HashMap <String,String>> pdbIds = new ArrayList <HashMap<String,String>>();

        pdbIds = TelemetryHandler.popLocalList("pdb");
        if (pdbIds != null) {
            for (HashMap<String,String> hmap: pdbIds){
                String pdbName = hmap.get("name");
                if (pdbName == null) {
                    continue;
                }
                pdbName = pdbName.toLowerCase();
                pdbs.put(pdbName, "");
                TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, adding to pdbs " + pdbName);
            }
        }

        HashMap<String, HashMap<String, String>> services = getAllInMemCopy("ora.service.type");
        boolean sqlTickerEnabled = Global.kvBool.get("sqlticker");
        if (services != null) {
            for (String serviceKey: services.keySet()) {
                TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, checking resKey " + serviceKey);
                HashMap<String, String> serviceRes = services.get(serviceKey);
                String pdb = serviceRes.get("pluggable_database");
                String serviceName = serviceRes.get("name");
                if (serviceName == null) {
                    continue;
                }
                if (pdb == null || pdb.isEmpty()) {
                    TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, service " + serviceKey + " does not belong to a pdb. " +
                            "Skipping deletion check.");
                    continue;
                }
                String[] name_parts = serviceName.split("\\.");
                if (name_parts.length > 1) {
                    String db_name = name_parts[1];
                    //check if dbquery is hung and skip this check if it is
                    if (db_name != null && !sqlTickerEnabled && PluggableDB.dbQueryHung.containsKey(db_name) && PluggableDB.dbQueryHung.get(db_name)) {
                        TFACLogger.isalogger.info("deleteSpuriousPdbEntries, pdb sql query hung for service: " + serviceKey + ". Skipping deletion check");
                        continue;
                    }
                }
                pdb = pdb.toLowerCase();
                TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, srvcPdbName " + pdb);
                if (!pdbs.containsKey(pdb)) {
                    boolean prevState = TelemetryStateChange.previousStateContains("service", serviceKey + "_deleteSpurious");
                    if (!prevState) {
                        TelemetryStateChange.setCurrentState("service", serviceKey + "_deleteSpurious", false);
                        continue;
                    }
                    TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, pdbs does not contain key " + pdb + " trying to delete.");
                    if (deleteInMem("ora.service.type", serviceKey)) {
                        TFACLogger.isalogger.info("TelemetryHandler deleteSpuriousPdbEntries, successfully deleted key  for ora.service.type. Key : "+serviceKey);
                    }
                    if (deleteInMem("crs_resource", serviceKey)) {
                        TFACLogger.isalogger.info("TelemetryHandler deleteSpuriousPdbEntries, successfully deleted key  for crs_resource. Key : "+serviceKey);
                    }
                }
                else {
                    TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, pdbs does contain key " + pdb + " ignoring.");
                }
            }
        }
    }
}
