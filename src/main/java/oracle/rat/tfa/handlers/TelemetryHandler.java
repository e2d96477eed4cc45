/*
 * Builds one telemetry JSON document per run for the local node and starts background mini
 * collections when a resource goes offline, crosses a threshold or raises an incident. Events
 * reach addEventToTelemetryEventsPool into a pending pool, which generateJson moves into the
 * current pool and then queries by component; resource snapshots are kept in crsResHash by data
 * type and are read through popLocalList and the InMem helpers. generateJson fills its sections in
 * a fixed order, and each section calls a blackout lookup that overwrites the shared
 * blackoutStatus, blackoutComment and doCollectionStatus fields just before it reads them. State
 * that must outlive one run is kept in resourcePrevState and resourceCurrState (swapped at each
 * run), in TelemetryStateChange, in Global.thresholdCounters and in the MetricStatus objects.
 */
package oracle.rat.tfa.handlers;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.managers.FloodControlManager;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.BlackoutHierarchy;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Pair;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SqlTickerHeartBeat;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TelemetryStateChange;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;

/**
 * Every field and method is static, so all callers in the process share the event pools, the
 * resource store, the blackout flags and the per-run state maps; no instance is ever needed.
 */
public class TelemetryHandler
{
    /**
     * Compact timestamp pattern of seventeen digits, from four-digit year down to milliseconds;
     * record "timestamp" fields are parsed with it, telemetry file and collection names are built
     * with it, and getIncidents relies on every value having this length so that a numeric sort is
     * also a time sort.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    /**
     * Readable pattern written into the JSON "timestamp", "INCIDENT_TIME" and cstate "TIME"
     * fields.
     */
    private static DateFormat customFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Parses backup "end_time" values; the XXX part accepts either "Z" or a "+hh:mm" style offset,
     * so an end time without an offset fails to parse and falls into the catch of the backup
     * checks.
     */
    private static DateFormat    bkupFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Two-digit minute of the hour; file names are built as telemetry_<minute>.json, so at most
     * sixty file names exist and each one is deleted and rewritten one hour later.
     */
    private static DateFormat minFormat = new SimpleDateFormat("mm");
    /**
     * Read once when the class loads; every later cemutlo, olsnodes and crsctl command is built
     * under this path.
     */
    private static String crsHome       = Properties.getCRSHome();
    /**
     * Read once when the class loads and written as the TIMEZONE field of the CRS and ASM
     * sections.
     */
    private static String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
    /**
     * Filled by the static block; when null or empty, generateJson runs cemutlo on every grid run
     * to fill the "clustername" field instead.
     */
    private static String clusterName;
    /**
     * Events that qualify for a mini collection; generateJson replaces it at the start of each
     * run, each section clears it before calling getIncidents, and getIncidents appends to it, so
     * after each call it holds only that call's qualifying events.
     */
    private static List<HashMap<String, String>> incidents;
    /**
     * Keys such as "<db_unique_name>_INT_SWITCHOVER" for data guard operations seen starting in an
     * earlier run and not yet seen completing; the database section replaces it with that run's
     * set.
     */
    private static Set<String> globalDgOperations = new HashSet<String>();

    /**
     * Resource store: data type, then record key, then field name to value. All InMem helpers and
     * popLocalList go through getCrsResHashMap, which hands out copies, so changes reach this map
     * only through setCrsResHash.
     */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> crsResHash = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>();
    /**
     * Threads started for mini collections in the current run; replaced at each run and handed to
     * the zipping thread so it can work with them.
     */
    private static List<Thread> workers;
    /**
     * Per-run data handed to the zipping thread: "hostname", "hostnamelong", the "events" list
     * built by addEventsToMetadata and the "causes" tree built by addMiniCollectionCause.
     */
    private static HashMap<String, Object> metadata;
  // metric status per category, keyed 'cpu' or 'memory'
    private static HashMap<String, MetricStatus> metricStatus = new
            HashMap<String, MetricStatus>();
    /**
     * Values carried over from the previous run; generateJson makes the old current map the
     * previous one at its start, so a value survives exactly one run unless it is put again.
     */
    private static HashMap<String, Object> resourcePrevState = new HashMap<String, Object>();
    /**
     * Values written during the current run through putResourceCurrState: the CRS outage start
     * time, consecutive backup failure counts and archivelog reset times.
     */
    private static HashMap<String, Object> resourceCurrState = new HashMap<String, Object>();
    /**
     * Disk signature that last produced a disk mini collection; a new disk collection needs the
     * current signature to differ from it.
     */
    private static int prevDiskSignature = 0;
    /**
     * Signature of the mount points found over the disk threshold in the current run; 0 means none
     * were found.
     */
    private static int currDiskSignature = 0;
    private static final boolean ONLINE = true;
    private static final boolean OFFLINE = false;
    /**
     * Whether the last blackout lookup allows a mini collection; every setBlackoutStatusFor call
     * overwrites it, and the service section sets it to false for a virtual blackout.
     */
    private static boolean doCollectionStatus = true;
    /**
     * Result of the last blackout lookup, copied into the BLACKOUT field of whichever JSON object
     * is built next.
     */
    private static boolean blackoutStatus = false;
    /**
     * Text of the last blackout lookup, in the form "Target <target> : <event> - <reason> ", or
     * empty when no blackout was found.
     */
    private static String blackoutComment = "";
    private static String databaseRole = "PRIMARY";
    /**
     * Per data type handshake value: "ready" by default, "consuming" while popLocalList copies
     * records, and "setting" makes popLocalList wait and retry.
     */
    private static ConcurrentHashMap<String, String> resourceStatusHash = new ConcurrentHashMap<String, String>();
    /**
     * Time of the previous run; the first run behaves as if the previous one happened one minute
     * earlier.
     */
    private static Date incidentsLastCheck = null;
    /**
     * Set when a service's role does not match its database role; while it is true the real
     * blackout lookup for that service is skipped so the role based blackout text is not
     * overwritten.
     */
    private static boolean virtualBlackOut = false;
    /**
     * Pending events added since the last run, keyed by upper case component or "CSTATE";
     * generateJson moves this map into currentTelemetryEventsPool and starts a new empty one.
     */
    private static ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>> prevTelemetryEventsPool = new
            ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    /**
     * Events being reported in the current run; only getEventsFromCurrentTelemetryEventsPool reads
     * it, and it hands out copies of the records.
     */
    private static ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>> currentTelemetryEventsPool = new
            ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    /**
     * Database name map published at the end of each database section: upper case db_unique_name
     * to db_name, and "DBNAME:"+upper case db_name to db_unique_name.
     * getBlackoutForEventInTelemetryEventsPool uses it for events arriving between runs.
     */
    private static HashMap<String, String> mapDbKeys = new HashMap<String, String>();
    /**
     * Stays false until the first generateJson run; until then addEventToTelemetryEventsPool
     * accepts no events.
     */
    private static boolean firstTelemetryRun = false;

    static {
        Properties.getInstance();
        // Read once at class load; a null or empty value makes each grid run ask cemutlo for the
        // cluster name instead.
        clusterName = Properties.getClusterName();
    }

    /**
     * Drops every pending event by replacing the pending pool; the current pool already in use by
     * a run is left as it is.
     */
    public static void telemetryCleanUp() {
        // empty existing pool
        prevTelemetryEventsPool = new ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    }

    /**
     * A null message is rejected at once; otherwise the JSON text is turned into a field map and
     * the map overload decides whether the event is kept.
     */
    public static boolean addEventToTelemetryEventsPool(String message) {
        if (message == null) {
            return false;
        }
        return addEventToTelemetryEventsPool(JSONUtil.getJSONFields(message));
    }

    /**
     * Returns true only when the "telemetry" flag is on, generateJson has run at least once, the
     * record has a parseable timestamp not older than Utilities.addToCurrentTime("-1M"), and its
     * data_type is "event" with a component or is "cstate". In every other case the event is
     * dropped and false is returned.
     */
    public static boolean addEventToTelemetryEventsPool(HashMap<String, String> dataHash) {
        boolean isaddedtotelemetrypool = false;
        if (dataHash == null) {
            return isaddedtotelemetrypool;
        }
        // Boolean.TRUE.equals is used so that a missing "telemetry" entry counts as disabled
        // instead of failing on unboxing.
        if (Boolean.TRUE.equals(Global.kvBool.get("telemetry")) && firstTelemetryRun) {
            // check if this records timestamp is too old
            boolean isOldRecord = false;
            try {
                // A missing "timestamp" makes parse receive null and throw NullPointerException,
                // which the catch below treats like a badly formatted timestamp: the event is
                // logged and dropped.
                Date recordTimeStamp = dateFormat.parse(dataHash.get("timestamp"));
                Date recordTimeStampThreshold = Utilities.addToCurrentTime("-1M"); // records before this threshold are considered old
                isOldRecord = recordTimeStamp.before(recordTimeStampThreshold);
            } catch (ParseException | NullPointerException e) {
                TFACLogger.isalogger.error("Time check failed, not indexing event: " + dataHash.toString(), e);
                return isaddedtotelemetrypool;
            }
            // Old records are dropped so that events replayed from older logs do not show up as
            // new incidents.
            if (isOldRecord) {
                TFACLogger.isalogger.info("Not indexing old event: " + dataHash.toString());
                return isaddedtotelemetrypool;
            }
            String component = null;
            // Records with no data_type cannot be routed to a pool key, so they are dropped.
            if (dataHash.get("data_type") == null) {
                return isaddedtotelemetrypool;
            }
            // An "event" is filed under its component; a "cstate" record is filed under the fixed
            // key "cstate"; any other data_type, or an event with no component, leaves component
            // null and is dropped.
            if (dataHash.get("data_type").equals("event")) {
                component = dataHash.get("component");
            } else if (dataHash.get("data_type").equals("cstate")) {
                component = "cstate";
            }
            if (component != null) {
                // Upper casing makes "rdbms" and "RDBMS" share one list;
                // getEventsFromCurrentTelemetryEventsPool upper cases its lookup key the same way.
                String key = component.toUpperCase();
                // check if there is a blackout for the record and add metadata if there is
                Blackout.BlackoutInformation blackout = getBlackoutForEventInTelemetryEventsPool(key, dataHash);
                // The blackout fields are written into dataHash itself and the same map is
                // returned, so the caller's map is changed too.
                HashMap<String, String> record = addBlackoutDataToRecord(blackout, dataHash);
                if (!prevTelemetryEventsPool.containsKey(key)) {
                    prevTelemetryEventsPool.put(key, new ArrayList<ConcurrentHashMap<String, String>>());
                }
                // Each stored record is a ConcurrentHashMap copy, so later changes to dataHash do
                // not reach the pool; ConcurrentHashMap rejects null keys and values, so the
                // record must not hold any.
                prevTelemetryEventsPool.get(key).add(new ConcurrentHashMap<String, String>(record));
                TFACLogger.isalogger.info("Indexing event to telemetry events pool: " + record.toString());
                isaddedtotelemetrypool = true;
            }
        }
        return isaddedtotelemetrypool;
    }

    /**
     * Maps the upper case component to a blackout target and asks BlackoutHierarchy for a matching
     * blackout; returns null for null arguments, for components with no target, or when no
     * blackout applies. For example "RDBMS" looks up target "DATABASE" and "CHA" looks up "DYN".
     */
    public static Blackout.BlackoutInformation getBlackoutForEventInTelemetryEventsPool(String component, HashMap<String, String> record) {
        if (component == null || record == null) {
            TFACLogger.isalogger.warn("Invalid arguments provided component: " + component + " record: " + record);
            return null;
        }
        // map the event to check for an applicable blackout
        String target = null;
        // Comparisons are case sensitive, so the component must already be upper case, as
        // addEventToTelemetryEventsPool makes it.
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
        // Components outside the list above have no blackout target, so they are never blacked out
        // here.
        if (target == null) {
            return null; // component has no blackout target
        }
        String targetIdKey;
        targetIdKey = target;
        String database = record.get("database");
        // For DBAASAPI events the database field is resolved through mapDbKeys from the previous
        // run. With db_unique_name "orcl_a" and db_name "orcl", an event naming "orcl" misses the
        // first lookup, hits "DBNAME:ORCL" and is looked up as database "orcl_a"; an event naming
        // "orcl_a" hits "ORCL_A" directly.
        if (component.equals("DBAASAPI") && (database != null)) {
            if (mapDbKeys.containsKey(database.toUpperCase())) {
                // probably a dbunique name
                record.put("database", database);
                // Switching the key from "DYN" to "database" makes the lookup match database
                // blackouts for the resolved name instead of dynamic ones.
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
        // Looked up by event, so the record's fields decide which cascading blackout applies.
        Blackout.BlackoutInformation blackout = BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(targetIdKey, record);
        // The original value is written back because record is the caller's map, which is stored
        // in the pool and later reported; without this the report would show the resolved unique
        // name.
        if (component.equals("DBAASAPI") && (database != null)) {
            // map db back to original value
            record.put("database", database);
        }
        return blackout;
    }

    /**
     * Writes three string fields that getIncidents reads back with Boolean.valueOf:
     * "blackout_status", "blackout_comment" in the form "Target <target> : <event> - <reason>",
     * and "do_collection_status". With no blackout the defaults are "false", "" and "true". A null
     * record is returned unchanged.
     */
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
        // Turns the pairs into a condition map, picks the pool list by "cstate" or by component,
        // and returns copies of records whose fields equal every non-empty condition value,
        // ignoring case. The pairs must include "data_type", since its value is read without a
        // null check; a condition with an empty value acts as a wildcard.
        HashMap<String, String> condition = new HashMap<String, String>();
        List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        if (conditions == null) {
            return records;
        }
        for (int i = 0; i < conditions.length; i++) {
            // When a column appears twice in the pairs, the later value replaces the earlier one.
            condition.put(conditions[i][0], conditions[i][1]);
        }
        String key = null;
        if (condition.get("data_type").equals("cstate")) {
            key = "cstate";
        } else {
            key = condition.get("component");
        }
        // A missing component or a component with no pool list gives an empty result, not null.
        if (key == null || !currentTelemetryEventsPool.containsKey(key.toUpperCase())) {
            return records;
        }
        for (ConcurrentHashMap<String, String> record : currentTelemetryEventsPool.get(key.toUpperCase())) {
            boolean isapplicable = true;
            for (String col : condition.keySet()) {
                String sr = condition.get(col);
                String tr = record.get(col);
                // A record that lacks a column named in a non-empty condition does not match; the
                // "data_type" condition also has to match the record's own data_type.
                if (sr != null && !sr.isEmpty() && (tr == null || !tr.equalsIgnoreCase(condition.get(col)))) {
                    isapplicable = false;
                    break;
                }
            }
            if (!isapplicable) {
                continue;
            }
            // A copy is returned so callers can add fields such as "metric" or "incidentfile"
            // without changing the pool, which may be queried again later in the same run.
            HashMap<String, String> rec = new HashMap<String, String>(record);
            records.add(rec);
        }
        return records;
    }

    /**
     * Must run before any event query of a run: the old current pool is cleared, the pending pool
     * becomes current, and a fresh pending pool collects events that arrive from now on, so each
     * event is reported in exactly one run.
     */
    private static void setCurrentTelemetryEventsPool() {
        // clear existing current telemetry pool
        currentTelemetryEventsPool.clear();
        currentTelemetryEventsPool = prevTelemetryEventsPool;
        prevTelemetryEventsPool = new ConcurrentHashMap<String, ArrayList<ConcurrentHashMap<String, String>>>();
    }

    /**
     * An unknown type is first set to "ready", so popLocalList reads it at once the first time it
     * sees the type.
     */
    public static String getResourceStatusHash(String type){
        if(!resourceStatusHash.containsKey(type)){
            resourceStatusHash.put(type, "ready");
        }
        return resourceStatusHash.get(type);
    }

    /**
     * Any value may be stored; only "setting" has a meaning inside this class, where it makes
     * popLocalList wait.
     */
    public static void setResourceStatusHash(String type, String status){
        resourceStatusHash.put(type, status);
    }

    /**
     * Replaces the whole store; code still holding the old map keeps its old contents.
     */
    public static void clearCrsResHash(){
        crsResHash = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>>();
    }

    /**
     * Stores a ConcurrentHashMap copy of the given nested map, replacing whatever was stored for
     * the type.
     */
    public static void setCrsResHash(String type, HashMap<String, HashMap<String, String>> value){
        crsResHash.put(type, nestedHashToConcurrentHash(value));
    }

    /**
     * Stores the given map itself, not a copy, so the caller's later changes to it show in the
     * store.
     */
    public static void setCrsResHash(String type, ConcurrentHashMap<String, ConcurrentHashMap<String, String>> value){
        crsResHash.put(type, value);
    }

    /**
     * Returns a plain copy of every type with new outer and inner maps, so callers can change it
     * freely.
     */
    public static HashMap<String, HashMap<String, HashMap<String, String>>> getCrsResHashMap(){
        return dblNestedConcurrentHashToHash(crsResHash);
    }

    /**
     * Creates an empty entry for an unknown type, then returns a copy; changes to the result stay
     * local until they are written back with setCrsResHash, which is why every InMem writer ends
     * with that call.
     */
    public static HashMap<String, HashMap<String, String>> getCrsResHashMap(String type){
        if(!crsResHash.containsKey(type)){
            crsResHash.put(type, new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>());
        }
        HashMap<String, HashMap<String, String>> returnMap = nestedConcurrentHashToHash(crsResHash.get(type));
        return returnMap;
    }

    /**
     * Returns the records of one type as a list of copies; the order follows HashMap iteration and
     * so is not defined.
     */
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
        // A null type gives null; for any other type getCrsResHashMap always returns a map, so the
        // result is a copy that is possibly empty and never null.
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
        // Behaves the same as getAllInMem: getCrsResHashMap already returns a fresh copy, so the
        // caller may change the result without touching the store.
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
        // Null type, null key or empty key gives null. Keys are matched case-insensitively as a
        // substring: "node1_INT_db1" keeps "NODE1_INT_DB1_INT_X". Only "|" is escaped, so other
        // regular expression characters in partial_key keep their regex meaning.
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
        // Returns a copy of one record, or null when the type or key is null or the key is absent.
        if (data_type == null || type_name == null) {
            return null;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null && dataHash.containsKey(type_name)) {
            return dataHash.get(type_name);
        }
    return null;
    }

    /**
     * Copies two map levels; the inner record maps are copied by nestedConcurrentHashToHash, while
     * the strings are shared.
     */
    public static HashMap<String, HashMap<String, HashMap<String, String>>> dblNestedConcurrentHashToHash(
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, String>>> input) {
        HashMap<String, HashMap<String, HashMap<String, String>>> ret = new HashMap<String, HashMap<String, HashMap<String, String>>>();
        // convert into a HashMap
        for (String key : input.keySet()) {
            ret.put(key, new HashMap<String, HashMap<String, String>>(nestedConcurrentHashToHash(input.get(key))));
        }
        return ret;
    }

    /**
     * Each record is copied into a new HashMap, so changing a returned record leaves the stored
     * one unchanged.
     */
    public static HashMap<String, HashMap<String, String>> nestedConcurrentHashToHash(
            ConcurrentHashMap<String, ConcurrentHashMap<String, String>> input) {
        HashMap<String, HashMap<String, String>> ret = new HashMap<String, HashMap<String, String>>();
        // convert into a HashMap
        input.forEach((key, value) -> {ret.put(key, new HashMap<String, String>(value)); // copy each inner map
        });
        return ret;
    }

    /**
     * Each inner map is copied into a ConcurrentHashMap, which throws NullPointerException on a
     * null key or value, so records with null fields cannot be stored through this path.
     */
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
        // Adds recordsMap to the stored records of the type, replacing any whole record with the
        // same key; unlike upsertInMem, fields of an existing record are not merged. Returns false
        // for null arguments or an empty recordsMap.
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
        // Merged into the local copy first, then written back as a whole; both steps are needed
        // because the copy alone does not change the store.
        dataHash.putAll(recordsMap);
        setCrsResHash(data_type, dataHash);
        return true;
    }

    /**
     * Merges one record field by field. Stored {state:OFFLINE, db_unique_name:a} updated with
     * {state:ONLINE, db_unique_name:b} becomes {state:ONLINE, db_unique_name:a}, because a
     * db_unique_name already present is kept. A key not present yet stores a copy of dataRecord.
     * Null arguments or an empty dataRecord give false.
     */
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
        // The stored record comes from a copy, so changing existingMap touches only the local copy
        // until it is written back below.
        if (dataHash.containsKey(key)) {
            existingMap = dataHash.get(key);
            if (existingMap != null) {
                Set<String> keys = dataRecord.keySet();
                for (String ek : keys) {
                    if (ek == null) {
                        continue;
                    }
                    // Both branches store the new value; the only case an incoming field is
                    // skipped is a db_unique_name that the stored record already has.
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
                // A key that is present but mapped to null cannot be merged into, so the call
                // fails without writing anything.
                TFACLogger.isalogger.debug("TelemetryHandler runtimemap was null for " + data_type);
                return false;
            }
        } else
            existingMap = dataRecord;
        // A fresh copy is stored so that later changes to the caller's dataRecord, which is used
        // directly when the key is new, do not reach the store.
        dataHash.put(key, new HashMap<String, String>(existingMap));
        setCrsResHash(data_type, dataHash);
        return true;
    }

    // Description: Delete a key with the specific type_name if present in memory
    // Returns boolean to denote success or otherwise
    public static boolean deleteInMem(String data_type, String type_name) {
        // Removes one record and returns true only when it existed; on a missing key or null
        // argument nothing is written back and false is returned.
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
        // Removes every key containing partial_key, compared case-insensitively with only "|"
        // escaped, and returns true only when at least one key went away. An empty partial_key
        // builds the pattern "(?i:.*.*)", which matches and removes every key of the type.
        if (data_type == null || partial_key == null) {
            return false;
        }
        HashMap<String, HashMap<String, String>> dataHash = getCrsResHashMap(data_type);
        if (dataHash != null) {
            int previous_size = dataHash.size();
            // remove all the keys that match the pattern
            dataHash.keySet().removeIf(key -> key.matches("(?i:.*" + partial_key.replace("|", "\\|") + ".*)"));
            // When nothing matched, false is returned without writing back, so the store keeps its
            // current map.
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
        // Rejects null or empty inputs with an error log. Otherwise every record whose key
        // contains "<hostname>_INT_<dbUniqueName>" is removed before the new records are inserted,
        // so records of that database that are no longer present disappear from the store.
        if (data_type == null || data_type.isEmpty() || hostname == null || hostname.isEmpty() || dbUniqueName == null || dbUniqueName.isEmpty() || recordsMap == null) {
            TFACLogger.isalogger.error("upsertDbRecordsInMem input values are invalid, can't upset db records: " + "data_type: " + data_type + " hostname: " + hostname
                    + " dbUniqueName: " + dbUniqueName + " recordsMap: " + recordsMap);
        } else {
            String record_key = hostname + "_INT_" + dbUniqueName;
            // A failed delete is only logged at debug level, because a database seen for the first
            // time has nothing to delete.
            if (deleteByPartialKeyInMem(data_type, record_key)) {
                TFACLogger.isalogger.debug("upsertDbRecordsInMem deleted from " + data_type + " using the partial key : " + record_key);
            } else {
                TFACLogger.isalogger.debug("upsertDbRecordsInMem failed to delete from " + data_type + " using the partial key : " + record_key
                        + ". Not an error if it's the first time indexing data from this db");
            }
            // now that we deleted (if possible) the db related records, we can insert records
            if (recordsMap.size() > 0) {
                // Skipped for an empty map, so an empty recordsMap leaves the database with no
                // records after the delete.
                if (insertInMem(data_type, recordsMap)) {
                    TFACLogger.isalogger.debug("upsertDbRecordsInMem indexed for " + data_type + " recordsMap: " + recordsMap.toString());
                } else {
                    TFACLogger.isalogger.debug("upsertDbRecordsInMem failed to index for " + data_type + " recordsMap: " + recordsMap.toString());
                }
            }
        }
    }

    /**
     * Returns copies of every record of a type without changing the store. While another writer
     * has marked the type "setting" it waits 100 ms and retries, up to three reads of the status;
     * if the status is still "setting" on the third read, an empty list is returned.
     */
    public static List<HashMap<String, String>> popLocalList (String type){
        List <HashMap <String,String>> returnList = new ArrayList <HashMap<String,String>>();
	Boolean broken=false;
	String status="unknown";
	// broken ends the loop once a read has succeeded; three rounds bound the total wait to about
	// 300 ms.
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
	        	// "consuming" is visible to other code through getResourceStatusHash while the
	        	// copy is being made; the status goes back to "ready" right after.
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

    /**
     * Builds the tree resource, then component, then list of text, stored later under metadata
     * "causes". Calls ("CRS","STATUS","CRS=OFFLINE...") and ("CRS","STATUS","x") give
     * {CRS:{STATUS:["CRS=OFFLINE...","x"]}}.
     */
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


    /**
     * Removes service records whose pluggable_database is not among the current pdb names. A
     * service must be missing in two runs in a row before it is deleted: the first miss only
     * records the marker "<key>_deleteSpurious", and deletion happens on a later run when the
     * previous state holds that marker.
     */
    public static void deleteSpuriousPdbEntries() {
        HashMap<String, String> pdbs = new HashMap<String, String>();
        List <HashMap <String,String>> pdbIds = new ArrayList <HashMap<String,String>>();

        // The pdb names come from the same store the rest of generateJson reads; names are lower
        // cased so that the comparison ignores case.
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

        // A copy is iterated, so deleteInMem calls inside the loop change the store without
        // disturbing this loop.
        HashMap<String, HashMap<String, String>> services = getAllInMemCopy("ora.service.type");
        // Unboxed directly, so the "sqlticker" entry must be present in Global.kvBool.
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
                // The database name is taken from the second dot-separated part of the service
                // name: "ora.orcl.svc1.svc" gives "orcl". Names with no dot skip the hung-query
                // check.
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
                    // The first run that misses the pdb only records false for the marker and
                    // moves on; deletion waits until a later run finds the marker in the previous
                    // state.
                    boolean prevState = TelemetryStateChange.previousStateContains("service", serviceKey + "_deleteSpurious");
                    if (!prevState) {
                        TelemetryStateChange.setCurrentState("service", serviceKey + "_deleteSpurious", false);
                        continue;
                    }
                    TFACLogger.isalogger.debug("TelemetryHandler deleteSpuriousPdbEntries, pdbs does not contain key " + pdb + " trying to delete.");
                    // The same key is removed from both the service type and the general
                    // "crs_resource" type, and each success is logged separately.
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

    /**
     * Logs the thread name and message and prints the stack trace. It is installed through
     * TFAMiniCollector.setDefaultUncaughtExceptionHandler, a static method inherited from Thread,
     * so it becomes the default handler for every thread in the process without one of its own.
     */
    private static final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            TFACLogger.isalogger.error("Exception in Thread " + t.getName() + ". Message : " + e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Runs one telemetry cycle: reads events and resource records, writes each section into one
	 * JSON object, starts mini collection threads for changes and threshold breaches, and writes
	 * telemetry_<minute>.json. Returns "JsonFile to generate <path>", where the path is "null"
	 * when the directory cannot be made or the write fails. Exceptions in the main body are logged
	 * and not thrown.
	 */
	public static String generateJson() { 
    	
    	boolean crsSet;
    	
        // From here on addEventToTelemetryEventsPool accepts events; events offered before the
        // first run are dropped.
        firstTelemetryRun = true;
        
        // Started before any section records current state, so each setCurrentState call below
        // belongs to this run.
        TelemetryStateChange.startNewIteration();

        // The pool swap must come before any getIncidents or cstate query, which read only the
        // current pool.
        setCurrentTelemetryEventsPool();
        
        // Runs before the service records are read, so services deleted here are not reported in
        // this run.
        deleteSpuriousPdbEntries();
        
        boolean grid = Properties.isGridInfrastructure();
        
        boolean crsRunning;
        
        crsRunning = Utilities.isCRSRunning();
        
        HashMap<String, String> times = new HashMap<>();
        
        virtualBlackOut = false;
 
        List<HashMap<String, String>> localServiceList = new ArrayList<>();
        List<HashMap<String, String>> localPdbsList = new ArrayList<>();
        List<HashMap<String, String>> localListenerList = new ArrayList<>();
        List<HashMap<String, String>> localAsmListenerList = new ArrayList<>();
        List<HashMap<String, String>> localScanListenerList = new ArrayList<>();
        List<HashMap<String, String>> localLeafListenerList = new ArrayList<>();
        List<HashMap<String, String>> localAsmInstList = new ArrayList<>();
        List<HashMap<String, String>> localAsmDgList = new ArrayList<>();
        List<HashMap<String, String>> localAcfsList = new ArrayList<>();
        List<HashMap<String, String>> localDbList = new ArrayList<>();
        List<HashMap<String, String>> localTbsList = new ArrayList<>();
        List<HashMap<String, String>> localFraList = new ArrayList<>();
        List<HashMap<String, String>> localDbBkpList = new ArrayList<>();
        List<HashMap<String, String>> localPdbBackupList = new ArrayList<>();
        List<HashMap<String, String>> localDbDataGuardList = new ArrayList<>();
        Set<String> dgOperations = new HashSet<>();
        
        // The old previous map is emptied and the old current map takes its place; anything this
        // run does not put again is gone one run later.
        resourcePrevState.clear();
        resourcePrevState = resourceCurrState;
        resourceCurrState = new HashMap<>();
        TFACLogger.isalogger.info("Entering TelemetryHandler generateJson");
        
        // These types are read in every mode, including when CRS is down.
        List<HashMap<String, String>> localCpuList = popLocalList("server_cpu");
        List<HashMap<String, String>> localMemoryList = popLocalList("server_memory");
        List<HashMap<String, String>> localDisklList = popLocalList("server_disk");
        popLocalList("server_network");
        List<HashMap<String, String>> localCollectorList = popLocalList("collector_health");
        List<HashMap<String, String>> localHealthList = popLocalList("tfa_health");
        
        crsSet = true;
        
        // During a fresh restart or while CRS is flagged off, CRS based records are not read, even
        // if CRS appears to be running.
        if (Global.isTfaDbUtlFreshRestartInProgress() || Global.isTfaDbUtlCrsOff() ) {
            crsSet = false;
        }
        
        TFACLogger.isalogger.debug("TelemetryHandler is crsSet " + crsSet);
        
    	// Grid with CRS running and set reads every resource type; grid without it leaves every
    	// CRS list empty; non-grid reads database, pdb, listener, service and data guard types but
    	// never ASM, ACFS or scan and leaf listeners.
    	if (grid) {
        	if (crsRunning && crsSet) {
	        	localServiceList = popLocalList("ora.service.type");
	            localPdbsList = popLocalList("pdb");
	            localPdbBackupList = popLocalList("pdb_backup");
	            localListenerList = popLocalList("ora.listener.type");
	            localAsmListenerList = popLocalList("ora.asm_listener.type");
	            localScanListenerList = popLocalList("ora.scan_listener.type");
	            localLeafListenerList = popLocalList("ora.leaf_listener.type");
	            localAsmInstList = popLocalList("asm_instance");
	            localAsmDgList = popLocalList("asm_diskgroup");
	            localAcfsList = popLocalList("ora.acfs.type");
	            localDbList = popLocalList("db_instance");
	            localTbsList = popLocalList("db_tablespace");
	            localFraList = popLocalList("fra_used");
	            localDbBkpList = popLocalList("db_backup");
	            popLocalList("db_recovery_area");
	            localDbDataGuardList = popLocalList("db_dataguard");
        	} else {
                // Previous CRS component state is discarded while CRS data is unavailable, so no
                // comparison is made against values from before the gap.
                TelemetryStateChange.clearPreviousStateCrsComponents();
            }
        } else {
        	localDbList = popLocalList("db_instance");
            localTbsList = popLocalList("db_tablespace");
            localFraList = popLocalList("fra_used");
            localDbBkpList = popLocalList("db_backup");
            popLocalList("db_recovery_area");
            localPdbsList = popLocalList("pdb");
            localPdbBackupList = popLocalList("pdb_backup");
            localListenerList = popLocalList("ora.listener.type");
            localServiceList = popLocalList("ora.service.type");
            localDbDataGuardList = popLocalList("db_dataguard");
        }
           
        // The literal string "null" is what the return message carries when no file path is known
        // or the write fails.
        String telemetryFile="null";
        long startTime = System.currentTimeMillis();
        String currentMinute = null;
        // The cpu, memory and disk MetricStatus objects are created once and kept across runs, so
        // their triggered state survives between runs.
        if (!metricStatus.containsKey("cpu")) {
            metricStatus.put("cpu", new MetricStatus());
        }
        if (!metricStatus.containsKey("memory")) {
            metricStatus.put("memory", new MetricStatus());
        }
        if (!metricStatus.containsKey("disk")) {
            metricStatus.put("disk", new MetricStatus());
        }
        File miniCollectionBaseDir = null;
        try {
            // The instant is the same as new Date(); text made from it still follows the time zone
            // of the formatter.
            Date now = Date.from(OffsetDateTime.now(ZoneOffset.UTC).toInstant());
            String currentTime = dateFormat.format(now);
            // On the first run the previous check is set one minute back, so the "previous file"
            // check below has a minute to look for.
            if (incidentsLastCheck == null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MINUTE, -1);
                incidentsLastCheck = cal.getTime();
            }
            // The previous check time is kept before incidentsLastCheck moves to now, so both ends
            // of the interval are known.
            Date prevCheck = incidentsLastCheck;
            incidentsLastCheck = Calendar.getInstance().getTime();
            Date newCheck = incidentsLastCheck;
            String currentTimeCheck = dateFormat.format(newCheck);
            String prevTimeCheck = dateFormat.format(prevCheck);
            // currentMinute names this run's file; prevMin names the file of the previous run,
            // which is only checked for existence and logged.
            currentMinute = minFormat.format(now);
            
            String prevMin = minFormat.format(prevCheck);
            // Filled by addMiniCollectionCause in each section and stored under metadata "causes"
            // when any collection starts.
            HashMap<String, HashMap<String, ArrayList<String>>> minicollectionCauses = new HashMap<>();
            incidents = new ArrayList<>();
            workers = new ArrayList<>();
            metadata = new HashMap<>();
            HashSet<String> listenerOffline = new HashSet<>();
            boolean miniCollectionTriggered = false;
            Date miniCollectionDate = null;
            String prefix = "telemetry_";
            // The seventeen-digit time makes the collection directory and id unique per
            // millisecond; the server name is appended later to form baseTelemetryName.
            String filenamePrefix = prefix + currentTime;
            boolean disableMiniCollection = false;
            // Blackouts are reloaded every run before the first lookup, so blackouts added or
            // removed between runs take effect now.
            BlackoutHierarchy.getInstance().inizitalizeBlackoutHierarchy();
            IMCache.getInstance();
            String currentDirectory = RepositoryManager.getInstance().getDirectory();
            // Everything this run writes lives under the repository's suptools/ddu/user_root
            // directory.
            String telemetryDir = currentDirectory + File.separator + "suptools" + File.separator + "ddu" + File.separator + "user_root" + File.separator;
            File tmpDir = new File(telemetryDir);
            telemetryFile = telemetryDir + prefix + currentMinute + ".json";
            String telemetryTsFile = telemetryDir + prefix + prevMin + ".json";
            TFACLogger.isalogger.info("Telemetry Current Time: " + currentTimeCheck + " One Minute Ago: " + prevTimeCheck);
            TFACLogger.isalogger.info("Start - Generating Telemetry telemetry_" + currentMinute + ".json to File: " + telemetryFile);
 
            // A missing previous file is only logged; it is normal for the first file or after a
            // gap.
            try {
                File fileTs = new File(telemetryTsFile);
                if (!fileTs.exists()) {
                    TFACLogger.isalogger.info("TelemetryHandler, previous json telemetry_" + prevMin + 
                            ".json file is missing (not missing if this is the first json in sequence).");
                }
            } catch (Exception e) {
                TFACLogger.isalogger.error("TelemetryHandler Exception while checking previous json. Message " + e.getMessage());
            }
 
            String zipFile = telemetryDir + File.separator + prefix + currentMinute + ".zip";
            String baseDir = telemetryDir;
            String domainName = "";
            // Written as the "json_version" field of the document.
            String json_version = "1.6";
            
            Set<String> osAlerts = new HashSet<>();
            HashMap<String, String> diskOsAlerts = new HashMap<>();
            Set<String> dbbackupAlerts = new HashSet<>();
            Set<String> lsnroffline = new HashSet<>();
            
            HashMap<String, String> mapDbKey = new HashMap<>();
            
            // Expired blackouts are dropped before any lookup of this run.
            Blackout.removeExpired();
                         
            // Reset so no blackout result from the last run leaks into the first section.
            doCollectionStatus = true;
            blackoutStatus = false;
            blackoutComment = "";
            
            // mkdir creates only the last directory level; if it cannot be made, the run stops
            // here and returns "JsonFile to generate null".
            if (!tmpDir.exists()) {
                if (tmpDir.mkdir()) {
                    TFACLogger.isalogger.debug("TelemetryHandler directory " + telemetryDir + " created.");
                } else {
                    TFACLogger.isalogger.error("TelemetryHandler directory " + telemetryDir + " is not accessible.");
                    TFACLogger.isalogger.error("TelemetryHandler execution cancelled.");
                    return "JsonFile to generate null";
                } 
            } else {
                TFACLogger.isalogger.debug("TelemetryHandler directory " + telemetryDir + " available.");
            } 
 
            HashMap<String, String> commandsMap = new HashMap<>();
            List<String> hostsInTfa = TFAHost.getHostsInTFA();
            HashMap<String, String> hostFqds = new HashMap<>();
            
            // The hostname command output is validated as a host name; when validation fails,
            // Global.myhostname is used instead.
            commandsMap.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
            HashMap<String, String> result = HandlersUtil.execCmds(commandsMap);
            String hostnames = result.get("hostnamelong");
            try {
                hostnames = Security.validate(hostnames, ValidateType.HOSTNAME);
            } catch (TFAValidationException ex) {
                hostnames = Global.myhostname;
                TFACLogger.isalogger.error("Message: " + ex.getMessage());
            } 
            // The first label is the server name and the rest is the domain: "a.b.c" gives
            // serverName "a" and domainName "b.c"; a name with no dot leaves the domain empty.
            String[] parts = hostnames.split("\\.");
            String serverName = parts[0];
            if (hostnames.indexOf(".") != -1)
                domainName = hostnames.substring(hostnames.indexOf(".") + 1); 
            String baseTelemetryName = filenamePrefix + serverName;
            String privateDir = baseDir + baseTelemetryName;
            // Mini collection output goes to <telemetryDir><telemetry_time><server>; the directory
            // is made below and removed at the end when nothing was collected.
            miniCollectionBaseDir = new File(privateDir);
            // Runs only while the CRS virtual blackout flag is set and all four handler types are
            // present. The "ALL" event blackout is deleted first and "AVAILABILITY" only if that
            // fails; the flag is cleared whether or not a delete worked, so the release is
            // attempted once.
            if (SrvmHelper.isCrsBlackout && Global.dbUtlHandlerHash.containsKey("crs_resource") && Global.dbUtlHandlerHash.containsKey("asm_instance") && Global.dbUtlHandlerHash.containsKey("db_instance") && Global.dbUtlHandlerHash.containsKey("asm_diskgroup")) {
                String blackoutEvent = "ALL";
                boolean deleteStatus = Blackout.delete(Global.myhostname, "CRS", "ALL", blackoutEvent);
                if (!deleteStatus) {
                    blackoutEvent = "AVAILABILITY";
                    deleteStatus = Blackout.delete(Global.myhostname, "CRS", "ALL", blackoutEvent);
                } 
                SrvmHelper.isCrsBlackout = false;
                // Only a successful local delete is sent to the other nodes, with the same event
                // name lower cased in the blackout arguments.
                if (deleteStatus) {
                    TFACLogger.isalogger.info("TelemetryHandler crsmon removed blackouts for ALL events for targettype : CRS, target : ALL, event : " + blackoutEvent + " for host: " + Global.myhostname);
                    // pw is closed before sw; when the body failed, a failure while closing is
                    // added to it as suppressed, and any exception from the whole block is logged
                    // and not thrown further.
                    try {
                        StringWriter sw = new StringWriter();
                        Throwable swFailure = null;
                        try {
                            PrintWriter pw = new PrintWriter(sw);
                            Throwable pwFailure = null;
                            try {
                                // Example arguments for event ALL: "remove -targettype crs -target
                                // all -event all -nodes <host>".
                                String blackoutArgs = "remove -targettype crs -target all -event " + blackoutEvent.toLowerCase() + " -nodes " + Global.myhostname;
                                TFACLogger.isalogger.info("TelemetryHandler crsmon BlackoutArgs: " + blackoutArgs);
                                RemoteUtil.performActionsInRemoteNodes(blackoutArgs, pw, "blackout", "DONE", "FAIL", false);
                            } catch (Throwable failure) {
                                pwFailure = failure;
                                throw failure;
                            } finally {
                                if (pw != null)
                                    if (pwFailure != null) {
                                        try {
                                            pw.close();
                                        } catch (Throwable closeFailure) {
                                            pwFailure.addSuppressed(closeFailure);
                                        } 
                                    } else {
                                        pw.close();
                                    }  
                            } 
                        } catch (Throwable failure) {
                            swFailure = failure;
                            throw failure;
                        } finally {
                            if (sw != null)
                                if (swFailure != null) {
                                    try {
                                        sw.close();
                                    } catch (Throwable closeFailure) {
                                        swFailure.addSuppressed(closeFailure);
                                    } 
                                } else {
                                    sw.close();
                                }  
                        } 
                    } catch (Exception ex) {
                        TFACLogger.isalogger.error("TelemetryHandler crsmon exception deleting vblackout: " + ex.getMessage(), ex);
                    } 
                } else {
                    TFACLogger.isalogger.warn("TelemetryHandler crsmon failed to remove blackouts for host: " + Global.myhostname);
                } 
                TFACLogger.isalogger.info("TelemetryHandler crsmon CRS virtual blackout released as handlers completed.");
            } 
            TFACLogger.isalogger.info("SrvmHelper crsmon SrvmHelper.isCrsBlackout=" + SrvmHelper.isCrsBlackout);
            
            // Unboxed directly, so "minicollection" must be present in Global.kvBool; disabling
            // here stops every mini collection of this run.
            if (!Global.kvBool.get("minicollection")) {
                disableMiniCollection = true;
                TFACLogger.isalogger.debug("TelemetryHandler MiniCollection is disabled.");
            } 
            // mkdir fails if the directory already exists or cannot be created; either way no mini
            // collection is started in this run.
            if (!miniCollectionBaseDir.mkdir()) {
                TFACLogger.isalogger.info("TelemetryHandler MiniCollection directory " + privateDir + " is not accessible.");
                TFACLogger.isalogger.info("TelemetryHandler MiniCollection disabled.");
                disableMiniCollection = true;
            } 
            metadata.put("hostname", serverName);
            metadata.put("hostnamelong", hostnames); 
 
            // Each TFA host gets the local domain appended, for example "n2" with domain "b.c"
            // gives "n2.b.c"; with no domain the bare name is kept.
            ListIterator<String> hostsItr = hostsInTfa.listIterator();
            while (hostsItr.hasNext()) {
                String hostName = hostsItr.next();
                if (domainName != null && domainName.length() > 0) {
                    hostFqds.put(hostName, hostName + "." + domainName);
                    continue;
                } 
                hostFqds.put(hostName, hostName);
            } 
            JsonBuilderFactory factory = Json.createBuilderFactory(null);
            JsonObjectBuilder jsonFile1 = factory.createObjectBuilder();
            ObjectBuilder.add(jsonFile1, "hostname", hostnames);
            ObjectBuilder.add(jsonFile1, "timestamp", customFormat.format(now));
            ObjectBuilder.add(jsonFile1, "tfa_version", Properties.buildVersion);
            ObjectBuilder.add(jsonFile1, "tfa_buildid", Properties.buildId);
            // The project and fleet ids are written only when the first entry has exactly three
            // values, a non-empty first value and non-null second and third values.
            if (Global.atpEnvRolesList != null && Global.atpEnvRolesList.size() > 0) {
                String[] strArray = Global.atpEnvRolesList.get(0);
                if (strArray.length == 3 && strArray[0] != null && strArray[0].length() > 0 && strArray[1] != null && strArray[2] != null) {
                    ObjectBuilder.add(jsonFile1, "projectid", strArray[1]);
                    ObjectBuilder.add(jsonFile1, "fleetid", strArray[2]);
                } 
            } 
            ObjectBuilder.add(jsonFile1, "json_version", json_version);
            // The cluster name from the static block is preferred; otherwise grid runs ask cemutlo
            // each time and non-grid writes an empty string.
            if (clusterName != null && clusterName.length() > 0) {
                ObjectBuilder.add(jsonFile1, "clustername", clusterName);
            } else {
                HashMap<String, String> crsCommands = new HashMap<>();
                if (grid) {
                    crsCommands.put("clustername", crsHome + "/bin/cemutlo -n");
                    crsCommands = HandlersUtil.execCmds(crsCommands);
                } else {
                    crsCommands.put("clustername", "");
                } 
                ObjectBuilder.add(jsonFile1, "clustername", crsCommands.get("clustername"));
            } 

            ObjectBuilder.add(jsonFile1, "timezone", TimeZoneUtil.getSessionTimeZone());
            
            long startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"Node_Status\".");
            
            // Node status comes from TFAC collector records when CRS is down locally, and from
            // olsnodes otherwise.
            JsonArrayBuilder nodeStatusBuilder = factory.createArrayBuilder();
            HashMap<String, String> localListMap = new HashMap<>();
            String category2 = "host";
            // Each collector record yields one node; a "running" collector counts as ONLINE and
            // any other status as OFFLINE. The record must carry a status, since it is compared
            // without a null check.
            if (!crsRunning) {
                TFACLogger.isalogger.info("CRS is down locally, reporting the node status by checking the TFAC status.");
                for (HashMap<String, String> tfacData : localCollectorList) {
                    String hostName = tfacData.get("hostname");
                    String status = tfacData.get("status");
                    boolean tfacStatus;
                    localListMap.put("hostname", hostName);
                    JsonObjectBuilder nodeStatusInfo = factory.createObjectBuilder();
                    ObjectBuilder.add(nodeStatusInfo, "node", hostName);
                    if (status.equalsIgnoreCase("running")) {
                        ObjectBuilder.add(nodeStatusInfo, "status", "ONLINE");
                        tfacStatus = true;
                    } else {
                        ObjectBuilder.add(nodeStatusInfo, "status", "OFFLINE");
                        tfacStatus = false;
                    } 
                    // The host blackout is looked up with the node fields gathered so far and then
                    // copied into this node's object.
                    setBlackoutStatusFor(category2, localListMap);
                    ObjectBuilder.add(nodeStatusInfo, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(nodeStatusInfo, "BLACKOUT_COMMENT", blackoutComment);
                    localListMap.put("status", tfacStatus ? "ONLINE" : "OFFLINE");
                    JsonObjectBuilder nodeStatusAnomaly = factory.createObjectBuilder();
                    JsonObjectBuilder nodeStatuStateChange = factory.createObjectBuilder();
                    // The state key "HOST_<name>" lets TelemetryStateChange compare this node's
                    // status with the previous run.
                    TelemetryStateChange.getAnomalyAndStateChangeDescription(category2, localListMap, "HOST_" + hostName, nodeStatusAnomaly, nodeStatuStateChange);
                    ObjectBuilder.add(nodeStatusInfo, "ANOMALY_DESCRIPTION", nodeStatusAnomaly);
                    ObjectBuilder.add(nodeStatusInfo, "STATE_CHANGE_DESCRIPTION", nodeStatuStateChange);
                    nodeStatusBuilder.add(nodeStatusInfo);
                } 
            } else {
                HashMap<String, String> commandsMap2 = new HashMap<>();
                // The "-s" option makes olsnodes print each node with its status word.
                commandsMap2.put("nodestatus", crsHome + "/bin/olsnodes -s");
                HashMap<String, String> result2 = HandlersUtil.execCmds(commandsMap2, true);
                String output = result2.get("nodestatus");
                // Each line gives a node name and a status word: "node1   Active" gives ["node1",
                // "Active"].
                String regex = "(.+?)\\s+([\\w]+)\\s*";
                ArrayList<ArrayList<String>> nodes = TFADbUtlHelper.getNGroups(regex, output, 2);
                for (ArrayList<String> node : nodes) {
                    String hostname = node.get(0);
                    String status = node.get(1);
                    boolean nodestatus = true;
                    JsonObjectBuilder nodeStatusInfo = factory.createObjectBuilder();
                    ObjectBuilder.add(nodeStatusInfo, "node", hostname);
                    // A node not reported as Active is double checked with the TFAC records; it is
                    // written ONLINE only if that host's collector is "running", and the first
                    // record for the host decides.
                    if (!status.equalsIgnoreCase("Active")) {
                        TFACLogger.isalogger.info("Node " + hostname + " is down apparently. Confirm by checking the TFAC status");
                        boolean isNodeFound = false;
                        nodestatus = false;
                        for (HashMap<String, String> tfacData : localCollectorList) {
                            String hostname_tfac = tfacData.get("hostname");
                            String status_tfac = tfacData.get("status");
                            if (hostname_tfac.equals(hostname)) {
                                if (status_tfac.equalsIgnoreCase("running")) {
                                    isNodeFound = true;
                                    nodestatus = true;
                                } 
                                break;
                            } 
                        } 
                        if (isNodeFound) {
                            ObjectBuilder.add(nodeStatusInfo, "status", "ONLINE");
                        } else {
                            ObjectBuilder.add(nodeStatusInfo, "status", "OFFLINE");
                        } 
                    } else {
                        ObjectBuilder.add(nodeStatusInfo, "status", "ONLINE");
                    } 
                    localListMap.put("hostname", hostname);
                    setBlackoutStatusFor(category2, localListMap);
                    ObjectBuilder.add(nodeStatusInfo, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(nodeStatusInfo, "BLACKOUT_COMMENT", blackoutComment);
                    // The status used for state change can differ from the olsnodes word once the
                    // TFAC record has been checked.
                    localListMap.put("status", nodestatus ? "ONLINE" : "OFFLINE");
                    JsonObjectBuilder nodeStatusAnomaly = factory.createObjectBuilder();
                    JsonObjectBuilder nodeStatuStateChange = factory.createObjectBuilder();
                    TelemetryStateChange.getAnomalyAndStateChangeDescription(category2, localListMap, "HOST_" + hostname, nodeStatusAnomaly, nodeStatuStateChange);
                    ObjectBuilder.add(nodeStatusInfo, "ANOMALY_DESCRIPTION", nodeStatusAnomaly);
                    ObjectBuilder.add(nodeStatusInfo, "STATE_CHANGE_DESCRIPTION", nodeStatuStateChange);
                    nodeStatusBuilder.add(nodeStatusInfo);
                } 
            } 
            ObjectBuilder.add(jsonFile1, "Node_Status", nodeStatusBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"Node_Status\". " + "Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            // Each entry holds "<section seconds>-><total seconds so far>" and is logged at the
            // end of the run.
            times.put("Node_Status", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"CRS\".");
            JsonObjectBuilder crsJsonBuilder = factory.createObjectBuilder();
            HashMap<String, String> localListMap2 = new HashMap<>();
            localListMap2.put("hostname", serverName);
            category2 = "crs";
            // The CRS section is filled only on grid installations; otherwise an empty CRS object
            // is written.
            if (grid) {
                setBlackoutStatusFor(category2, localListMap2);
                boolean crsOnline = false;
                HashMap<String, String> commandsMap2 = new HashMap<>();
                // CRS counts as ONLINE only if one output line contains all four message codes of
                // the pattern, in that order; any other output is OFFLINE.
                commandsMap2.put("crsonline", crsHome + "/bin/" + "crsctl check crs");
                HashMap<String, String> cmdResult = HandlersUtil.execCmds(commandsMap2);
                String crsLocal2 = cmdResult.get("crsonline");
                String[] lines = crsLocal2.split("\\r?\\n");
                for (String line : lines) {
                    String regex = "CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find())
                        crsOnline = true; 
                } 
                if (crsOnline) {
                    ObjectBuilder.add(crsJsonBuilder, "STATUS", "ONLINE");
                } else {
                    ObjectBuilder.add(crsJsonBuilder, "STATUS", "OFFLINE");
                } 
                ObjectBuilder.add(crsJsonBuilder, "BLACKOUT", blackoutStatus);
                ObjectBuilder.add(crsJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
                ObjectBuilder.add(crsJsonBuilder, "TIMEZONE", crsTimeZone);
                // Cleared so that after getIncidents the list holds only CRS events that qualify
                // for collection.
                incidents.clear();
                JsonArrayBuilder crsEventsBuilder = factory.createArrayBuilder();
                // Only events of data type "event", from this host and component CRS, are reported
                // here.
                String[][] eventFilter = { { "data_type", "event" }, { "hostname", serverName }, { "component", "CRS" } };
                crsEventsBuilder = getIncidents(eventFilter, crsEventsBuilder, factory, "CRS", false, (crsRunning && crsSet), mapDbKey);
                ObjectBuilder.add(crsJsonBuilder, "INCIDENTS", crsEventsBuilder);
                // A CRS outage collection needs collection enabled, no blackout blocking it and
                // CRS offline; how long the outage has lasted is checked below.
                if (!disableMiniCollection && doCollectionStatus && 
                    !crsOnline) {
                    TFACLogger.isalogger.debug("Possible Mini Collection Required for CRS Availability Issue: ");
                    long nowMillis = System.currentTimeMillis();
                    // -1 marks that a collection was already taken for the current outage
                    Long prevState = (Long)getResourcePrevState("CRS_AVAILABILITY");
                    // With no stored start time, the outage is taken to start now. With a
                    // threshold of 5 minutes, a run 5 or more minutes after that start triggers
                    // the collection and stores -1, and later runs of the same outage do nothing
                    // more.
                    if (prevState == null)
                        prevState = Long.valueOf(nowMillis); 
                    if (prevState.longValue() != -1L && 
                        nowMillis - prevState.longValue() >= (Global.getCrsTimeThreshold() * 60 * 1000)) {
                        TFACLogger.isalogger.info("Adding Mini Collection for CRS Availability Issue: ");
                        addMiniCollectionCause(minicollectionCauses, "CRS", "STATUS", "CRS=OFFLINE, Threshold : CRS_AVAILABILITY");
                        TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "CRS", listenerOffline);
                        if (miniCollectionDate == null)
                            miniCollectionDate = Calendar.getInstance().getTime(); 
                        TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                        miniCollector.start();
                        workers.add(miniCollector);
                        miniCollectionTriggered = true;
                        prevState = Long.valueOf(-1L);
                    } else {
                        TFACLogger.isalogger.debug("Mini Collection for CRS not done due to no change in status: ");
                    } 
                    // Storing the value every offline run carries it forward; once CRS is online
                    // it is not stored, so it disappears after one run and the next outage starts
                    // a new count.
                    putResourceCurrState("CRS_AVAILABILITY", prevState);
                } 
                localListMap2.put("status", crsOnline ? "ONLINE" : "OFFLINE");
                JsonObjectBuilder crsAnomaly = factory.createObjectBuilder();
                JsonObjectBuilder crsStateChange = factory.createObjectBuilder();
                TelemetryStateChange.getAnomalyAndStateChangeDescription(category2, localListMap2, "CRS", crsAnomaly, crsStateChange);
                TFACLogger.isalogger.debug("Availability Status for CRS: " + crsOnline);
                // CRS incident collections run only while CRS is online; an offline CRS is covered
                // by the availability collection above.
                if (disableMiniCollection == false && incidents.size() > 0 && crsOnline) {
                    TFACLogger.isalogger.info("Adding Mini Collection for CRS Incidents: ");
                    addMiniCollectionCause(minicollectionCauses, "INCIDENTS", "INCIDENTS", "CRS");
                    TFAMiniCollector miniCollector = new TFAMiniCollector(incidents, privateDir, "CRSERRORS", listenerOffline);
                    if (miniCollectionDate == null)
                        miniCollectionDate = Calendar.getInstance().getTime(); 
                    TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                    miniCollector.start();
                    workers.add(miniCollector);
                    // The incidents are recorded in metadata before the list is cleared for the
                    // next section.
                    addEventsToMetadata(incidents);
                    incidents.clear();
                    miniCollectionTriggered = true;
                } 
                ObjectBuilder.add(crsJsonBuilder, "ANOMALY_DESCRIPTION", crsAnomaly);
                ObjectBuilder.add(crsJsonBuilder, "STATE_CHANGE_DESCRIPTION", crsStateChange);
            } 
            ObjectBuilder.add(jsonFile1, "CRS", crsJsonBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"CRS\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("CRS", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"ASM\".");
            JsonArrayBuilder asmArrayBuilder = factory.createArrayBuilder();
            JsonObjectBuilder asmJsonBuilder = factory.createObjectBuilder();
            HashMap<String, String> localListMap3 = new HashMap<>();
            localListMap3.put("hostname", serverName);
            // ASM data exists only when CRS data was read in this run.
            if (crsRunning && crsSet) {
                // The host level ASM blackout is taken once and used for the instance fields;
                // diskgroup lookups below overwrite it.
                setBlackoutStatusFor("asm", localListMap3);
                // Only the first ASM instance whose last_server is this host is reported; the
                // break at the end of the block stops the loop, so at most one ASM entry is
                // written.
                for (HashMap<String, String> asmInstRecordsString : localAsmInstList) {
                    if (asmInstRecordsString.get("last_server") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null last_server, skipping localAsmList. EntrySet=" + asmInstRecordsString.entrySet());
                    } else if (((String)asmInstRecordsString.get("last_server")).equals(serverName)) {
                        String asmCategory = "asm_instance";
                        String oracleInstance2 = asmInstRecordsString.get("oracle_sid");
                        // Any target other than the exact text "OFFLINE" counts as online.
                        boolean asmOnline = !asmInstRecordsString.get("target").equals("OFFLINE");
                        ObjectBuilder.add(asmJsonBuilder, "INSTANCE", oracleInstance2);
                        ObjectBuilder.add(asmJsonBuilder, "STATUS", asmInstRecordsString.get("target"));
                        ObjectBuilder.add(asmJsonBuilder, "STATE_DETAILS", asmInstRecordsString.get("state_details"));
                        ObjectBuilder.add(asmJsonBuilder, "INTERNAL_STATE", asmInstRecordsString.get("internal_state"));
                        ObjectBuilder.add(asmJsonBuilder, "BLACKOUT", blackoutStatus);
                        ObjectBuilder.add(asmJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
                        ObjectBuilder.add(asmJsonBuilder, "TIMEZONE", crsTimeZone);
                        // The owner is taken from the acl: "owner:abc:rwx,pgrp:..." gives "abc".
                        // When the pattern does not match, the whole acl is kept; when matching
                        // throws, for example on a null acl, the owner becomes "error".
                        String asmOwner = asmInstRecordsString.get("acl");
                        try {
                            Pattern p = Pattern.compile("owner:(\\w+):.*");
                            Matcher m = p.matcher(asmOwner);
                            if (m.find())
                            	asmOwner = m.group(1); 
                        } catch (Exception ex) {
                        	asmOwner = "error";
                        } 
                        // A collection starts only on a change from online to offline: the
                        // previous state must exist and be true.
                        if (doCollectionStatus && !asmOnline) {
                            TFACLogger.isalogger.debug("Possible Mini Collection Required for ASM Availability Issue: ");
                            if (!disableMiniCollection && TelemetryStateChange.previousStateContains(asmCategory, "ASM") && TelemetryStateChange.getPreviousState(asmCategory, "ASM")) {
                                TFACLogger.isalogger.info("Adding Mini Collection for ASM Availability Issue: ");
                                addMiniCollectionCause(minicollectionCauses, "ASM", "STATUS", "ASM=OFFLINE, Threshold : ASM_AVAILABILITY");
                                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "ASM", listenerOffline);
                                if (miniCollectionDate == null)
                                    miniCollectionDate = Calendar.getInstance().getTime(); 
                                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                miniCollector.start();
                                workers.add(miniCollector);
                                miniCollectionTriggered = true;
                            } 
                        }    
                        JsonObjectBuilder asmAnomaly = factory.createObjectBuilder();
                        JsonObjectBuilder asmStateChange = factory.createObjectBuilder();
                        // The anomaly text is computed before this run's state is recorded, so it
                        // compares against the previous run.
                        TelemetryStateChange.getAnomalyAndStateChangeDescription(asmCategory, asmInstRecordsString, "ASM", asmAnomaly, asmStateChange);
                        TelemetryStateChange.setCurrentState(asmCategory, "ASM", asmOnline);
                        TFACLogger.isalogger.debug("Availability Status for ASM: " + asmOnline);
                        JsonArrayBuilder diskgroupJsonBuilder = factory.createArrayBuilder();
                        // The diskgroup collection is given the full diskgroup list, including
                        // groups of other hosts.
                        List<HashMap<String, String>> localDgList = localAsmDgList;
                        HashMap<String, String> diskgroupMap = new HashMap<>();
                        boolean dgUsedTriggered = false;
                        // Only diskgroups of this host are reported, and a name already written is
                        // skipped.
                        for (HashMap<String, String> asmDgRecordsString : localAsmDgList) {
                            if (asmDgRecordsString.get("hostname") == null) {
                                TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localAsmDgList. EntrySet=" + asmDgRecordsString.entrySet());
                            } else if (((String)asmDgRecordsString.get("hostname")).equals(serverName)) {
                                String asmName = asmDgRecordsString.get("name");
                                // Each diskgroup record has its own blackout lookup, which decides
                                // both its BLACKOUT fields and whether its collections may start.
                                setBlackoutStatusFor("asmdg", asmDgRecordsString);
                                double dgUsedPct;
                                try {
                                    dgUsedPct = Double.parseDouble(asmDgRecordsString.get("used_percent"));
                                } catch (Exception ex) {
                                    TFACLogger.isalogger.error("TelemetryHandler exception " + ex.getMessage() + " while parsing pct_used for Diskgroup " + asmName + ". EntrySet = " + asmDgRecordsString.entrySet(), ex);
                                    // A used percent that cannot be parsed is reported as -1.0 and
                                    // so never reaches the threshold.
                                    dgUsedPct = -1.0D;
                                } 
                                if (!diskgroupMap.containsKey(asmName)) {
                                    diskgroupMap.put(asmName, "inc");
                                    String diskgroupStatus = "OFFLINE";
                                    // Flag 2 is Pattern.CASE_INSENSITIVE, so a crsstate starting
                                    // with "online" in any case counts as ONLINE; a missing
                                    // crsstate leaves it OFFLINE.
                                    if (asmDgRecordsString.containsKey("crsstate") && 
                                        Pattern.compile("^online", 2).matcher(asmDgRecordsString.get("crsstate")).find())
                                        diskgroupStatus = "ONLINE"; 
                                    JsonObjectBuilder diskgroupJsonBuilder2 = factory.createObjectBuilder();
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "NAME", asmName);
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "STATUS", diskgroupStatus);
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "INTERNAL_STATE", asmDgRecordsString.get("internal_state"));
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "USED_PERCENT", dgUsedPct);
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "BLACKOUT", blackoutStatus);
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "BLACKOUT_COMMENT", blackoutComment);
                                    // Keeps false while usage is at or over the threshold and true
                                    // below it, so a collection is flagged only when the previous
                                    // run was below.
                                    String blackoutKey = "ASM_" + oracleInstance2 + "_DGUSED_" + asmName;
                                    String dgCategory = "asm_diskgroup";
                                    // With a threshold of 90 and usage 92.5 the cause reads
                                    // "DATA=92.5 Threshold : DG_USED_PERCENT >= 90" for a group
                                    // named data.
                                    if (dgUsedPct >= Global.getDgUsedPctThreshold()) {
                                        if (doCollectionStatus && !disableMiniCollection && TelemetryStateChange.previousStateContains(dgCategory, blackoutKey) && TelemetryStateChange.getPreviousState(dgCategory, blackoutKey)) {
                                            dgUsedTriggered = true;
                                            addMiniCollectionCause(minicollectionCauses, "ASM", "DG USED_PERCENT", asmName.toUpperCase() + "=" + dgUsedPct + " Threshold : DG_USED_PERCENT >= " + Global.getDgUsedPctThreshold());
                                        } 
                                        TelemetryStateChange.setCurrentState(dgCategory, blackoutKey, false);
                                    } else {
                                        TelemetryStateChange.setCurrentState(dgCategory, blackoutKey, true);
                                    } 
                                    // A separate state key tracks diskgroup availability, apart
                                    // from the usage key.
                                    String blackoutkey2 = "ASM_" + oracleInstance2 + "_DG_" + asmName;
                                    JsonObjectBuilder asmDgEntryAnomaly = factory.createObjectBuilder();
                                    JsonObjectBuilder asmDgEntryStateChange = factory.createObjectBuilder();
                                    TelemetryStateChange.getAnomalyAndStateChangeDescription(dgCategory, asmDgRecordsString, blackoutkey2, asmDgEntryAnomaly, asmDgEntryStateChange);
                                    // An offline diskgroup starts its own collection only when the
                                    // previous run had it online.
                                    if (diskgroupStatus.equalsIgnoreCase("OFFLINE")) {
                                        if (doCollectionStatus && !disableMiniCollection && TelemetryStateChange.previousStateContains(dgCategory, blackoutkey2) && TelemetryStateChange.getPreviousState(dgCategory, blackoutkey2)) {
                                            TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP Availability Issue: " + asmName);
                                            addMiniCollectionCause(minicollectionCauses, "ASM", "DG STATUS", asmName.toUpperCase() + "=OFFLINE");
                                            TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "DISKGROUP", listenerOffline);
                                            if (miniCollectionDate == null)
                                                miniCollectionDate = Calendar.getInstance().getTime(); 
                                            miniCollector.start();
                                            workers.add(miniCollector);
                                            miniCollectionTriggered = true;
                                        } 
                                        TelemetryStateChange.setCurrentState(dgCategory, blackoutkey2, false);
                                    } else {
                                        TelemetryStateChange.setCurrentState(dgCategory, blackoutkey2, true);
                                    } 
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "ANOMALY_DESCRIPTION", asmDgEntryAnomaly);
                                    ObjectBuilder.add(diskgroupJsonBuilder2, "STATE_CHANGE_DESCRIPTION", asmDgEntryStateChange);
                                    diskgroupJsonBuilder.add(diskgroupJsonBuilder2);
                                } 
                            } 
                        } 
                        // One collection covers every diskgroup whose usage crossed the threshold
                        // in this run, given the ASM owner, SID and diskgroup list.
                        if (!disableMiniCollection && dgUsedTriggered) {
                            TFACLogger.isalogger.info("Adding Mini Collection for DISKGROUP USED_PCT issue");
                            TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "DISKGROUP_USED", listenerOffline);
                            if (miniCollectionDate == null)
                                miniCollectionDate = Calendar.getInstance().getTime(); 
                            miniCollector.setDbOwner(asmOwner);
                            miniCollector.setOracleSid(oracleInstance2);
                            miniCollector.setDiskgroupsList(localDgList);
                            miniCollector.start();
                            workers.add(miniCollector);
                            miniCollectionTriggered = true;
                        } 
                        ObjectBuilder.add(asmJsonBuilder, "DISKGROUPS", diskgroupJsonBuilder);
                        incidents.clear();
                        JsonArrayBuilder asmEventJsonBuilder = factory.createArrayBuilder();
                        // ASM incidents are also filtered by the ASM instance name.
                        String[][] eventFilter_2 = { { "data_type", "event" }, { "hostname", serverName }, { "component", "ASM" }, { "instance", oracleInstance2 } };
                        asmEventJsonBuilder = getIncidents(eventFilter_2, asmEventJsonBuilder, factory, "ASM", false, (crsRunning && crsSet), mapDbKey);
                        ObjectBuilder.add(asmJsonBuilder, "INCIDENTS", asmEventJsonBuilder);
                        if (disableMiniCollection == false && incidents.size() > 0) {
                            TFACLogger.isalogger.info("Adding Mini Collection for ASM Incidents: ");
                            addMiniCollectionCause(minicollectionCauses, "INCIDENTS", "INCIDENTS", "ASM");
                            TFAMiniCollector miniCollector = new TFAMiniCollector(incidents, privateDir, "ERRORS", listenerOffline);
                            if (miniCollectionDate == null)
                                miniCollectionDate = Calendar.getInstance().getTime(); 
                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            miniCollector.start();
                            workers.add(miniCollector);
                            addEventsToMetadata(incidents);
                            incidents.clear();
                            miniCollectionTriggered = true;
                        } 
                        ObjectBuilder.add(asmJsonBuilder, "ANOMALY_DESCRIPTION", asmAnomaly);
                        ObjectBuilder.add(asmJsonBuilder, "STATE_CHANGE_DESCRIPTION", asmStateChange);
                        asmArrayBuilder.add(asmJsonBuilder);
                        break;
                    } 
                } 
            } 
            ObjectBuilder.add(jsonFile1, "ASM", asmArrayBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"ASM\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("ASM", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"LISTENER\".");
            JsonArrayBuilder listenerArrayBuilder = factory.createArrayBuilder();
            String route = "listener";
            Set<String> listeners = new HashSet<>();
            // Listeners are reported when CRS data was read, or always on non-grid installations.
            if ((crsRunning && crsSet) || !grid) {
                // All four listener kinds are combined so a single pass can list each name once,
                // however many nodes report it.
                List<HashMap<String, String>> localAgentList2 = new ArrayList<>();
                localAgentList2.addAll(localListenerList);
                localAgentList2.addAll(localAsmListenerList);
                localAgentList2.addAll(localScanListenerList);
                localAgentList2.addAll(localLeafListenerList);
                HashMap<String, String> listenerRecordsMap = new HashMap<>();
                for (HashMap<String, String> listenerRecordsString : localAgentList2) {
                    JsonObjectBuilder listenerJsonBuilder = factory.createObjectBuilder();
                    String listenerNametc = listenerRecordsString.get("name");
                    String listenerTypetc = listenerRecordsString.get("type");
                    if (listenerNametc != null && listenerTypetc != null && 
                        !listenerRecordsMap.containsKey(listenerNametc)) {
                        listenerRecordsMap.put(listenerNametc, "inc");
                        // Cleared before the per-node lookups so a value left by an earlier
                        // section does not carry over.
                        blackoutStatus = false;
                        ObjectBuilder.add(listenerJsonBuilder, "NAME", listenerRecordsString.get("name"));
                        JsonArrayBuilder listenerStatus = factory.createArrayBuilder();
                        JsonObjectBuilder listenerStatus2 = factory.createObjectBuilder();
                        List<HashMap<String, String>> localAgentList3 = null;
                        // The per-node entries for a listener come from the list of its own type.
                        if (listenerTypetc.equals("ora.listener.type")) {
                            localAgentList3 = localListenerList;
                        } else if (listenerTypetc.equals("ora.asm_listener.type")) {
                            localAgentList3 = localAsmListenerList;
                        } else if (listenerTypetc.equals("ora.scan_listener.type")) {
                            localAgentList3 = localScanListenerList;
                        } else if (listenerTypetc.equals("ora.leaf_listener.type")) {
                            localAgentList3 = localLeafListenerList;
                        } 
                        for (HashMap<String, String> localMap : localAgentList3) {
                            String listenerNameString2 = localMap.get("name");
                            if (listenerNameString2.equals(listenerNametc)) {
                                String listenerHost2 = localMap.get("hostname");
                                // Local listeners of the plain and scan types are remembered by
                                // the second dot part: "ora.LISTENER.lsnr" gives "LISTENER". The
                                // service collection later receives this set.
                                if (listenerHost2.equals(Global.myhostname) && (listenerTypetc.equals("ora.listener.type") || listenerTypetc.equals("ora.scan_listener.type")))
                                    listeners.add(listenerNametc.split("\\.")[1]); 
                                setBlackoutStatusFor(route, localMap);
                                String listenerStatusString = localMap.get("state");
                                // A state starting with "online" or "offline" in any case is
                                // normalised; any other state is reported as it is.
                                if (Pattern.compile("^online", 2).matcher(listenerStatusString).find()) {
                                    listenerStatusString = "ONLINE";
                                } else if (Pattern.compile("^offline", 2).matcher(listenerStatusString).find()) {
                                    listenerStatusString = "OFFLINE";
                                } 
                                ObjectBuilder.add(listenerStatus2, "NODE", localMap.get("hostname"));
                                ObjectBuilder.add(listenerStatus2, "STATUS", listenerStatusString);
                                ObjectBuilder.add(listenerStatus2, "BLACKOUT", blackoutStatus);
                                ObjectBuilder.add(listenerStatus2, "BLACKOUT_COMMENT", blackoutComment);
                                // The state key is per listener and node, so each node's status
                                // changes are tracked separately.
                                String propName = "Listener_" + listenerNametc + "_Node_" + localMap.get("hostname");
                                JsonObjectBuilder lsnrAnomaly = factory.createObjectBuilder();
                                JsonObjectBuilder lsnrStateChange = factory.createObjectBuilder();
                                TelemetryStateChange.getAnomalyAndStateChangeDescription(route, localMap, propName, lsnrAnomaly, lsnrStateChange);
                                // A local listener is queued for collection only when it went
                                // offline since the previous run and no blackout blocks
                                // collection.
                                if (listenerStatusString.equalsIgnoreCase("OFFLINE")) {
                                    if (!disableMiniCollection && doCollectionStatus)
                                        if (localMap.get("hostname").equals(Global.myhostname) && TelemetryStateChange.previousStateContains(route, propName) && TelemetryStateChange.getPreviousState(route, propName))
                                            lsnroffline.add(listenerNametc.split("\\.")[1]);  
                                    TelemetryStateChange.setCurrentState(route, propName, false);
                                } else {
                                    TelemetryStateChange.setCurrentState(route, propName, true);
                                } 
                                ObjectBuilder.add(listenerStatus2, "ANOMALY_DESCRIPTION", lsnrAnomaly);
                                ObjectBuilder.add(listenerStatus2, "STATE_CHANGE_DESCRIPTION", lsnrStateChange);
                                listenerStatus.add(listenerStatus2);
                            } 
                        } 
                        ObjectBuilder.add(listenerJsonBuilder, "STATUS", listenerStatus);
                        listenerArrayBuilder.add(listenerJsonBuilder);
                    } 
                } 
            } 
            ObjectBuilder.add(jsonFile1, "LSNR", listenerArrayBuilder);
            // One collection covers every listener queued above; each one also adds its own cause
            // line.
            if (((crsRunning && crsSet) || !grid) && !disableMiniCollection && lsnroffline.size() > 0) {
                TFACLogger.isalogger.info("Adding Mini Collection for Listeners " + lsnroffline.toString());
                for (String lsnrOffline : lsnroffline)
                    addMiniCollectionCause(minicollectionCauses, "LSNR", "STATUS", lsnrOffline.toUpperCase() + "=OFFLINE, Threshold : LSNR_AVAILABILITY"); 
                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "LISTENER", listenerOffline);
                miniCollector.setListeners(lsnroffline);
                if (miniCollectionDate == null)
                    miniCollectionDate = Calendar.getInstance().getTime(); 
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                miniCollector.start();
                workers.add(miniCollector);
                miniCollectionTriggered = true;
            } 
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"LISTENER\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("LISTENER", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"ACFS\".");
            JsonArrayBuilder acfsArrayBuilder = factory.createArrayBuilder();
            String route2 = "acfs";
            // ACFS entries follow the listener pattern but record only state and never start a
            // collection.
            if ((crsRunning && crsSet) || !grid) {
                List<HashMap<String, String>> localAgentList2 = new ArrayList<>();
                localAgentList2.addAll(localAcfsList);
                // Each ACFS name is written once, with one status entry per node.
                HashMap<String, String> acfsRecordsMap = new HashMap<>();
                for (HashMap<String, String> acfsRecordsString : localAgentList2) {
                    JsonObjectBuilder acfsJsonBuilder = factory.createObjectBuilder();
                    String acfsNametc = acfsRecordsString.get("name");
                    String acfsTypetc = acfsRecordsString.get("type");
                    if (acfsNametc != null && acfsTypetc != null && 
                        !acfsRecordsMap.containsKey(acfsNametc)) {
                        acfsRecordsMap.put(acfsNametc, "inc");
                        blackoutStatus = false;
                        ObjectBuilder.add(acfsJsonBuilder, "NAME", acfsNametc);
                        JsonArrayBuilder acfsStatus = factory.createArrayBuilder();
                        JsonObjectBuilder acfsStatus2 = factory.createObjectBuilder();
                        List<HashMap<String, String>> localAgentList3 = null;
                        if (acfsTypetc.equals("ora.acfs.type"))
                            localAgentList3 = localAcfsList; 
                        for (HashMap<String, String> localMap : localAgentList3) {
                            String acfsNameString2 = localMap.get("name");
                            if (acfsNameString2.equals(acfsNametc)) {
                                String acfsHost2 = localMap.get("hostname");
                                setBlackoutStatusFor(route2, localMap);
                                String acfsStatusString = localMap.get("state");
                                if (Pattern.compile("^online", 2).matcher(acfsStatusString).find()) {
                                    acfsStatusString = "ONLINE";
                                } else if (Pattern.compile("^offline", 2).matcher(acfsStatusString).find()) {
                                    acfsStatusString = "OFFLINE";
                                } 
                                ObjectBuilder.add(acfsStatus2, "NODE", acfsHost2);
                                ObjectBuilder.add(acfsStatus2, "STATUS", acfsStatusString);
                                ObjectBuilder.add(acfsStatus2, "BLACKOUT", blackoutStatus);
                                ObjectBuilder.add(acfsStatus2, "BLACKOUT_COMMENT", blackoutComment);
                                String propName = "Acfs_" + acfsNametc + "_Node_" + acfsHost2;
                                JsonObjectBuilder acfsAnomaly = factory.createObjectBuilder();
                                JsonObjectBuilder acfsStateChange = factory.createObjectBuilder();
                                TelemetryStateChange.getAnomalyAndStateChangeDescription(route2, localMap, propName, acfsAnomaly, acfsStateChange);
                                if (acfsStatusString.equalsIgnoreCase("OFFLINE")) {
                                    TelemetryStateChange.setCurrentState(route2, propName, false);
                                } else {
                                    TelemetryStateChange.setCurrentState(route2, propName, true);
                                } 
                                ObjectBuilder.add(acfsStatus2, "ANOMALY_DESCRIPTION", acfsAnomaly);
                                ObjectBuilder.add(acfsStatus2, "STATE_CHANGE_DESCRIPTION", acfsStateChange);
                                acfsStatus.add(acfsStatus2);
                            } 
                        } 
                        ObjectBuilder.add(acfsJsonBuilder, "STATUS", acfsStatus);
                        acfsArrayBuilder.add(acfsJsonBuilder);
                    } 
                } 
            } 
            ObjectBuilder.add(jsonFile1, "ACFS", acfsArrayBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"ACFS\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("ACFS", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime))); 
                        
            // Filled by the data guard part of the database section with lower case db_unique_name
            // to (role, timestamp); the TFA health and service sections read it, so they must stay
            // after the database section.
            HashMap<String, Pair<String, String>> roleByDb = new HashMap<>();
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"DATABASE\".");
            JsonArrayBuilder databaseArrayBuilder = factory.createArrayBuilder();
            // Databases are reported when CRS data was read, or always on non-grid installations.
            if ((crsRunning && crsSet) || !grid) {
                // Tablespace records of this host are grouped by upper case db_name; they are
                // looked up below by the upper cased db_name of each database.
                HashMap<String, List<HashMap<String, String>>> tbsListMap = new HashMap<>();
                for (HashMap<String, String> tbsListMap2 : localTbsList) {
                    if (tbsListMap2.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localTbsList. EntrySet=" + tbsListMap2.entrySet());
                    } else if (((String)tbsListMap2.get("hostname")).equals(serverName)) {
                        String instance2 = tbsListMap2.get("db_name").toUpperCase();
                        if (tbsListMap.containsKey(instance2)) {
                            tbsListMap.get(instance2).add(tbsListMap2);
                        } else {
                            tbsListMap.put(instance2, new ArrayList<>());
                            tbsListMap.get(instance2).add(tbsListMap2);
                        } 
                    } 
                } 
                // Pdbs are grouped by container_name and looked up below by db_unique_name, so
                // container_name must match db_unique_name exactly, case included.
                HashMap<String, List<HashMap<String, String>>> pdbListMap2 = new HashMap<>();
                for (HashMap<String, String> pdbListMap3 : localPdbsList) {
                    if (pdbListMap3.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localPdbsList. EntrySet=" + pdbListMap3.entrySet());
                        continue;
                    } 
                    if (((String)pdbListMap3.get("hostname")).equals(serverName) && 
                        pdbListMap3.get("container_name") != null && !((String)pdbListMap3.get("container_name")).equals("")) {
                        String instance2 = pdbListMap3.get("container_name");
                        if (pdbListMap2.containsKey(instance2)) {
                            pdbListMap2.get(instance2).add(pdbListMap3);
                            continue;
                        } 
                        pdbListMap2.put(instance2, new ArrayList<>());
                        pdbListMap2.get(instance2).add(pdbListMap3);
                    } 
                } 
                // The key "<pdb>_TFASEP_<container>" lets each pdb row find its backup record.
                HashMap<String, HashMap<String, String>> pdbBackupMap2 = new HashMap<>();
                for (HashMap<String, String> pdbBackupString : localPdbBackupList) {
                    if (pdbBackupString.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localPdbBackupList. EntrySet=" + pdbBackupString.entrySet());
                    } else if (((String)pdbBackupString.get("hostname")).equals(serverName)) {
                        pdbBackupMap2.put(pdbBackupString.get("pdb_name") + "_TFASEP_" + (String)pdbBackupString.get("container_name"), pdbBackupString);
                    } 
                } 
                // Data guard records of this host are grouped by db_unique_name.
                HashMap<String, List<HashMap<String, String>>> localDBDataGuardMap = new HashMap<>();
                for (HashMap<String, String> localDBDataGuardMap2 : localDbDataGuardList) {
                    if (localDBDataGuardMap2.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localDBDataGuard. EntrySet=" + localDBDataGuardMap2.entrySet());
                    } else if (((String)localDBDataGuardMap2.get("hostname")).equals(serverName)) {
                        String detailName = localDBDataGuardMap2.get("db_unique_name");
                        if (localDBDataGuardMap.containsKey(detailName)) {
                            localDBDataGuardMap.get(detailName).add(localDBDataGuardMap2);
                        } else {
                            localDBDataGuardMap.put(detailName, new ArrayList<>());
                            localDBDataGuardMap.get(detailName).add(localDBDataGuardMap2);
                        } 
                    } 
                } 
                // The outer loop builds one database entry per db_unique_name, from the first
                // local record; the inner loop below then lists every instance of that database.
                for (HashMap<String, String> localMap : localDbList) {
                    if (localMap.get("hostname") == null) {
                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localDbList. EntrySet=" + localMap.entrySet());
                    } else if (((String)localMap.get("hostname")).equals(serverName)) {
                        String dbNameString = localMap.get("db_name");
                        String dbNameString_raw = localMap.get("db_unique_name");
                        String oracleSidString = localMap.get("oracle_sid");
                        String oracleOwnerString = localMap.get("oracle_owner");
                        String last_server = localMap.get("last_server");
                        String oracleHome = localMap.get("oracle_home");
                        String dbTimeZoneString = localMap.get("dbtimezone");
                        // The key under which an archivelog backup check is postponed for this
                        // database.
                        String arcRestartTs = serverName + "_INT_" + dbNameString_raw + "_INT_RESET_ARC_BACKUP";
                        boolean restartTsExtend = false;
                        // When the record has no owner, it is taken from the acl.
                        if (oracleOwnerString == null || oracleOwnerString.isEmpty())
                            oracleOwnerString = TFAQueryLucene.getOracleOwnerFromACL(localMap.get("acl")); 
                        if (dbNameString == null)
                            dbNameString = ""; 
                        if (dbNameString_raw == null)
                            dbNameString_raw = ""; 
                        // Backup records and blackout lookups use db_unique_name when it is known
                        // and fall back to db_name otherwise.
                        String dbNameKey = "db_name";
                        String dbNameValue = dbNameString;
                        if (dbNameString_raw.length() > 0) {
                            dbNameKey = "db_unique_name";
                            dbNameValue = dbNameString_raw;
                        } 
                        // A unique name already seen is skipped, so later instances of the same
                        // database add nothing here. For db_unique_name "orcl_a" and db_name
                        // "orcl" the map gets "ORCL_A"->"orcl" and "DBNAME:ORCL"->"orcl_a".
                        if (!mapDbKey.containsKey(dbNameString_raw.toUpperCase())) {
                        	mapDbKey.put(dbNameString_raw.toUpperCase(), dbNameString);
                            mapDbKey.put("DBNAME:" + dbNameString.toUpperCase(), dbNameString_raw);
                            JsonObjectBuilder listMap = factory.createObjectBuilder();
                            // This database blackout fills the database level BLACKOUT fields;
                            // later lookups for instances, pdbs and backups change the shared
                            // flags again.
                            setBlackoutStatusFor("database", localMap);
                            ObjectBuilder.add(listMap, "DB_NAME", dbNameString);
                            ObjectBuilder.add(listMap, "DB_UNIQUE_NAME", dbNameString_raw);
                            ObjectBuilder.add(listMap, "BLACKOUT", blackoutStatus);
                            ObjectBuilder.add(listMap, "BLACKOUT_COMMENT", blackoutComment);
                            JsonObjectBuilder jsonObject_dataguard = factory.createObjectBuilder();
                            List<HashMap<String, String>> localDBDataGuardMap3 = localDBDataGuardMap.get(dbNameString_raw);
                            if (localDBDataGuardMap3 == null)
                                localDBDataGuardMap3 = new ArrayList<>(); 
                            TFACLogger.isalogger.debug("Dataguard Records for DB: " + dbNameString + " Count: " + localDBDataGuardMap3.size());
                            if (localDBDataGuardMap3.size() == 0) {
                                TFACLogger.isalogger.info("No Dataguard Data Indexed in TFA for DB: " + dbNameString);
                            } else {
                                // Holds the last database_role value seen; a database with no role
                                // record leaves it null.
                                String databaseRole = null;
                                String timestamp2 = null;
                                for (HashMap<String, String> localMap3 : localDBDataGuardMap3) {
                                    String name = localMap3.get("name");
                                    String value = localMap3.get("value");
                                    timestamp2 = localMap3.get("timestamp");
                                    Integer secs;
                                    Integer seconds = Integer.valueOf(0);
                                    String name_formatted = name.replace(" ", "_").toUpperCase();
                                    TFACLogger.isalogger.debug("DB: " + dbNameString + " Name: " + name_formatted + " Value: " + value);
                                    // values such as "+00 00:05:12.000" are lag durations, reported in seconds
                                    if (value.contains("+")) {
                                        try {
                                            Integer days = Integer.valueOf(Integer.parseInt(value.split(" ")[0]));
                                            Integer hours = Integer.valueOf(Integer.parseInt(value.split(" ")[1].split(":")[0]));
                                            Integer mins = Integer.valueOf(Integer.parseInt(value.split(" ")[1].split(":")[1]));
                                            TFACLogger.isalogger.debug("Days: " + days + " Hours: " + hours + " Mins: " + mins);
                                            if (value.contains(".")) {
                                                value = value.split("\\.")[0];
                                                seconds = Integer.valueOf(Integer.parseInt(value.split(" ")[1].split(":")[2]));
                                            } 
                                            TFACLogger.isalogger.debug("Seconds: " + seconds);
                                            // "+00 00:05:12.000" gives 0 days, 0 hours, 5 minutes,
                                            // 12 seconds, so 312. Without a fraction the seconds
                                            // stay 0, so "+01 02:03:04" gives 86400 + 7200 + 180 =
                                            // 93780. Any parse failure reports -1.
                                            secs = Integer.valueOf(days.intValue() * 60 * 60 * 24 + hours.intValue() * 60 * 60 + mins.intValue() * 60 + seconds.intValue());
                                        } catch (Exception e) {
                                            TFACLogger.isalogger.error("Exception while parsing name: " + name_formatted + " value: " + value + " in secods.");
                                            secs = Integer.valueOf(-1);
                                        } 
                                        TFACLogger.isalogger.debug("TotalSeconds: " + secs);
                                        ObjectBuilder.add(jsonObject_dataguard, name_formatted, secs);
                                        continue;
                                    } 
                                    // The status value is kept as text, the role and archive
                                    // destination count go to the database level, and any other
                                    // name is reported as an integer or -1.
                                    if (name_formatted.equalsIgnoreCase("status")) {
                                        ObjectBuilder.add(jsonObject_dataguard, name_formatted, value);
                                        continue;
                                    } 
                                    if (name_formatted.equalsIgnoreCase("database_role")) {
                                        ObjectBuilder.add(listMap, "DATABASE_ROLE", value);
                                        databaseRole = value;
                                        continue;
                                    } 
                                    if (name_formatted.equalsIgnoreCase("remote_arch_dest_count")) {
                                        int arch_dest_count;
                                        try {
                                            arch_dest_count = Integer.parseInt(value);
                                        } catch (Exception e) {
                                            TFACLogger.isalogger.error("Exception while parsing name: " + name_formatted + " value: " + value);
                                            arch_dest_count = -1;
                                        } 
                                        ObjectBuilder.add(listMap, "REMOTE_ARCHIVE_DEST_COUNT", arch_dest_count);
                                        continue;
                                    } 
                                    int tempInt;
                                    try {
                                        tempInt = Integer.parseInt(value);
                                    } catch (Exception e) {
                                        TFACLogger.isalogger.error("Exception while parsing name: " + name_formatted + " value: " + value);
                                        tempInt = -1;
                                    } 
                                    ObjectBuilder.add(jsonObject_dataguard, name_formatted, tempInt);
                                } 
                                // Only the first record set per database is kept; the timestamp is
                                // that of the last data guard record read.
                                if (!roleByDb.containsKey(dbNameString_raw.toLowerCase())) {
                                    roleByDb.put(dbNameString_raw.toLowerCase(), new Pair<>(databaseRole, timestamp2));
                                    TFACLogger.isalogger.debug("DGSV roleByDb(dbUniqueName): " + dbNameString_raw.toLowerCase() + ", databaseRole = " + databaseRole);
                                } 
                                // The data guard blackout is looked up from a small record built
                                // with the database key and this host.
                                setBlackoutStatusFor("db_dataguard", new String[][] { { "data_type", "db_dataguard" }, { dbNameKey, dbNameValue }, { "hostname", serverName } });
                                ObjectBuilder.add(jsonObject_dataguard, "BLACKOUT", blackoutStatus);
                                ObjectBuilder.add(jsonObject_dataguard, "BLACKOUT_COMMENT", blackoutComment);
                                TFACLogger.isalogger.debug("Database Role for DB: " + dbNameString + " Role: " + databaseRole);
                            } 
                            JsonArrayBuilder dbInstJsonBuilder = factory.createArrayBuilder();
                            int instanceOnlineNumber = 0;
                            int instanceTotalNumber = 0;
                            // Nothing sets connection to true, so the CONNECTION field is written
                            // as 0.
                            boolean connection = false;
                            HashMap<String, String> instanceRecordMap = new HashMap<>();
                            // All instance records are scanned, from every host, so the INSTANCE
                            // list and counts cover the whole database.
                            for (HashMap<String, String> instanceRecordString : localDbList) {
                                if (instanceRecordString.get("db_unique_name") == null) {
                                    TFACLogger.isalogger.error("db_unique_name is null, localDbList record:" + instanceRecordString.entrySet());
                                } else if (((String)instanceRecordString.get("db_unique_name")).equals(dbNameString_raw)) {
                                    // Instances are deduplicated by unique name and cardinality
                                    // id.
                                    String dbInstanceKey = dbNameString_raw + "_" + instanceRecordString.get("cardinality_id");
                                    String oracleSidString_raw = instanceRecordString.get("oracle_sid");
                                    String hostName = instanceRecordString.get("hostname");
                                    String last_server_2 = instanceRecordString.get("last_server");
                                    String target = instanceRecordString.get("target");
                                    String stateDetails = instanceRecordString.get("state_details");
                                    TFACLogger.isalogger.debug("Host from db_instance record:" + hostName + " Hostname :" + serverName + " Last Server: " + last_server_2);
                                    if (!instanceRecordMap.containsKey(dbInstanceKey)) {
                                        instanceRecordMap.put(dbInstanceKey, "inc");
                                        String instanceStatus = instanceRecordString.get("state");
                                        String instanceStatusString;
                                        // ONLINE when the state contains "ONLINE"; a state
                                        // "INTERMEDIATE" with target "ONLINE" also counts as
                                        // ONLINE; anything else is OFFLINE. The state and target
                                        // must not be null.
                                        if (Pattern.compile(Pattern.quote("ONLINE"), 2).matcher(instanceStatus).find()) {
                                            instanceStatusString = "ONLINE";
                                        } else if (Pattern.compile(Pattern.quote("INTERMEDIATE"), 2).matcher(instanceStatus).find() && Pattern.compile(Pattern.quote("ONLINE"), 2).matcher(target).find()) {
                                            instanceStatusString = "ONLINE";
                                        } else {
                                            instanceStatusString = "OFFLINE";
                                        } 
                                        JsonObjectBuilder dbInstJsonBuilder2 = factory.createObjectBuilder();
                                        ObjectBuilder.add(dbInstJsonBuilder2, "NAME", oracleSidString_raw);
                                        ObjectBuilder.add(dbInstJsonBuilder2, "TARGET", instanceRecordString.get("target"));
                                        ObjectBuilder.add(dbInstJsonBuilder2, "STATUS", instanceStatusString);
                                        ObjectBuilder.add(dbInstJsonBuilder2, "STATE_DETAILS", instanceRecordString.get("state_details"));
                                        ObjectBuilder.add(dbInstJsonBuilder2, "TARGET_SERVER", instanceRecordString.get("target_server"));
                                        String instCategory = "db_instance";
                                        String oracleSidstring3 = "DB_" + dbNameString_raw + "_INSTANCE_" + oracleSidString_raw;
                                        JsonObjectBuilder listMap2 = factory.createObjectBuilder();
                                        JsonObjectBuilder listMap3 = factory.createObjectBuilder();
                                        TelemetryStateChange.getAnomalyAndStateChangeDescription(instCategory, instanceRecordString, oracleSidstring3, listMap2, listMap3);
                                        boolean oracleInstanceStatus;
                                        instanceTotalNumber++;
                                        if (instanceStatusString.equalsIgnoreCase("ONLINE")) {
                                            // CONNECT is 1 only when an online instance's state
                                            // details contain "OPEN".
                                            if (Pattern.compile(Pattern.quote("OPEN"), 2).matcher(stateDetails).find()) {
                                                ObjectBuilder.add(dbInstJsonBuilder2, "CONNECT", 1);
                                            } else {
                                                ObjectBuilder.add(dbInstJsonBuilder2, "CONNECT", 0);
                                            } 
                                            oracleInstanceStatus = true;
                                            instanceOnlineNumber++;
                                        } else {
                                            ObjectBuilder.add(dbInstJsonBuilder2, "CONNECT", 0);
                                            oracleInstanceStatus = false;
                                        } 
                                        // Each instance has its own blackout lookup, which decides
                                        // its BLACKOUT fields, its collection and the archivelog
                                        // postponement below.
                                        setBlackoutStatusFor("database", instanceRecordString);
                                        // Only local instances can start a collection, and only
                                        // when they went offline since the previous run.
                                        if (doCollectionStatus && !oracleInstanceStatus && hostName.equals(serverName)) {
                                            TFACLogger.isalogger.debug("Possible Mini Collection Required for DB INST" + oracleSidString_raw + " Availability Issue: " + oracleInstanceStatus);
                                            if (!disableMiniCollection && TelemetryStateChange.previousStateContains(instCategory, oracleSidString_raw) && TelemetryStateChange.getPreviousState(instCategory, oracleSidString_raw)) {
                                                TFACLogger.isalogger.info("Adding Mini Collection  for DB INST " + oracleSidString_raw + " Availability Issue: ");
                                                addMiniCollectionCause(minicollectionCauses, "DATABASE", "STATUS", oracleSidString_raw.toUpperCase() + "=OFFLINE, Threshold : DB_AVAILABILITY");
                                                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "RDBMS", listenerOffline);
                                                if (miniCollectionDate == null)
                                                    miniCollectionDate = Calendar.getInstance().getTime(); 
                                                miniCollector.setDatabase(dbNameString_raw);
                                                miniCollector.setOracleSidInst(oracleSidString_raw);
                                                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                                miniCollector.start();
                                                workers.add(miniCollector);
                                                miniCollectionTriggered = true;
                                            } 
                                        } 
                                        // The state is kept under the raw SID, a different key
                                        // from the one used for the anomaly text.
                                        TelemetryStateChange.setCurrentState(instCategory, oracleSidString_raw, oracleInstanceStatus);
                                        TFACLogger.isalogger.debug("Availability Status for DB INST: " + oracleSidString_raw + " Status: " + oracleInstanceStatus);
                                        // while a blacked-out local instance is down, postpone the archivelog backup check
                                        if (instanceRecordString.get("hostname") != null && ((String)instanceRecordString.get("hostname")).equals(serverName))
                                            if (instanceStatusString.equals("OFFLINE") && blackoutStatus) {
                                                // The reset time is now and an EXTEND flag is
                                                // stored; while the blackout lasts the flag from the
                                                // previous run keeps refreshing the time, and the
                                                // backup check below treats the archivelog backup as
                                                // not missing.
                                                Date resetTimeDate = new Date();
                                                putResourceCurrState(arcRestartTs, resetTimeDate);
                                                putResourceCurrState(arcRestartTs + "EXTEND", Boolean.valueOf(true));
                                                restartTsExtend = true;
                                                TFACLogger.isalogger.info("Reset time for key: " + arcRestartTs + " resetTimeDate: " + resetTimeDate);
                                            } else if (getResourcePrevState(arcRestartTs + "EXTEND") != null && blackoutStatus) {
                                                Date resetTimeDate = new Date();
                                                putResourceCurrState(arcRestartTs, resetTimeDate);
                                                putResourceCurrState(arcRestartTs + "EXTEND", Boolean.valueOf(true));
                                                restartTsExtend = true;
                                                TFACLogger.isalogger.info("Extend reset time for key: " + arcRestartTs + " resetTimeDate: " + resetTimeDate);
                                            }  
                                        ObjectBuilder.add(dbInstJsonBuilder2, "BLACKOUT", blackoutStatus);
                                        ObjectBuilder.add(dbInstJsonBuilder2, "BLACKOUT_COMMENT", blackoutComment);
                                        ObjectBuilder.add(dbInstJsonBuilder2, "ANOMALY_DESCRIPTION", listMap2);
                                        ObjectBuilder.add(dbInstJsonBuilder2, "STATE_CHANGE_DESCRIPTION", listMap3);
                                        dbInstJsonBuilder.add(dbInstJsonBuilder2);
                                    } 
                                } 
                            } 
                            ObjectBuilder.add(listMap, "ONLINE_INSTANCES", instanceOnlineNumber);
                            ObjectBuilder.add(listMap, "TOTAL_INSTANCES", instanceTotalNumber);
                            ObjectBuilder.add(listMap, "INSTANCE", dbInstJsonBuilder);
                            // Always 0, since connection stays false.
                            int connectionStatus = connection ? 1 : 0;
                            incidents.clear();
                            JsonArrayBuilder dbEvents = factory.createArrayBuilder();
                            // The event list is read once and used both for the incident array and
                            // for the data guard operation scan.
                            List<HashMap<String, String>> eventList = getEventsFromCurrentTelemetryEventsPool(new String[][] { { "data_type", "event" }, { "hostname", serverName }, { "component", "RDBMS" }, { "database", dbNameString_raw } });
                            dbEvents = getIncidents(eventList, dbEvents, factory, "DATABASE", false, (crsRunning && crsSet), mapDbKey);
                            ObjectBuilder.add(listMap, "INCIDENTS", dbEvents);
                            int switchoverStatus = 1;
                            int failoverStatus = 1;
                            // Scans event names for started and completed switchover or failover;
                            // started sets the status to 0 and records the operation, completed
                            // sets it to 1 and removes it from the global set. For each operation
                            // the last matching event in the list decides.
                            for (HashMap<String, String> event : eventList) {
                                if (event.containsKey("name") && event.get("name") != null) {
                                    if (((String)event.get("name")).contains("dg_switchover_started")) {
                                        switchoverStatus = 0;
                                        dgOperations.add(dbNameString_raw + "_INT_SWITCHOVER");
                                        TFACLogger.isalogger.info("Switchover started for db: " + dbNameString_raw);
                                        continue;
                                    } 
                                    if (((String)event.get("name")).contains("dg_switchover_completed")) {
                                        switchoverStatus = 1;
                                        globalDgOperations.remove(dbNameString_raw + "_INT_SWITCHOVER");
                                        TFACLogger.isalogger.info("Switchover completed for db: " + dbNameString_raw);
                                        continue;
                                    } 
                                    if (((String)event.get("name")).contains("dg_failover_started")) {
                                        failoverStatus = 0;
                                        dgOperations.add(dbNameString_raw + "_INT_FAILOVER");
                                        TFACLogger.isalogger.info("Failover started for db: " + dbNameString_raw);
                                        continue;
                                    } 
                                    if (((String)event.get("name")).contains("dg_failover_completed")) {
                                        failoverStatus = 1;
                                        globalDgOperations.remove(dbNameString_raw + "_INT_FAILOVER");
                                        TFACLogger.isalogger.info("Failover completed for db: " + dbNameString_raw);
                                    } 
                                } 
                            } 
                            // An operation started in an earlier run and not completed since keeps
                            // its status at 0 and is carried into the next run.
                            if (globalDgOperations.contains(dbNameString_raw + "_INT_SWITCHOVER")) {
                                switchoverStatus = 0;
                                dgOperations.add(dbNameString_raw + "_INT_SWITCHOVER");
                            } 
                            if (globalDgOperations.contains(dbNameString_raw + "_INT_FAILOVER")) {
                                failoverStatus = 0;
                                dgOperations.add(dbNameString_raw + "_INT_FAILOVER");
                            } 
                            // 0 means the operation is in progress and 1 means none is.
                            ObjectBuilder.add(jsonObject_dataguard, "SWITCHOVER", switchoverStatus);
                            ObjectBuilder.add(jsonObject_dataguard, "FAILOVER", failoverStatus);
                            ObjectBuilder.add(listMap, "DB_DATAGUARD", jsonObject_dataguard);
                            TFACLogger.isalogger.debug("doCollectionStatus before Mini Collection for DB : " + doCollectionStatus);
                            if (disableMiniCollection == false && incidents.size() > 0) {
                                TFACLogger.isalogger.info("Adding Mini Collection for DB " + dbNameString_raw + " Incidents ");
                                addMiniCollectionCause(minicollectionCauses, "INCIDENTS", "INCIDENTS", "DATABASE=" + dbNameString_raw.toUpperCase());
                                TFAMiniCollector miniCollector = new TFAMiniCollector(incidents, privateDir, "ERRORS", listenerOffline);
                                if (miniCollectionDate == null)
                                    miniCollectionDate = Calendar.getInstance().getTime(); 
                                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                miniCollector.start();
                                workers.add(miniCollector);
                                addEventsToMetadata(incidents);
                                miniCollectionTriggered = true;
                                incidents.clear();
                            } 
                            JsonArrayBuilder PLBuilder = factory.createArrayBuilder();
                            JsonObjectBuilder localHashMap_TBS = factory.createObjectBuilder();
                            JsonArrayBuilder pdbEntries = factory.createArrayBuilder();
                            // Pdb rows of this database are found by db_unique_name.
                            List<HashMap<String, String>> localPdbList2 = pdbListMap2.get(dbNameString_raw);
                            if (localPdbList2 != null)
                                for (HashMap<String, String> localPdbList2Map : localPdbList2) {
                                    JsonObjectBuilder jsonObject_pdb = factory.createObjectBuilder();
                                    // "-1" means no backup record was found; only "0" counts as a
                                    // failed pdb backup.
                                    String pdbBackupStatus = "-1";
                                    if (pdbBackupMap2.containsKey(localPdbList2Map.get("name") + "_TFASEP_" + (String)localPdbList2Map.get("container_name")))
                                        pdbBackupStatus = pdbBackupMap2.get(localPdbList2Map.get("name") + "_TFASEP_" + (String)localPdbList2Map.get("container_name")).get("backup_status"); 
                                    ObjectBuilder.add(jsonObject_pdb, "PDB_NAME", localPdbList2Map.get("name"));
                                    ObjectBuilder.add(jsonObject_pdb, "STATE", localPdbList2Map.get("state_details"));
                                    ObjectBuilder.add(jsonObject_pdb, "PDB_BACKUP_STATUS", pdbBackupStatus);
                                    String pdbName2 = "DB_" + dbNameString_raw + "_PDBBACKUP_" + localPdbList2Map.get("name");
                                    boolean pdbBackupOk = !pdbBackupStatus.equals("0");
                                    dbbackupAlerts.clear();
                                    if (pdbBackupStatus.equals("0")) {
                                        dbbackupAlerts.add("pdb_backup_status");
                                        // The pdb backup collection needs the previous run's state
                                        // to be true, so it starts only when the status changes to
                                        // "0".
                                        if (!disableMiniCollection && TelemetryStateChange.previousStateContains("pdb_backup", pdbName2) && TelemetryStateChange.getPreviousState("pdb_backup", pdbName2)) {
                                            addMiniCollectionCause(minicollectionCauses, "DATABASE", "PDB_BACKUP", dbNameString_raw.toUpperCase() + "=PDB_BACKUP_STATUS, Threshold : BACKUP_STATUS");
                                            TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "DBBACKUP", listenerOffline);
                                            if (miniCollectionDate == null)
                                                miniCollectionDate = Calendar.getInstance().getTime(); 
                                            miniCollector.setBackupAlerts(dbbackupAlerts);
                                            miniCollector.setPdbName(localPdbList2Map.get("name"));
                                            miniCollector.setDatabase(dbNameString);
                                            miniCollector.setDbUniqueName(dbNameString_raw);
                                            miniCollector.setOracleHome(oracleHome);
                                            miniCollector.setDbOwner(oracleOwnerString);
                                            miniCollector.setOracleSid(oracleSidString);
                                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                            miniCollector.start();
                                            workers.add(miniCollector);
                                            miniCollectionTriggered = true;
                                        } 
                                    } 
                                    TelemetryStateChange.setCurrentState("pdb_backup", pdbName2, pdbBackupOk);
                                    setBlackoutStatusFor("pdb", localPdbList2Map);
                                    ObjectBuilder.add(jsonObject_pdb, "BLACKOUT", blackoutStatus);
                                    ObjectBuilder.add(jsonObject_pdb, "BLACKOUT_COMMENT", blackoutComment);
                                    pdbEntries.add(jsonObject_pdb);
                                }  
                            List<HashMap<String, String>> localTbsList2Map = tbsListMap.get(dbNameString.toUpperCase());
                            JsonArrayBuilder TablespaceEntries = factory.createArrayBuilder();
                            // Records of type "-1" are placeholders for "no data" and are skipped.
                            // Type "pdb" goes to PDB_TABLESPACES named "<pdb>:<tablespace>",
                            // unless pdb_name is "-1"; every other type goes to CDB_TABLESPACES.
                            if (localTbsList2Map != null)
                                localTbsList2Map.forEach(tbsRecord -> {
                                    if (((String)tbsRecord.get("type")).equalsIgnoreCase("-1")) {
                                        TFACLogger.isalogger.info("No DB Tablespace Data Indexed in TFA for DB: " + (String)tbsRecord.get("db_name"));
                                        return;
                                    } 
                                    JsonObjectBuilder pdbTbsEntry = factory.createObjectBuilder();
                                    if (((String)tbsRecord.get("type")).equalsIgnoreCase("pdb")) {
                                        String tbsName = tbsRecord.get("pdb_name");
                                        String tbsCategory = "pdb_tablespace";
                                        if (!tbsName.equals("-1"))
                                            tbsName = tbsName + ":" + (String)tbsRecord.get("tablespace"); 
                                        setBlackoutStatusFor("pdb_tablespace", tbsRecord);
                                        ObjectBuilder.add(pdbTbsEntry, "BLACKOUT", blackoutStatus);
                                        ObjectBuilder.add(pdbTbsEntry, "BLACKOUT_COMMENT", blackoutComment);
                                        ObjectBuilder.add(pdbTbsEntry, "TBS_NAME", tbsName);
                                        String pct = tbsRecord.get("used_pct");
                                        double pctUsed;
                                        try {
                                            pctUsed = Double.parseDouble(pct);
                                        } catch (NumberFormatException ex) {
                                            pctUsed = -1.0D;
                                        } 
                                        ObjectBuilder.add(pdbTbsEntry, "USED_PERCENT", pctUsed);
                                        String tbsKey = "DB_" + (String)tbsRecord.get("db_unique_name") + "_PDB_" + (String)tbsRecord.get("pdb_name") + "_TABLESPACE_" + (String)tbsRecord.get("tablespace");
                                        JsonObjectBuilder pdbTbsAnomaly = factory.createObjectBuilder();
                                        JsonObjectBuilder pdbTbsStateChange = factory.createObjectBuilder();
                                        TelemetryStateChange.getAnomalyAndStateChangeDescription(tbsCategory, tbsRecord, tbsKey, pdbTbsAnomaly, pdbTbsStateChange);
                                        ObjectBuilder.add(pdbTbsEntry, "STATE_CHANGE_DESCRIPTION", pdbTbsStateChange);
                                        ObjectBuilder.add(pdbTbsEntry, "ANOMALY_DESCRIPTION", pdbTbsAnomaly);
                                        TablespaceEntries.add(pdbTbsEntry);
                                    } else {
                                        JsonObjectBuilder cdbTbsEntry = factory.createObjectBuilder();
                                        String tbsCategory = "db_tablespace";
                                        setBlackoutStatusFor("db_tablespace", tbsRecord);
                                        ObjectBuilder.add(cdbTbsEntry, "BLACKOUT", blackoutStatus);
                                        ObjectBuilder.add(cdbTbsEntry, "BLACKOUT_COMMENT", blackoutComment);
                                        ObjectBuilder.add(cdbTbsEntry, "TBS_NAME", tbsRecord.get("tablespace"));
                                        String pct = tbsRecord.get("used_pct");
                                        double pctUsed;
                                        try {
                                            pctUsed = Double.parseDouble(pct);
                                        } catch (NumberFormatException ex) {
                                            pctUsed = -1.0D;
                                        } 
                                        ObjectBuilder.add(cdbTbsEntry, "USED_PERCENT", pctUsed);
                                        String tbsKey = "DB_" + (String)tbsRecord.get("db_unique_name") + "_TABLESPACE_" + (String)tbsRecord.get("tablespace");
                                        JsonObjectBuilder tbsAnomaly = factory.createObjectBuilder();
                                        JsonObjectBuilder tbsStateChange = factory.createObjectBuilder();
                                        TelemetryStateChange.getAnomalyAndStateChangeDescription(tbsCategory, tbsRecord, tbsKey, tbsAnomaly, tbsStateChange);
                                        ObjectBuilder.add(cdbTbsEntry, "STATE_CHANGE_DESCRIPTION", tbsStateChange);
                                        ObjectBuilder.add(cdbTbsEntry, "ANOMALY_DESCRIPTION", tbsAnomaly);
                                        PLBuilder.add(cdbTbsEntry);
                                    } 
                                });
                            ObjectBuilder.add(localHashMap_TBS, "INSTANCE", oracleSidString);
                            ObjectBuilder.add(localHashMap_TBS, "STATUS", pdbEntries);
                            ObjectBuilder.add(localHashMap_TBS, "PDB_TABLESPACES", TablespaceEntries);
                            ObjectBuilder.add(listMap, "PLUGGABLE_DBS", localHashMap_TBS);
                            ObjectBuilder.add(listMap, "CDB_TABLESPACES", PLBuilder);
                            JsonObjectBuilder fraStateChange = factory.createObjectBuilder();
                            JsonObjectBuilder fraAnomaly = factory.createObjectBuilder();
                            String fraKey = "FRADB_" + dbNameString_raw;
                            double fraUsedPct;
                            // FRA usage is read only when the oracle home exists locally as a
                            // directory and this host is the last server; otherwise FRA is -1.0
                            // and the time zone is written as "+00:00".
                            if (oracleHome != null && !oracleHome.equals("") && (new File(oracleHome)).exists() && (new File(oracleHome)).isDirectory() && serverName.equals(last_server)) {
                                fraUsedPct = -1.0D;
                                for (HashMap<String, String> fraInfoMap : localFraList) {
                                    if (fraInfoMap.get("hostname") == null) {
                                        TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaFralList. EntrySet=" + fraInfoMap.entrySet());
                                        continue;
                                    } 
                                    // The condition reduces to: the record is from this host, and
                                    // each of db_unique_name and db_name is null or equals this
                                    // database ignoring case. The first matching record sets the
                                    // value.
                                    if (((String)fraInfoMap.get("hostname")).equals(serverName) && (
                                        !((String)fraInfoMap.get("hostname")).equals(serverName) || (
                                        fraInfoMap.get("db_unique_name") == null || 
                                        ((String)fraInfoMap.get("db_unique_name")).equalsIgnoreCase(dbNameString_raw)) && (
                                        fraInfoMap.get("db_name") == null || 
                                        ((String)fraInfoMap.get("db_name")).equalsIgnoreCase(dbNameString)))) {
                                        TFACLogger.isalogger.debug("Database: " + dbNameString_raw + " FRA result: " + fraInfoMap.entrySet());
                                        String fraCategory = "fra";
                                        fraUsedPct = Double.parseDouble(fraInfoMap.get("fra_used_pct"));
                                        TelemetryStateChange.getAnomalyAndStateChangeDescription(fraCategory, fraInfoMap, fraKey, fraAnomaly, fraStateChange);
                                        break;
                                    } 
                                } 
                            } else {
                                fraUsedPct = -1.0D;
                                dbTimeZoneString = "+00:00";
                            } 
                            
                            ObjectBuilder.add(listMap, "ANOMALY_DESCRIPTION", fraAnomaly);
                            ObjectBuilder.add(listMap, "STATE_CHANGE_DESCRIPTION", fraStateChange);
                            ObjectBuilder.add(listMap, "FRA_USED_PCT", fraUsedPct);
                            ObjectBuilder.add(listMap, "DBTIMEZONE", dbTimeZoneString);
                            
                            // Default 1 means no problem, 0 marks a problem and -1 an unknown
                            // status; a database with no backup records keeps every flag at 1.
                            int cdb_backup_status = 1;
                            int cdb_backup_running = 1;
                            int cdb_backup_missed = 1;
                            int cdb_arc_backup_status = 1;
                            int cdb_arc_backup_running = 1;
                            int cdb_arc_backup_missed = 1;
                            int cdb_backup_present = 1;
                            TFACLogger.isalogger.debug("Backup Records for DB: " + dbNameString + " Count: " + localDbBkpList.size());
                            boolean isDbBackupTfaDataPresent = false;
                            for (HashMap<String, String> localDbBackup : localDbBkpList) {
                                if (localDbBackup.get("hostname") == null) {
                                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaDbBkpList. EntrySet=" + localDbBackup.entrySet());
                                } else if (((String)localDbBackup.get("hostname")).equals(serverName) && (
                                    !((String)localDbBackup.get("hostname")).equals(serverName) || ((String)localDbBackup.get(dbNameKey)).equals(dbNameValue))) {
                                    isDbBackupTfaDataPresent = true;
                                    String end_time = localDbBackup.get("end_time");
                                    String status = localDbBackup.get("status");
                                    String type = localDbBackup.get("type");
                                    // Every matching record overwrites the flags, so the last
                                    // record in popLocalList order decides each archivelog and
                                    // database backup value.
                                    if (type.equalsIgnoreCase("ARCHIVELOG")) {
                                        TFACLogger.isalogger.debug("Processing ARCHIVELOG Backup Records for DB: " + dbNameString + ".Entryset = " + localDbBackup.entrySet());
                                        try {
                                            // With a delay of 60 minutes, an end time 90 minutes
                                            // ago is before the cutoff and gives missing 0; one 30
                                            // minutes ago gives 1.
                                            Date backupDate = bkupFormat.parse(end_time);
                                            Calendar cal = Calendar.getInstance();
                                            cal.add(Calendar.MINUTE, -Global.getArchBackupDelayMins());
                                            Date delayBackupDate = cal.getTime();
                                            cal.add(Calendar.MINUTE, -5);
                                            Date delayBackupTsDate = cal.getTime();
                                            TFACLogger.isalogger.debug("Backup Check : ARCH : Started : " + backupDate + " Check : " + delayBackupDate + " Status: " + status.toUpperCase() + " Delay: " + Global.getArchBackupDelayMins() + " Minutes");
                                            // A reset time later than the cutoff minus 5 minutes
                                            // postpones the check: missing stays 1 and, unless a
                                            // new time was just stored, the old time is carried
                                            // one more run.
                                            Date restartTsDate = (Date)getResourcePrevState(arcRestartTs);
                                            if (restartTsDate != null && restartTsDate.after(delayBackupTsDate)) {
                                                cdb_arc_backup_missed = 1;
                                                if (!restartTsExtend)
                                                    putResourceCurrState(arcRestartTs, restartTsDate); 
                                                TFACLogger.isalogger.info("Delay arc_backup_missing check for: " + arcRestartTs + " reset time: " + restartTsDate + " check: " + delayBackupTsDate);
                                            } else if (backupDate.before(delayBackupDate)) {
                                                cdb_arc_backup_missed = 0;
                                            } else {
                                                cdb_arc_backup_missed = 1;
                                            } 
                                        } catch (Exception ex) {
                                            TFACLogger.isalogger.error("Exception during the processing of ARCHIVELOG Backup Records for DB: " + dbNameString + ".Entryset = " + localDbBackup.entrySet());
                                            cdb_arc_backup_missed = 1;
                                        } 
                                        // RUNNING sets running to 0 and forces missing to 1;
                                        // COMPLETED sets status to 1; FAILED sets status to 0; any
                                        // other status sets all three archivelog flags to -1.
                                        if (status.toUpperCase().startsWith("RUNNING")) {
                                            cdb_arc_backup_status = 1;
                                            cdb_arc_backup_running = 0;
                                            cdb_arc_backup_missed = 1;
                                            continue;
                                        } 
                                        if (status.toUpperCase().startsWith("COMPLETED")) {
                                            cdb_arc_backup_status = 1;
                                            cdb_arc_backup_running = 1;
                                            continue;
                                        } 
                                        if (status.equalsIgnoreCase("FAILED")) {
                                            cdb_arc_backup_status = 0;
                                            cdb_arc_backup_running = 1;
                                            continue;
                                        } 
                                        cdb_arc_backup_status = -1;
                                        cdb_arc_backup_running = -1;
                                        cdb_arc_backup_missed = -1;
                                        continue;
                                    } 
                                    // Any type containing "DB" other than ARCHIVELOG counts as a
                                    // database backup, with its delay in hours; the status
                                    // handling is the same as for archivelog backups.
                                    if (type.toUpperCase().contains("DB")) {
                                        TFACLogger.isalogger.debug("Processing DB Backup Records for DB: " + dbNameString);
                                        try {
                                            Date backupDate = bkupFormat.parse(end_time);
                                            Calendar cal = Calendar.getInstance();
                                            cal.add(Calendar.HOUR, -Global.getDbBackupDelayHours());
                                            Date delayBackupDate = cal.getTime();
                                            TFACLogger.isalogger.debug("Backup Check : DB : Started : " + backupDate + " Check : " + delayBackupDate + " Status: " + status.toUpperCase() + " Delay: " + Global.getDbBackupDelayHours() + " Hours");
                                            if (backupDate.before(delayBackupDate)) {
                                                cdb_backup_missed = 0;
                                            } else {
                                                cdb_backup_missed = 1;
                                            } 
                                        } catch (Exception ex) {
                                            TFACLogger.isalogger.error("Exception during the processing of DB Backup Records for DB: " + dbNameString + ".Entryset = " + localDbBackup.entrySet());
                                            cdb_backup_missed = 1;
                                        } 
                                        if (status.toUpperCase().startsWith("RUNNING")) {
                                            cdb_backup_status = 1;
                                            cdb_backup_running = 0;
                                            cdb_backup_missed = 1;
                                            continue;
                                        } 
                                        if (status.toUpperCase().startsWith("COMPLETED")) {
                                            cdb_backup_status = 1;
                                            cdb_backup_running = 1;
                                            continue;
                                        } 
                                        if (status.equalsIgnoreCase("FAILED")) {
                                            cdb_backup_status = 0;
                                            cdb_backup_running = 1;
                                            continue;
                                        } 
                                        cdb_backup_status = -1;
                                        cdb_backup_running = -1;
                                        cdb_backup_missed = -1;
                                    } 
                                } 
                            } 
                            // With no backup records the flags keep their default 1, and
                            // CDB_BACKUP_TFA_DATA 0 tells the reader the data was missing.
                            if (!isDbBackupTfaDataPresent) {
                                TFACLogger.isalogger.info("No Backup Data Indexed in TFA for DB: " + dbNameString);
                                cdb_backup_present = 0;
                            } 
                            // A failed status is reported only after it repeats in consecutive
                            // runs, see getBackUpStatus.
                            int cdbBackupStatus = getBackUpStatus(cdb_backup_status, "DB_" + dbNameString_raw + "_CDBBACKUPSTATUS");
                            int arcBackupStatus = getBackUpStatus(cdb_arc_backup_status, "DB_" + dbNameString_raw + "_ARCBACKUPSTATUS");
                            dbbackupAlerts.clear();
                            // Each metric counts consecutive bad runs per database and adds its
                            // name to dbbackupAlerts once the required sample count is reached.
                            checkDbBackupThreshold(dbNameString_raw, "cdb_backup_status", cdbBackupStatus, dbbackupAlerts);
                            checkDbBackupThreshold(dbNameString_raw, "cdb_backup_missing", cdb_backup_missed, dbbackupAlerts);
                            checkDbBackupThreshold(dbNameString_raw, "arc_backup_status", arcBackupStatus, dbbackupAlerts);
                            checkDbBackupThreshold(dbNameString_raw, "arc_backup_missing", cdb_arc_backup_missed, dbbackupAlerts);
                            HashMap<String, String> backupMap = new HashMap<>();
                            backupMap.put("cdb_backup_missing", String.valueOf(cdb_backup_missed));
                            backupMap.put("cdb_backup_status", String.valueOf(cdbBackupStatus));
                            backupMap.put("arc_backup_missing", String.valueOf(cdb_arc_backup_missed));
                            backupMap.put("arc_backup_status", String.valueOf(arcBackupStatus));
                            backupMap.put("data_type", "db_backup");
                            backupMap.put("hostname", serverName);
                            backupMap.put(dbNameKey, dbNameValue);
                            backupMap.put("db_unique_name", dbNameString_raw);
                            JsonObjectBuilder localHashMap_db = factory.createObjectBuilder();
                            JsonObjectBuilder localHashMap_cdb = factory.createObjectBuilder();
                            // The backup map gives TelemetryStateChange one record for the backup
                            // fields of this database.
                            TelemetryStateChange.getAnomalyAndStateChangeDescription("db_backup", backupMap, "DB_" + dbNameString_raw + "_BACKUP", localHashMap_db, localHashMap_cdb);
                            // The backup blackout is looked up after the thresholds were counted,
                            // and decides only whether the collection starts and what the BLACKOUT
                            // fields show.
                            setBlackoutStatusFor("dbbackup", backupMap);
                            if (!disableMiniCollection && doCollectionStatus &&
                                dbbackupAlerts.size() > 0) {
                                addMiniCollectionCause(minicollectionCauses, "DATABASE", "BACKUP", dbNameString_raw.toUpperCase() + "=" + dbbackupAlerts.toString().toUpperCase() + ", Threshold : BACKUP_MISSING");
                                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "DBBACKUP", listenerOffline);
                                if (miniCollectionDate == null)
                                    miniCollectionDate = Calendar.getInstance().getTime(); 
                                miniCollector.setBackupAlerts(dbbackupAlerts);
                                miniCollector.setDatabase(dbNameString);
                                miniCollector.setDbUniqueName(dbNameString_raw);
                                miniCollector.setOracleHome(oracleHome);
                                miniCollector.setDbOwner(oracleOwnerString);
                                miniCollector.setOracleSid(oracleSidString);
                                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                                miniCollector.start();
                                workers.add(miniCollector);
                                miniCollectionTriggered = true;
                            } 
                            JsonObjectBuilder dbBackupJson = factory.createObjectBuilder();
                            ObjectBuilder.add(dbBackupJson, "CDB_BACKUP_STATUS", cdbBackupStatus);
                            ObjectBuilder.add(dbBackupJson, "CDB_BACKUP_RUNNING", cdb_backup_running);
                            ObjectBuilder.add(dbBackupJson, "CDB_BACKUP_MISSING", cdb_backup_missed);
                            ObjectBuilder.add(dbBackupJson, "ARC_BACKUP_STATUS", arcBackupStatus);
                            ObjectBuilder.add(dbBackupJson, "ARC_BACKUP_RUNNING", cdb_arc_backup_running);
                            ObjectBuilder.add(dbBackupJson, "ARC_BACKUP_MISSING", cdb_arc_backup_missed);
                            ObjectBuilder.add(dbBackupJson, "CDB_BACKUP_TFA_DATA", cdb_backup_present);
                            ObjectBuilder.add(dbBackupJson, "BLACKOUT", blackoutStatus);
                            ObjectBuilder.add(dbBackupJson, "BLACKOUT_COMMENT", blackoutComment);
                            ObjectBuilder.add(dbBackupJson, "ANOMALY_DESCRIPTION", localHashMap_db);
                            ObjectBuilder.add(dbBackupJson, "STATE_CHANGE_DESCRIPTION", localHashMap_cdb);
                            ObjectBuilder.add(listMap, "DB_BACKUP", dbBackupJson);
                            ObjectBuilder.add(listMap, "CONNECTION", connectionStatus);
                            databaseArrayBuilder.add(listMap);
                        } 
                    } 
                } 
            } 
            // Publishing the maps at the end of the section makes them the source for events that
            // arrive before the next run. Operations of databases not seen in this run drop out of
            // the global set.
            mapDbKeys = mapDbKey;
            globalDgOperations = dgOperations;
            
            ObjectBuilder.add(jsonFile1, "DATABASE", databaseArrayBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"DATABASE\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("DATABASE", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"TFA HEALTH\".");
            JsonArrayBuilder healthArrayBuilder = factory.createArrayBuilder();
            JsonObjectBuilder collectorInfo = factory.createObjectBuilder();
            HashMap<String, JsonObjectBuilder> collectorHash = new HashMap<>();
            // Collectors are keyed by host so each health record can embed its host's collector
            // data; running collectors add pid, port, version and build id.
            for (HashMap<String, String> tfacData : localCollectorList) {
                JsonObjectBuilder collectorHealth = factory.createObjectBuilder();
                if (((String)tfacData.get("status")).equalsIgnoreCase("running")) {
                    ObjectBuilder.add(collectorHealth, "STATUS", tfacData.get("status"));
                    ObjectBuilder.add(collectorHealth, "PID", tfacData.get("pid"));
                    ObjectBuilder.add(collectorHealth, "PORT", tfacData.get("port"));
                    ObjectBuilder.add(collectorHealth, "VERSION", tfacData.get("version"));
                    ObjectBuilder.add(collectorHealth, "BUILDID", tfacData.get("buildid"));
                } else {
                    ObjectBuilder.add(collectorHealth, "STATUS", tfacData.get("status"));
                } 
                collectorHash.put(tfacData.get("hostname"), collectorHealth);
            } 
            if (localHealthList != null) {
                for (HashMap<String, String> healthData2 : localHealthList) {
                    JsonObjectBuilder healthDataString = factory.createObjectBuilder();
                    ObjectBuilder.add(healthDataString, "HOSTNAME", healthData2.get("hostname"));
                    String prox = (String)healthData2.get("proxy_configured");
                    // A missing or empty proxy flag is reported as 1; the other health fields are
                    // parsed as integers, and a non-numeric value throws into the outer catch,
                    // which skips writing the file.
                    if (prox == null || (prox != null && prox.length() == 0))
                        prox = "1"; 
                    ObjectBuilder.add(healthDataString, "PROXY_CONFIGURED", Integer.parseInt(prox));
                    ObjectBuilder.add(healthDataString, "REPOSITORY_STATUS", Integer.parseInt(healthData2.get("repository_status")));
                    ObjectBuilder.add(healthDataString, "REPOSITORY_PCT_USED", Integer.parseInt(healthData2.get("repository_pct_used")));
                    ObjectBuilder.add(healthDataString, "HANDLER_STATUS", Integer.parseInt(healthData2.get("dduHandler")));
                    ObjectBuilder.add(healthDataString, "EXCEPTIONS_STATUS", Integer.parseInt(healthData2.get("exceptions_status")));
                    ObjectBuilder.add(healthDataString, "SCANNER_STATUS", Integer.parseInt(healthData2.get("scanner_status")));
                    ObjectBuilder.add(healthDataString, "COLLECTOR", collectorHash.get(healthData2.get("hostname")));
                    healthArrayBuilder.add(healthDataString);
                } 
            } 

            // An alarm is written only for databases whose role and data guard timestamp were read
            // in this run, whose timestamp is after the acknowledgement date and whose role does
            // not contain "standby". The alarm entry is removed after either outcome.
            HashMap<String, Pair<SqlTickerHeartBeat, Date>> sqlTickerDbAlarm = SqlTickerUtilities.getAllSqlTickerDbAlarm();
            JsonArrayBuilder sqltickerJsonArray = factory.createArrayBuilder();
            TFACLogger.isalogger.debug("Sqlticker hearbeat records: " + SqlTickerUtilities.getAllSqlTickerHeartbeats().toString() + " db role records: " + roleByDb.toString());
            for (String submittedDb : sqlTickerDbAlarm.keySet()) {
                SqlTickerHeartBeat sqlTickerHb = (SqlTickerHeartBeat)((Pair)sqlTickerDbAlarm.get(submittedDb)).getFirst();
                Date dateAlarmAcknowledged = (Date)((Pair)sqlTickerDbAlarm.get(submittedDb)).getSecond();
                if (roleByDb.containsKey(submittedDb.toLowerCase()) && ((Pair)roleByDb.get(submittedDb.toLowerCase())).getSecond() != null) {
                    String databaseRole = (String)((Pair)roleByDb.get(submittedDb.toLowerCase())).getFirst();
                    String timestamp2 = (String)((Pair)roleByDb.get(submittedDb.toLowerCase())).getSecond();
                    Date dataGuardTimestampdate = dateFormat.parse(timestamp2);
                    if (dataGuardTimestampdate.after(dateAlarmAcknowledged)) {
                        if (databaseRole != null && databaseRole.toLowerCase().contains("standby")) {
                            TFACLogger.isalogger.info("No sqlticker alarm for db: " + submittedDb + " last heartbeat: " + dateFormat.format(sqlTickerHb.lastHeartbeat) + " database role: " + databaseRole);
                        } else {
                            JsonObjectBuilder alarmObject = factory.createObjectBuilder();
                            ObjectBuilder.add(alarmObject, "DB_UNIQUE_NAME", submittedDb);
                            // LAST_HEARTBEAT is "NEVER" without a first heartbeat, otherwise the
                            // heartbeat before the CDB restart when one was recorded, otherwise
                            // the last heartbeat.
                            if (sqlTickerHb.firstHeartbeat == null) {
                                ObjectBuilder.add(alarmObject, "LAST_HEARTBEAT", "NEVER");
                            } else if (sqlTickerHb.heartbeatPriorCdbRestart != null) {
                                ObjectBuilder.add(alarmObject, "LAST_HEARTBEAT", dateFormat.format(sqlTickerHb.heartbeatPriorCdbRestart));
                            } else {
                                ObjectBuilder.add(alarmObject, "LAST_HEARTBEAT", dateFormat.format(sqlTickerHb.lastHeartbeat));
                            } 
                            sqltickerJsonArray.add(alarmObject);
                            TFACLogger.isalogger.error("Trigger sqlticker alarm: not longer sending payloads for  db: " + submittedDb + " last heartbeat: " + dateFormat.format(sqlTickerHb.lastHeartbeat) + " acknowledged date: " + dateFormat.format(dateAlarmAcknowledged) + " database role: " + databaseRole);
                        }  
                        SqlTickerUtilities.removeSqlTickerDbAlarm(submittedDb);
                    }
                } 
            } 
            // The TFA object holds both the sqlticker alarms and the health array.
            collectorInfo.add("SQLTICKER", sqltickerJsonArray);
            collectorInfo.add("HEALTH", healthArrayBuilder);
            ObjectBuilder.add(jsonFile1, "TFA", collectorInfo);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"TFAHEALTH\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("TFA HEALTH", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"SERVICE\".");
            JsonArrayBuilder serviceJsonBuilder = factory.createArrayBuilder();
            // A service reported by several nodes becomes one object whose STATUS array holds an
            // entry per node.
            HashMap<String, JsonObjectBuilder> localMap_ = new HashMap<>();
            HashMap<String, JsonArrayBuilder> arrayMap = new HashMap<>();
            String serviceName = "service";
            if ((crsRunning && crsSet) || !grid) {
                for (HashMap<String, String> serviceDataString : localServiceList) {
                    JsonObjectBuilder serviceInfo;
                    JsonArrayBuilder statusBuilder;
                    boolean srvcAvailabilityStatus;
                    // Cleared for every record so a previous service's virtual blackout does not
                    // carry over.
                    blackoutStatus = false;
                    blackoutComment = "";
                    virtualBlackOut = false;
                    String hostnameStr = serviceDataString.get("hostname");
                    // Records without a hostname cannot be given a node entry, so they are
                    // skipped.
                    if (hostnameStr == null || (hostnameStr != null && hostnameStr.length() == 0)) {
                        TFACLogger.isalogger.error("TelemetryHandler empty/null hostname, skipping Service. EntrySet=" + serviceDataString.entrySet());
                        continue;
                    } 
                    String serviceName2 = serviceDataString.get("name");
                    // The database name is the first group after "ora.": "ora.orcl.svc.svc" gives
                    // "orcl".
                    String srvcDbName = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*", serviceName2);
                    String srvcRole = serviceDataString.get("role");
                    if (srvcRole == null)
                        srvcRole = "NONE"; 
                    TFACLogger.isalogger.debug("DGSV Service: " + serviceName2 + ", entryset = " + serviceDataString.entrySet());
                    TFACLogger.isalogger.debug("DGSV Service: " + serviceName2 + ", srvcRole = " + srvcRole);
                    if (localMap_.containsKey(serviceName2)) {
                        serviceInfo = localMap_.get(serviceName2);
                        statusBuilder = arrayMap.get(serviceName2);
                    } else {
                        statusBuilder = factory.createArrayBuilder();
                        serviceInfo = factory.createObjectBuilder();
                        localMap_.put(serviceName2, serviceInfo);
                        arrayMap.put(serviceName2, statusBuilder);
                        ObjectBuilder.add(serviceInfo, "NAME", serviceName2);
                        ObjectBuilder.add(serviceInfo, "DATABASE", srvcDbName);
                    } 
                    String srvcAvailability = serviceDataString.get("state");
                    String srvcAvailabilityStatus2;
                    // Any state containing "ONLINE", in any case, counts as online.
                    if (Pattern.compile(Pattern.quote("ONLINE"), 2).matcher(srvcAvailability).find()) {
                        srvcAvailabilityStatus2 = "ONLINE";
                        srvcAvailabilityStatus = true;
                    } else {
                        srvcAvailabilityStatus2 = "OFFLINE";
                        srvcAvailabilityStatus = false;
                    } 
                    TFACLogger.isalogger.debug("DGSV checking if srvcDbName " + srvcDbName + " is a key in ... " + roleByDb.keySet());
                    // A role of NONE is inferred: "PHYSICAL_STANDBY" when the name contains
                    // "_ro.", otherwise "PRIMARY". The database role has spaces replaced by
                    // underscores, so "PHYSICAL STANDBY" becomes "PHYSICAL_STANDBY". If the
                    // service role contains the database role, nothing changes; otherwise a
                    // virtual blackout is set.
                    if (roleByDb.containsKey(srvcDbName.toLowerCase()) && ((Pair)roleByDb.get(srvcDbName.toLowerCase())).getFirst() != null) {
                        String databaseRole = ((String)((Pair)roleByDb.get(srvcDbName.toLowerCase())).getFirst()).trim().replace(" ", "_");
                        TFACLogger.isalogger.debug("DGSV Service Database Role: " + (String)((Pair)roleByDb.get(srvcDbName.toLowerCase())).getFirst());
                        TFACLogger.isalogger.debug("DGSV Edited  Database Role: " + databaseRole);
                        TFACLogger.isalogger.debug("DGSV Service Role: " + srvcRole);
                        if (srvcRole.equalsIgnoreCase("NONE")) {
                            if (serviceName2.contains("_ro.")) {
                                srvcRole = "PHYSICAL_STANDBY";
                                TFACLogger.isalogger.debug("DGSV Service was NONE Role Now: " + srvcRole);
                            } else {
                                srvcRole = "PRIMARY";
                                TFACLogger.isalogger.debug("DGSV Service was NONE Role Now: " + srvcRole);
                            } 
                        } 
                        if (roleByDb.containsKey(srvcDbName.toLowerCase()) && srvcRole.contains(databaseRole)) {
                            TFACLogger.isalogger.debug("DGSV Service Matches Role - No Virtual Blackout will be set");
                        } else {
                            // Example: database role "PRIMARY" with service role
                            // "PHYSICAL_STANDBY" gives the comment "SERVICE OFFLINE EXPECTED ON
                            // PRIMARY".
                            if (databaseRole.contains("STANDBY")) {
                                TFACLogger.isalogger.debug("DGSV Standby Detected - Service: " + serviceName2);
                                TFACLogger.isalogger.debug("DGSV Setting Blackout - Service: " + serviceName2);
                                blackoutComment = "SERVICE OFFLINE EXPECTED ON PHYSICAL STANDBY";
                            } else {
                                TFACLogger.isalogger.debug("DGSV Primary Detected - Service: " + serviceName2);
                                TFACLogger.isalogger.debug("DGSV Setting Blackout - Service: " + serviceName2);
                                blackoutComment = "SERVICE OFFLINE EXPECTED ON PRIMARY";
                            } 
                            // The virtual blackout also blocks collection for this service.
                            doCollectionStatus = false;
                            blackoutStatus = true;
                            virtualBlackOut = true;
                        } 
                    } 
                    String srvcStatusName = "SERVICE_" + serviceName2 + "_NODE_" + hostnameStr;
                    JsonObjectBuilder srvcAnomaly = factory.createObjectBuilder();
                    JsonObjectBuilder srvcStateChange = factory.createObjectBuilder();
                    TelemetryStateChange.getAnomalyAndStateChangeDescription(serviceName, serviceDataString, srvcStatusName, srvcAnomaly, srvcStateChange);
                    // The real blackout lookup runs only when no virtual blackout was set, so the
                    // role text above is kept.
                    if (!virtualBlackOut)
                        setBlackoutStatusFor("service", serviceDataString); 
                    // Only local services that went offline since the previous run start a
                    // collection.
                    if (doCollectionStatus && srvcAvailabilityStatus2.equalsIgnoreCase("OFFLINE") && 
                        hostnameStr.equals(Global.myhostname)) {
                        TFACLogger.isalogger.debug("Possible Mini Collection Required for Service: " + srvcStatusName);
                        if (!disableMiniCollection && TelemetryStateChange.previousStateContains(serviceName, srvcStatusName) && TelemetryStateChange.getPreviousState(serviceName, srvcStatusName)) {
                            TFACLogger.isalogger.info("Adding Mini Collection for Service: " + srvcStatusName);
                            addMiniCollectionCause(minicollectionCauses, "SERVICE", "STATUS", serviceName2.toUpperCase() + "=OFFLINE, Threshold : SERVICE_AVAILABILITY");
                            TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "SERVICE", listenerOffline);
                            if (miniCollectionDate == null)
                                miniCollectionDate = Calendar.getInstance().getTime(); 
                            String oracleSidString = "";
                            // The SID is taken from the first instance whose last_server is this
                            // host and whose db_unique_name is null or matches the service's
                            // database ignoring case; with no match it stays empty.
                            for (HashMap<String, String> localMap : localDbList) {
                                if (localMap.get("last_server") == null) {
                                    TFACLogger.isalogger.error("TelemetryHandler null last_server, skipping localDbList. EntrySet=" + localMap.entrySet());
                                } else if (((String)localMap.get("last_server")).equals(hostnameStr) && (!((String)localMap.get("last_server")).equals(hostnameStr) || localMap.get("db_unique_name") == null || ((String)localMap.get("db_unique_name")).equalsIgnoreCase(srvcDbName))) {
                                    oracleSidString = localMap.get("oracle_sid");
                                    break;
                                } 
                            } 
                            miniCollector.setListeners(listeners);
                            miniCollector.setOracleSidInst(oracleSidString);
                            miniCollector.setDatabase(srvcDbName);
                            TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                            miniCollector.start();
                            workers.add(miniCollector);
                            miniCollectionTriggered = true;
                        } 
                    } 
                    // State is recorded even for services under a virtual blackout, so a later
                    // role change compares against it.
                    TelemetryStateChange.setCurrentState(serviceName, srvcStatusName, srvcAvailabilityStatus);
                    TFACLogger.isalogger.debug("Availability Status for Service: " + srvcStatusName + " state: " + srvcAvailabilityStatus);
                    JsonObjectBuilder localHashMap4 = factory.createObjectBuilder();
                    ObjectBuilder.add(localHashMap4, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(localHashMap4, "BLACKOUT_COMMENT", blackoutComment);
                    ObjectBuilder.add(localHashMap4, "NODE", hostnameStr);
                    ObjectBuilder.add(localHashMap4, "STATE", srvcAvailabilityStatus2);
                    ObjectBuilder.add(localHashMap4, "ANOMALY_DESCRIPTION", srvcAnomaly);
                    ObjectBuilder.add(localHashMap4, "STATE_CHANGE_DESCRIPTION", srvcStateChange);
                    statusBuilder.add(localHashMap4);
                } 
                // Each service object gets its STATUS array only after all node records were
                // added.
                for (String serviceString : localMap_.keySet()) {
                    ObjectBuilder.add(localMap_.get(serviceString), "STATUS", arrayMap.get(serviceString));
                    serviceJsonBuilder.add(localMap_.get(serviceString));
                } 
            } 
            ObjectBuilder.add(jsonFile1, "SERVICE", serviceJsonBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"SERVICE\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("SERVICE", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"Disk_Status\".");
            JsonArrayBuilder diskJsonBuilder = factory.createArrayBuilder();
            String cpumemOs = "server_disk";
            boolean isDiskThresholdBreached = false;
            // combined hash of the breached mount points; a changed value allows a new collection
            currDiskSignature = 0;
            // Disk records of this host match either the short or the long host name.
            for (HashMap<String, String> diskInfoString : localDisklList) {
                if (diskInfoString.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping locaDisklList. EntrySet=" + diskInfoString.entrySet());
                } else if (((String)diskInfoString.get("hostname")).equals(serverName) || ((String)diskInfoString.get("hostname")).equals(hostnames)) {
                    String diskInfoStringdct = diskInfoString.get("mountpoint");
                    setBlackoutStatusFor("OS", diskInfoString);
                    double diskUsedPct;
                    try {
                        diskUsedPct = Double.parseDouble(diskInfoString.get("used_percent"));
                    } catch (NumberFormatException ex) {
                        diskUsedPct = -1.0D;
                    } 
                    String filesystem = diskInfoString.get("filesystem");
                    // The state key is per filesystem and mount point.
                    String blackoutKey = "DISK_" + filesystem + "_MOUNTPOINT_" + diskInfoStringdct;
                    boolean diskMetric = true;
                    // At or over the threshold the metric becomes false; a mount point counts as
                    // breached only when the previous run had it below the threshold.
                    if (diskUsedPct >= Global.getDiskThreshold()) {
                        diskMetric = false;
                        if (!disableMiniCollection && TelemetryStateChange.previousStateContains(cpumemOs, blackoutKey) && TelemetryStateChange.getPreviousState(cpumemOs, blackoutKey)) {
                            isDiskThresholdBreached = true;
                            diskOsAlerts.put(diskInfoStringdct, "" + diskUsedPct);
                            // The first breached mount point sets the signature and later ones are
                            // merged into it, so a different set of breached mount points yields a
                            // different signature.
                            if (currDiskSignature == 0) {
                                currDiskSignature = diskInfoStringdct.hashCode();
                            } else {
                                currDiskSignature &= diskInfoStringdct.hashCode();
                            } 
                        } 
                    } 
                    TelemetryStateChange.setCurrentState(cpumemOs, blackoutKey, diskMetric);
                    JsonObjectBuilder diskStateChange = factory.createObjectBuilder();
                    JsonObjectBuilder diskStateChange2 = factory.createObjectBuilder();
                    TelemetryStateChange.getAnomalyAndStateChangeDescription(cpumemOs, diskInfoString, blackoutKey, diskStateChange, diskStateChange2);
                    JsonObjectBuilder localHashMap5 = factory.createObjectBuilder();
                    ObjectBuilder.add(localHashMap5, "Disk_Name", filesystem);
                    ObjectBuilder.add(localHashMap5, "MOUNT_POINT", diskInfoStringdct);
                    ObjectBuilder.add(localHashMap5, "USED_PERCENT", diskUsedPct);
                    ObjectBuilder.add(localHashMap5, "BLACKOUT", blackoutStatus);
                    ObjectBuilder.add(localHashMap5, "BLACKOUT_COMMENT", blackoutComment);
                    ObjectBuilder.add(localHashMap5, "ANOMALY_DESCRIPTION", diskStateChange);
                    ObjectBuilder.add(localHashMap5, "STATE_CHANGE_DESCRIPTION", diskStateChange2);
                    diskJsonBuilder.add(localHashMap5);
                } 
            } 
            // Counts consecutive runs with a breach that are not blacked out; when the count
            // reaches Global.getDiskSamples(), the disk metric is triggered and the count starts
            // again. Any other run resets the count and clears the disk metric. The "disk" counter
            // must already exist.
            if (isDiskThresholdBreached && doCollectionStatus) {
                int counter = ((Integer)Global.thresholdCounters.get("disk")).intValue();
                counter++;
                if (counter >= Global.getDiskSamples()) {
                    ((MetricStatus)metricStatus.get("disk")).setMetricStatus("disk", true);
                    counter = 0;
                } 
                Global.thresholdCounters.put("disk", Integer.valueOf(counter));
            } else {
                Global.thresholdCounters.put("disk", Integer.valueOf(0));
                ((MetricStatus)metricStatus.get("disk")).setMetricStatus("disk", false);
                ((MetricStatus)metricStatus.get("disk")).resetStatus();
            } 
            TFACLogger.isalogger.debug("TelemetryHandler prevDiskSignature = " + prevDiskSignature);
            TFACLogger.isalogger.debug("TelemetryHandler currDiskSignature = " + currDiskSignature);
            // No breach this run clears the remembered signature, so the same mount points can
            // trigger again after recovering.
            if (currDiskSignature == 0)
                prevDiskSignature = 0; 
            // Disk causes are added only once per trigger, because isTriggering reports each
            // triggering spell once, and only when the breached set differs from the one that last
            // produced a collection.
            if (!disableMiniCollection && ((MetricStatus)metricStatus.get("disk")).isTriggering() && prevDiskSignature != currDiskSignature) {
                TFACLogger.isalogger.debug("Adding disk to minicollection");
                for (String mountPoint : diskOsAlerts.keySet()) {
                    String usedPct = diskOsAlerts.get(mountPoint);
                    addMiniCollectionCause(minicollectionCauses, "DISK_STATUS", "USED_PERCENT", mountPoint + "=" + usedPct + ", Threshold : USED_PERCENT >= " + Global.getDiskThreshold());
                } 
                osAlerts.add("disk");
                ((MetricStatus)metricStatus.get("disk")).resetStatus();
                prevDiskSignature = currDiskSignature;
            } 
            ObjectBuilder.add(jsonFile1, "Disk_Status", diskJsonBuilder);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"Disk_Status\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("Disk_Status", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"OS_UTILIZATION\".");
            JsonObjectBuilder cpuJsonBuilder = factory.createObjectBuilder();
            for (HashMap<String, String> localCpuMap : localCpuList) {
                if (localCpuMap.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localCpuList. EntrySet=" + localCpuMap.entrySet());
                } else if (((String)localCpuMap.get("hostname")).equals(serverName) || ((String)localCpuMap.get("hostname")).equals(hostnames)) {
                    // With "0.50, 0.40, 0.30", removing spaces and splitting on commas gives 0.5,
                    // 0.4 and 0.3; any other number of parts leaves all three at -1.0.
                    String loadAvgStr = localCpuMap.get("load_average");
                    TFACLogger.isalogger.debug("LoadAvg Record From Lucene:" + loadAvgStr);
                    double loadAvgOneMin = -1.0D;
                    double loadAvgFiveMin = -1.0D;
                    double loadAvgFifteenMin = -1.0D;
                    if (loadAvgStr != null && loadAvgStr.length() > 0) {
                        loadAvgStr = loadAvgStr.replace(" ", "");
                        TFACLogger.isalogger.debug("LoadAvg Record From Lucene Spaces Removed:" + loadAvgStr);
                        String[] loadAvgTemp = loadAvgStr.split(",");
                        TFACLogger.isalogger.debug("Split " + loadAvgTemp.length + " Records from loadAvg:" + loadAvgStr);
                        if (loadAvgTemp.length == 3) {
                            try {
                                loadAvgOneMin = Double.parseDouble(loadAvgTemp[0]);
                            } catch (NumberFormatException ex) {
                                loadAvgOneMin = -1.0D;
                            } 
                            TFACLogger.isalogger.debug("loadAvgOneMin: " + loadAvgOneMin);
                            try {
                                loadAvgFiveMin = Double.parseDouble(loadAvgTemp[1]);
                            } catch (NumberFormatException ex) {
                                loadAvgFiveMin = -1.0D;
                            } 
                            TFACLogger.isalogger.debug("loadAvgFiveMin: " + loadAvgFiveMin);
                            try {
                                loadAvgFifteenMin = Double.parseDouble(loadAvgTemp[2]);
                            } catch (NumberFormatException ex) {
                                loadAvgFifteenMin = -1.0D;
                            } 
                            TFACLogger.isalogger.debug("loadAvgFifteenMin: " + loadAvgFifteenMin);
                        } 
                    } 
                    long pct_user;
                    try {
                        // A missing field makes Long.parseLong throw NumberFormatException too, so
                        // it is reported as -1.
                        pct_user = Long.parseLong(localCpuMap.get("pct_user"));
                    } catch (NumberFormatException ex) {
                        pct_user = -1L;
                    } 
                    long pct_sys;
                    try {
                        pct_sys = Long.parseLong(localCpuMap.get("pct_sys"));
                    } catch (NumberFormatException ex) {
                        pct_sys = -1L;
                    } 
                    long pct_wio;
                    try {
                        pct_wio = Long.parseLong(localCpuMap.get("pct_wio"));
                    } catch (NumberFormatException ex) {
                        pct_wio = -1L;
                    } 
                    long pct_idle;
                    try {
                        pct_idle = Long.parseLong(localCpuMap.get("pct_idle"));
                    } catch (NumberFormatException ex) {
                        pct_idle = -1L;
                    } 
                    long pct_util;
                    try {
                        pct_util = Long.parseLong(localCpuMap.get("pct_util"));
                    } catch (NumberFormatException ex) {
                        pct_util = -1L;
                    } 
                    // User, system and I/O wait alert when above their thresholds; idle alerts
                    // when below its threshold.
                    checkCpuThreshold(pct_user, "cpuusr", osAlerts, "gt");
                    checkCpuThreshold(pct_sys, "cpusys", osAlerts, "gt");
                    checkCpuThreshold(pct_wio, "cpuio", osAlerts, "gt");
                    checkCpuThreshold(pct_idle, "cpuidle", osAlerts, "lt");
                    HashMap<String, String> mapThreshold = new HashMap<>();
                    mapThreshold.put("cpuusr", "CPU_USR=" + pct_user);
                    mapThreshold.put("cpusys", "CPU_SYS=" + pct_sys);
                    mapThreshold.put("cpuio", "CPU_IOWAIT=" + pct_wio);
                    mapThreshold.put("cpuidle", "CPU_IDLE=" + pct_idle);
                    TFACLogger.isalogger.debug(((MetricStatus)metricStatus.get("cpu")).toString());
                    // Each triggered metric adds a cause line holding its value and its threshold
                    // from getCpuData.
                    if (!disableMiniCollection && ((MetricStatus)metricStatus.get("cpu")).isTriggering()) {
                        for (String metric : ((MetricStatus)metricStatus.get("cpu")).getTriggeredMetrics()) {
                            addMiniCollectionCause(minicollectionCauses, "OS_UTILIZATION", "CPU", (String)mapThreshold.get(metric) + ", Threshold : " + metric + " >= " + getCpuData(metric)[0]);
                        } 
                        osAlerts.add("cpu");
                        TFACLogger.isalogger.debug("Adding cpu to miniCollection");
                    } 
                    ObjectBuilder.add(cpuJsonBuilder, "CPU_USR", pct_user);
                    ObjectBuilder.add(cpuJsonBuilder, "CPU_SYS", pct_sys);
                    ObjectBuilder.add(cpuJsonBuilder, "CPU_IOWAIT", pct_wio);
                    ObjectBuilder.add(cpuJsonBuilder, "CPU_IDLE", pct_idle);
                    ObjectBuilder.add(cpuJsonBuilder, "CPU_UTIL", pct_util);
                    long runQueue;
                    try {
                        runQueue = Long.parseLong(localCpuMap.get("run_queue_size"));
                    } catch (NumberFormatException ex) {
                        runQueue = -1L;
                    } 
                    ObjectBuilder.add(cpuJsonBuilder, "RUN_QUEUE_SIZE", runQueue);
                    ObjectBuilder.add(cpuJsonBuilder, "LOAD_AVG_1MIN", loadAvgOneMin);
                    ObjectBuilder.add(cpuJsonBuilder, "LOAD_AVG_5MIN", loadAvgFiveMin);
                    ObjectBuilder.add(cpuJsonBuilder, "LOAD_AVG_15MIN", loadAvgFifteenMin);
                } 
            } 
            HashMap<String, String> localMap3 = new HashMap<>();
            for (HashMap<String, String> localMap : localMemoryList) {
                if (localMap.get("hostname") == null) {
                    TFACLogger.isalogger.error("TelemetryHandler null hostname, skipping localMemoryList. EntrySet=" + localMap.entrySet());
                } else if (((String)localMap.get("hostname")).equals(serverName) || ((String)localMap.get("hostname")).equals(hostnames)) {
                    // The last local memory record is kept for the OS blackout lookup after the
                    // loop.
                    localMap3 = new HashMap<>(localMap);
                    double memory_total;
                    try {
                        memory_total = Double.parseDouble(localMap.get("total_memory").replace(" kB", ""));
                    } catch (NumberFormatException ex) {
                        memory_total = -1.0D;
                    } 
                    double memory_free;
                    try {
                        memory_free = Double.parseDouble(localMap.get("free_memory").replace(" kB", ""));
                    } catch (NumberFormatException ex) {
                        memory_free = -1.0D;
                    } 
                    double swap_total;
                    try {
                        swap_total = Double.parseDouble(localMap.get("swap_total").replace(" kB", ""));
                    } catch (NumberFormatException ex) {
                        swap_total = -1.0D;
                    } 
                    double swap_free;
                    try {
                        swap_free = Double.parseDouble(localMap.get("swap_free").replace(" kB", ""));
                    } catch (NumberFormatException ex) {
                        swap_free = -1.0D;
                    } 
                    // Total 1000 kB and free 250 kB give 0.75, which the rounding below turns into
                    // 75.0 percent with two decimals.
                    double memory_used_percent = (memory_total - memory_free) / memory_total;
                    double swap_used_percent = (swap_total - swap_free) / swap_total;
                    memory_used_percent = Math.round(memory_used_percent * 10000.0D) / 100.0D;
                    swap_used_percent = Math.round(swap_used_percent * 10000.0D) / 100.0D;
                    checkMemThreshold(memory_used_percent, "memutl", osAlerts, "gt");
                    checkMemThreshold(memory_free, "memfree", osAlerts, "lt");
                    // The swap total is compared with "lt", so a swap size below the threshold
                    // counts as a breach.
                    checkMemThreshold(swap_total, "memswaptotal", osAlerts, "lt");
                    checkMemThreshold(swap_free, "memswapfree", osAlerts, "lt");
                    checkMemThreshold(swap_used_percent, "memswaputl", osAlerts, "gt");
                    HashMap<String, String> mapThreshold = new HashMap<>();
                    mapThreshold.put("memutl", "MEM_USED_PERCENT=" + memory_used_percent);
                    mapThreshold.put("memfree", "MEM_FREE_KB=" + memory_free);
                    mapThreshold.put("memswaptotal", "MEM_SWAP_TOTAL_KB=" + swap_total);
                    mapThreshold.put("memswapfree", "MEM_SWAP_FREE_KB=" + swap_free);
                    mapThreshold.put("memswaputl", "MEM_SWAP_USED_PERCENT=" + swap_used_percent);
                    TFACLogger.isalogger.debug(((MetricStatus)metricStatus.get("memory")).toString());
                    if (!disableMiniCollection && ((MetricStatus)metricStatus.get("memory")).isTriggering()) {
                        for (String metric : ((MetricStatus)metricStatus.get("memory")).getTriggeredMetrics()) {
                            addMiniCollectionCause(minicollectionCauses, "OS_UTILIZATION", "MEMORY", (String)mapThreshold.get(metric) + ", Threshold : " + metric + " >= " + getMemoryData(metric)[0]);
                        } 
                        osAlerts.add("memory");
                        TFACLogger.isalogger.debug("Adding memory to miniCollection");
                    } 
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_TOTAL_KB", memory_total);
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_FREE_KB", memory_free);
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_USED_PERCENT", memory_used_percent);
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_SWAP_TOTAL_KB", swap_total);
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_SWAP_FREE_KB", swap_free);
                    ObjectBuilder.add(cpuJsonBuilder, "MEM_SWAP_USED_PERCENT", swap_used_percent);
                } 
            } 
            // The OS blackout uses the last local memory record, or an empty map when none was
            // found.
            setBlackoutStatusFor("OS", localMap3);
            ObjectBuilder.add(cpuJsonBuilder, "BLACKOUT", blackoutStatus);
            ObjectBuilder.add(cpuJsonBuilder, "BLACKOUT_COMMENT", blackoutComment);
            ObjectBuilder.add(jsonFile1, "OS_UTILIZATION", cpuJsonBuilder);
            // A single OS collection covers every cpu, memory and disk alert of the run; breached
            // mount points are passed as filesystems.
            if (!disableMiniCollection && doCollectionStatus && osAlerts.size() > 0) {
                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "OS", listenerOffline);
                if (miniCollectionDate == null)
                    miniCollectionDate = Calendar.getInstance().getTime(); 
                if (osAlerts.size() > 0)
                    miniCollector.setOsAlerts(osAlerts); 
                if (diskOsAlerts.size() > 0)
                	miniCollector.setFileSystems(diskOsAlerts.keySet());
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                miniCollector.start();
                workers.add(miniCollector);
                miniCollectionTriggered = true;
            } 
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"OS_SECTION\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("OS_UTILIZATION", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"Dynamic Incidents\".");
            incidents.clear();
            JsonArrayBuilder dyn_events = factory.createArrayBuilder();
            List<String> dyanmicComponents = new ArrayList<>();
            // Lower case "dbaasapi" still finds its pool, because the pool key is upper cased.
            dyanmicComponents.add("dbaasapi");
            dyanmicComponents.add("CHA");
            dyanmicComponents.add("ATP");
            dyanmicComponents.add("RHPFPE");
            dyanmicComponents.add("MYSQLMPS");
            for (String component_one : dyanmicComponents) {
                TFACLogger.isalogger.debug("Checking for Dynamic incidents for component: " + component_one);
                String[][] eventFilter_5 = { { "data_type", "event" }, { "component", component_one } };
                // Only CHA queries are sorted by time and merged with the raised events kept from
                // earlier runs.
                if (component_one.equals("CHA")) {
                    dyn_events = getIncidents(eventFilter_5, dyn_events, factory, "DYN", true, (crsRunning && crsSet), mapDbKey);
                    continue;
                } 
                dyn_events = getIncidents(eventFilter_5, dyn_events, factory, "DYN", false, (crsRunning && crsSet), mapDbKey);
            } 
            if (disableMiniCollection == false && incidents.size() > 0) {
                TFACLogger.isalogger.info("Dynamic Incidents requiring Mini Collection Found: " + incidents.size());
                addMiniCollectionCause(minicollectionCauses, "INCIDENTS", "INCIDENTS", "DYNAMIC INCIDENTS");
                TFAMiniCollector miniCollector = new TFAMiniCollector(incidents, privateDir, "DYNAMIC", listenerOffline);
                if (miniCollectionDate == null)
                    miniCollectionDate = Calendar.getInstance().getTime(); 
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                miniCollector.start();
                workers.add(miniCollector);
                addEventsToMetadata(incidents);
                incidents.clear();
                miniCollectionTriggered = true;
            } else {
                TFACLogger.isalogger.debug("No Dynamic Incidents requiring Mini Collection Found");
            } 
            ObjectBuilder.add(jsonFile1, "INCIDENTS", dyn_events);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"Dynamic Incidents\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("Dynamic Incidents", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"Build Cstate\".");
            Set<String> cState = new HashSet<>();
            JsonArrayBuilder cstatetmp = factory.createArrayBuilder();
            List<HashMap<String, String>> cStateMap = getEventsFromCurrentTelemetryEventsPool(new String[][] { { "data_type", "cstate" } });
            if (cStateMap != null && cStateMap.size() > 0) {
                HashMap<String, Pair<JsonObjectBuilder, Integer>> MergedList = new HashMap<>();
                for (HashMap<String, String> cStateValue : cStateMap) {
                    // "ts" holds seconds since the epoch and is turned into milliseconds for the
                    // TIME field.
                    long ts = Long.valueOf(cStateValue.get("ts")).longValue();
                    String logfile = cStateValue.get("logfile");
                    String timeStamp = cStateValue.get("timestamp");
                    TFACLogger.isalogger.debug("TXN: " + (String)cStateValue.get("id") + " Added to telemetry");
                    JsonObjectBuilder listener_service_json_builder = factory.createObjectBuilder();
                    ObjectBuilder.add(listener_service_json_builder, "TXN_ID", cStateValue.get("id"));
                    ObjectBuilder.add(listener_service_json_builder, "MODULE", cStateValue.get("module"));
                    ObjectBuilder.add(listener_service_json_builder, "OBJECT", cStateValue.get("object"));
                    ObjectBuilder.add(listener_service_json_builder, "ACTION", cStateValue.get("action"));
                    ObjectBuilder.add(listener_service_json_builder, "OPERATION", cStateValue.get("operation"));
                    ObjectBuilder.add(listener_service_json_builder, "ERRMSG", cStateValue.get("errmsg"));
                    ObjectBuilder.add(listener_service_json_builder, "MESSAGE", cStateValue.get("msg"));
                    ObjectBuilder.add(listener_service_json_builder, "LOGFILE", cStateValue.get("logfile"));
                    ObjectBuilder.add(listener_service_json_builder, "STATUS", cStateValue.get("status"));
                    Date date_data = new Date(ts * 1000L);
                    ObjectBuilder.add(listener_service_json_builder, "TIME", customFormat.format(date_data));
                    boolean isFloodControlled = false;
                    // The flood control key is "ACTION.OBJECT.OPERATION.STATUS" in upper case.
                    String incidentKey = (cStateValue.get("action") + "." + cStateValue.get("object") + "." + cStateValue.get("operation") + "." + cStateValue.get("status")).toUpperCase();
                    String fcDbName = cStateValue.get("database");
                    if (fcDbName == null || fcDbName.isEmpty())
                        fcDbName = "cstate"; 
                    // Flood control is grouped by "MINI:<database>", or "MINI:cstate" when the
                    // record has no database.
                    String eventKey = "MINI:" + fcDbName;
                    try {
                        // checkFCEvent returns false for an event that flood control suppresses;
                        // an unparseable timestamp skips the check and leaves the event
                        // unsuppressed.
                        if (!FloodControlManager.checkFCEvent(dateFormat.parse(timeStamp), cStateValue.get("msg"), incidentKey, null, eventKey)) {
                            TFACLogger.isalogger.info("Mini Collection Flood Controlled : " + (String)cStateValue.get("msg") + " timestamp: " + timeStamp);
                            isFloodControlled = true;
                        } 
                    } catch (ParseException ex) {
                        TFACLogger.isalogger.error("Not Checking FloodControl for Event: " + (String)cStateValue.get("msg") + " as Timestamp has a unexpected format: " + timeStamp);
                    } 
                    ObjectBuilder.add(listener_service_json_builder, "FLOOD_CONTROLLED", isFloodControlled);
                    // An empty event string means identical keys merge into one entry with a COUNT
                    // when consolidation is on.
                    manageIncidentsOccurrences(eventKey, "", incidentKey, isFloodControlled, MergedList, listener_service_json_builder, cstatetmp);
                    // Only logs of events not suppressed by flood control are handed to the cstate
                    // collection.
                    if (!isFloodControlled)
                        cState.add(logfile); 
                } 
                if (!MergedList.isEmpty())
                    for (Pair<JsonObjectBuilder, Integer> jsonObjectPair : MergedList.values())
                        cstatetmp.add((JsonObjectBuilder)jsonObjectPair.getFirst());  
                if (!MergedList.isEmpty())
                    TFACLogger.isalogger.debug("Cstate Merged Events: " + MergedList.toString()); 
            } 
            if (!disableMiniCollection && !cState.isEmpty()) {
                addMiniCollectionCause(minicollectionCauses, "INCIDENTS", "INCIDENTS", "CSTATE");
                TFACLogger.isalogger.debug("CSTATE is requiring Mini Collection Found:" + cState.size());
                TFAMiniCollector miniCollector = new TFAMiniCollector(null, privateDir, "CSTATE", listenerOffline);
                if (miniCollectionDate == null)
                    miniCollectionDate = Calendar.getInstance().getTime(); 
                TFAMiniCollector.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                miniCollector.setCstateLogs(cState);
                miniCollector.start();
                workers.add(miniCollector);
                miniCollectionTriggered = true;
            } 
            ObjectBuilder.add(jsonFile1, "CSTATE", cstatetmp);
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"Build Cstate\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("Build Cstate", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            
            startTimeNewSection = System.currentTimeMillis();
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Starting section \"Mini Collection\".");
            // When anything was collected, the collection id is written, the old zip of this
            // minute is deleted and a zipping thread is started with the worker threads; otherwise
            // the id is empty and the still-empty directory is removed.
            if (miniCollectionTriggered) {
                ObjectBuilder.add(jsonFile1, "telemetrycollectionid", baseTelemetryName);
                try {
                    metadata.put("causes", minicollectionCauses);
                    Files.deleteIfExists((new File(zipFile)).toPath());
                    TFAZipMiniCollection zipper = new TFAZipMiniCollection(workers, privateDir, zipFile, metadata, miniCollectionDate, baseTelemetryName);
                    TFAZipMiniCollection.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
                    zipper.start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } 
            } else {
                ObjectBuilder.add(jsonFile1, "telemetrycollectionid", "");
                miniCollectionBaseDir.delete();
            } 
            TFACLogger.isalogger.info("TelemetryHandler, processing telemetry_" + currentMinute + ".json . Completed section \"Mini Collection\". Accumulated elapsed time : " + Utilities.elapsedTime(startTime) + " seconds.");
            times.put("Mini Collection", String.valueOf(Utilities.elapsedTime(startTimeNewSection)) + "->" + String.valueOf(Utilities.elapsedTime(startTime)));
            TFACLogger.isalogger.info("TelemetryHandler processing completed for telemetry_" + currentMinute + ".json .  Total time= " + Utilities.elapsedTime(startTime) + ", entries => " + times.entrySet());
            // The old file of this minute is deleted first, and on a successful write its
            // modification time is set to this run's time.
            JsonObject done = jsonFile1.build();
            try {
                Files.deleteIfExists((new File(telemetryFile)).toPath());
            } catch (Exception e) {
                TFACLogger.isalogger.info("TelemetryHandler Exception new file, delete if exists ... " + e.getMessage());
                e.printStackTrace();
            } 
            if (!JSONUtil.writeJson(done, telemetryFile)) {
                telemetryFile = "null";
            } else {
                (new File(telemetryFile)).setLastModified(now.getTime());
            } 
        } catch (Exception e) {
            // On any exception the file is not written in this run; File.delete removes the
            // collection directory only if it is still empty.
            TFACLogger.isalogger.info("TelemetryHandler Exception ... " + e.getMessage());
            e.printStackTrace();
            if (miniCollectionBaseDir != null) {
                miniCollectionBaseDir.delete();
            }
        } 
        TFACLogger.isalogger.info("End - Generating Telemetry telemetry_" + currentMinute + ".json (" + new Date() + ") to " + telemetryFile + ".Total time taken : " + Utilities.elapsedTime(startTime) + " seconds.");
        return "JsonFile to generate " + telemetryFile;
    }
    
    /**
     * Every call overwrites blackoutStatus, blackoutComment and doCollectionStatus, so callers
     * must read them before the next lookup. A found blackout gives a comment such as "Target
     * <target> : <event> - <reason> "; none gives false, an empty comment and collection allowed.
     */
    private static void setBlackoutStatusFor(String resource, HashMap<String, String> fields)
    {
        Blackout.BlackoutInformation info = BlackoutHierarchy.getInstance().findCascadeBlackout(resource, fields);
        if(info != null) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : "+resource+" Data : "+fields.toString()+" a Blackout Event was found - Type : "+info.getTargetType()+" Target : "+info.getTarget()+" Event : "+info.getEvent()+" doCollection : "+info.doCollection());
            blackoutStatus = true ;
            blackoutComment = "Target "+info.getTarget()+" : " ;
            blackoutComment += info.getEvent()+" - "+info.getReason()+" ";
            doCollectionStatus = info.doCollection() ;
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusFor : Incident Type : "+resource+" Data : "+fields.toString()+" - No Blackout was found");
            blackoutStatus = false ;
            blackoutComment ="" ;
            doCollectionStatus = true ;
        }
    }

    /**
     * Values put here are visible through getResourcePrevState only in the next run.
     */
    public static void putResourceCurrState (String resource , Object val)
    {
        resourceCurrState.put (resource , val) ;
    }
    /**
     * Returns null when the previous run did not store the key.
     */
    public static Object getResourcePrevState (String resource)
    {
        return (resourcePrevState.get (resource)) ;
    }

    /**
     * Example: three failed runs in a row store counts 1, 2 and 3 and return 1, 1 and 0; later
     * failures keep the count at 3 and return 0. Any status other than 0, including -1, resets the
     * count to 0 and is returned unchanged.
     */
    public static int getBackUpStatus (int backupStatus,String resource)
    {
        Integer prev = (Integer) getResourcePrevState(resource);
        if (prev == null)
            prev = 0 ;
        Integer count;
        if(backupStatus == 0)
        {
            //failed backups are reported as successful until the third one in a row
            count = prev + 1;
            if(count < 3)
                backupStatus = 1;
            else
                count = 3 ; //save the resource from integer overflow
        } else
            count = 0 ; //reset the count if backup succeeded
        putResourceCurrState(resource,count);
        return backupStatus ;
    }

    /**
     * Drops events suppressed by flood control when "floodcontrol_events" is on. With
     * "consolidate_events" on, events with the same "<key>_INT_<arg>_INT_<name>" keep only the
     * first builder, whose COUNT grows with each repeat; the caller appends these afterwards.
     * Otherwise the builder goes straight into the array.
     */
    private static void manageIncidentsOccurrences(String floodControlKey, String eventStr,
            String name, boolean fc, HashMap<String, Pair<JsonObjectBuilder, Integer>> incidentToCount,
            JsonObjectBuilder incidentBuilder, JsonArrayBuilder incidentArrayBuilder){
        if(Global.kvBool.get("floodcontrol_events") && fc){
            return;
        } else if (Global.kvBool.get("consolidate_events")){
            String eventName = floodControlKey + "_INT_"+ eventStr + "_INT_"+name;

            if(incidentToCount.containsKey(eventName)){
                Pair <JsonObjectBuilder, Integer> eventData =
                        incidentToCount.get(eventName);
                // JSON-P add replaces an existing name, so COUNT on the first builder always shows
                // the latest total; three equal events give one entry with COUNT 3.
                eventData.setSecond(eventData.getSecond()+1);

                // Write count into the incident object
                ObjectBuilder.add(eventData.getFirst(), "COUNT",
                        eventData.getSecond());
                incidentToCount.put(eventName, eventData);
            } else{

                ObjectBuilder.add(incidentBuilder, "COUNT", 1);

                incidentToCount.put(eventName,
                        new Pair <JsonObjectBuilder,
                        Integer>(incidentBuilder, 1));
            }

        } else
            incidentArrayBuilder.add(incidentBuilder);
    }


    /**
     * Same effect on the shared blackout fields as setBlackoutStatusFor, but the blackout is found
     * by event fields.
     */
    private static void setBlackoutStatusForIncidents(String resource, HashMap<String, String> fields)
    {
        Blackout.BlackoutInformation info = BlackoutHierarchy.getInstance().findCascadeBlackoutByEvent(resource, fields);
        if(info != null) {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents  Type : "+resource+" RecordInfo : "+fields.toString()+" a Blackout Event was found - Type : "+info.getTargetType()+" Target : "+info.getTarget()+" Event : "+info.getEvent()+" doCollection : "+info.doCollection());
            blackoutStatus = true ;
            blackoutComment = "Target "+info.getTarget()+" : " ;
            blackoutComment += info.getEvent()+" - "+info.getReason()+" ";
            doCollectionStatus = info.doCollection() ;
        } else {
            TFACLogger.handlerlogger.debug("setBlackoutStatusForIncidents : Type : "+resource+" RecordInfo : "+fields.toString()+" - No Blackout was found");
            blackoutStatus = false ;
            blackoutComment ="" ;
            doCollectionStatus = true ;
        }
    }


    /**
     * Later pairs with the same key replace earlier ones before the lookup.
     */
    private static void setBlackoutStatusFor(String resource, String[][] pairs) {
        HashMap<String, String> map = new HashMap<>() ;

        for (String[] entry : pairs) {
            map.put(entry[0],entry[1]) ;
        }

        setBlackoutStatusFor (resource , map) ;
    }

    private static JsonArrayBuilder getIncidents(String[][] pairs,
            JsonArrayBuilder arrayBuilder, JsonBuilderFactory fact, String mode,
            boolean filterible, boolean checkDbPdb, HashMap<String, String> mapDbPdb) {
        // The query returns copies, so the events below may be changed freely.
        List<HashMap<String, String>> telemetryEventsPool = getEventsFromCurrentTelemetryEventsPool(pairs);
        return getIncidents (telemetryEventsPool,arrayBuilder , fact, mode, filterible, checkDbPdb, mapDbPdb);
    }

    /**
     * Filters irrelevant events, for CHA sorts them by time and appends raised events kept from
     * earlier runs, then builds one incident object per event, applies flood control and merging,
     * and adds events that qualify for collection to the static incidents list. The given array
     * builder is filled and returned.
     */
    private static JsonArrayBuilder getIncidents(List<HashMap<String, String>> telemetryEventsPool,
            JsonArrayBuilder arrayBuilder, JsonBuilderFactory fact, String mode,
            boolean filterible, boolean checkDbPdb, HashMap<String, String> mapDbPdb) {

        HashMap<String, Pair<JsonObjectBuilder, Integer>> incidentToCount = new HashMap<String,
                Pair<JsonObjectBuilder, Integer>> ();
        // eventCount counts CHA events as they are processed; stepOneEventCount is the size of
        // this run's list before the global events are appended. A count at or below it means this
        // run's event, above it means a kept one. With 2 local and 3 kept events, counts 1 and 2
        // are local and 3 to 5 are kept.
        int eventCount = 0;
        int stepOneEventCount = 0;
        String component = "";
        String chaEventDb = "";
        String chaEventPdb = "";
        String chaEventState = "";
        String chaEventReason = "";
        String myInstance = "";        String comment = "";
        String instance = "";
        String floodControlKey = "";
        String hsiTarget = "";
        String hsiValue = "";
        String hsiKey = "";
        String aggregateKey = "MINI:";
        String incidentFile="";

        List<HashMap<String, String>> stateEventsList ;
        List<HashMap<String, String>> chaCleared = new ArrayList<> () ;

        stateEventsList = filterIrrelevantEvents(telemetryEventsPool);
        if(filterible) {
            //sort stateEvents Based on time stamp
           Collections.sort(stateEventsList,new Comparator<HashMap<String, String>>() {
                 @Override
                 public  int compare(final HashMap<String, String> o1,final HashMap<String, String> o2) {
                        // All timestamps have the same seventeen-digit length, so comparing them
                        // as numbers sorts them by time.
                        return Long.valueOf(o1.get("timestamp")).compareTo(Long.valueOf(o2.get("timestamp")));
                    }
            });

            stepOneEventCount = stateEventsList.size();

            // Add global raised events to local events
            if (!Global.telemetryStateEvents.isEmpty())
                stateEventsList.addAll(Global.telemetryStateEvents);
        }

        HashMap<String, String> prevEvent = null;
        for(HashMap<String, String> eachMap : stateEventsList) {
            TFACLogger.isalogger.debug("Processing returned event Fields: "+eachMap);

            JsonObjectBuilder incidentBuilder = fact.createObjectBuilder();
            // Every event must carry a name, since it is upper cased without a null check.
            String name = eachMap.get("name").toUpperCase();
            component = eachMap.get("component");
            String content = eachMap.get("content");
            String hostname = eachMap.get("hostname");
            String database = eachMap.get("database");
            String instanceName = eachMap.get("instance");
            String pdbname = eachMap.get("pdbname");
            String target = eachMap.get("t2target");
            String value = eachMap.get("t2value");
            String tag = eachMap.get("t2tag");
            String homepath = eachMap.get("source_path");
            String homeType = eachMap.get("source_type");
            String source = eachMap.get("source");
            String severity = eachMap.get("alertlevel");
            String timeStamp = eachMap.get("timestamp");
            String collectionId = eachMap.get("collectionid");
            String stateValue = eachMap.get("chaincidentstate");
            String reason = eachMap.get("reason");
            String eventId = eachMap.get("event_id");

            // count CHA events
            if (component.equalsIgnoreCase("CHA")) {
                eventCount++;
            }

            //  Check if the current content indicates the location of an incident file
            if (Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(content).find())
            {
                // If it does, check the previous event and see if the timestamp and component match, and add it to that previous event
                if (prevEvent != null && prevEvent.get("timestamp").equals(timeStamp) && prevEvent.get("component").equals(component) && prevEvent.get("instance").equals(eachMap.get("instance")))
                {
                    // "Incident details in: <path>" gives <path>. The path is attached to the
                    // previous event when timestamp, component and instance match; since that
                    // event's map may already sit in incidents, the collection sees the path as
                    // well.
                    Matcher matcher = Pattern.compile("Incident details in: (.*)").matcher(content);
                    if (matcher.find())
                    {		
                        String incidentFilePath = matcher.group(1);
                        TFACLogger.isalogger.debug("Adding incident file to previous event " + incidentFilePath);
                        prevEvent.put("incidentfile", incidentFilePath.trim());
                    }
                }
                // An incident-file line is never reported on its own, whether or not it matched a
                // previous event.
                continue;
            }
            if(component == null || (component !=null && component.length()==0))
                component = "UNK";
            if (component !=null && component.equalsIgnoreCase("RDBMS")
                    && instanceName != null) {
                ObjectBuilder.add(incidentBuilder, "INSTANCE", instanceName);
            }
            ObjectBuilder.add(incidentBuilder, "INCIDENT", content);
            String incidentTimeStamp = "NA";
            if(null != collectionId)
                ObjectBuilder.add(incidentBuilder, "COLLECTION_ID", collectionId);
            // A timestamp that does not parse leaves INCIDENT_TIME out instead of stopping the
            // event.
            try {
                Date date = dateFormat.parse(timeStamp);
                incidentTimeStamp = customFormat.format(date);
                ObjectBuilder.add(incidentBuilder, "INCIDENT_TIME", incidentTimeStamp);
            } catch (ParseException e) {
                TFACLogger.isalogger.info("TelemetryHandler Exception INCIDENT TIME ... "+e.getMessage());
                e.printStackTrace();
            }
            String component_def = null;
            String error_def = null;
            String type_def = null;
            Integer severity_def = null;
            if(mode.equals("DYN")) {
                TFACLogger.isalogger.debug("Processing Dynamic Incident: ");
                component_def = component;
                error_def = content;
                // Without a tag the type is built from the name: component "cha" with name "x:y"
                // gives "ERRORS.CHA.X.Y". The "alertlevel" field must hold an integer.
                if(null == tag)
                    type_def = "ERRORS."+component.toUpperCase()+"."+name.replaceAll(":", ".").toUpperCase();
                else
                    type_def = tag;
                severity_def = Integer.valueOf(severity);
                if(null != target)
                    ObjectBuilder.add(incidentBuilder, "T2TARGET", target);
                if(null != value)
                    ObjectBuilder.add(incidentBuilder, "T2VALUE", value);
                JsonObjectBuilder targetBuilder = fact.createObjectBuilder();
                // An event without a hostname is reported against the local host.
                if (null == hostname) {
                    ObjectBuilder.add(targetBuilder, "hostname", Global.myhostname);
                } else {
                    ObjectBuilder.add(targetBuilder, "hostname", hostname);
                }
                if (null != database) {
                    ObjectBuilder.add(targetBuilder, "dbname", database);
                }
                if (null != instanceName) {
                    ObjectBuilder.add(targetBuilder, "instance", instanceName);
                }
                if (null != pdbname) {
                    ObjectBuilder.add(targetBuilder, "pdbname", pdbname);
                }
                if(component.equalsIgnoreCase("RHPFPE")) {
                    if(null != homepath) {
                        ObjectBuilder.add(targetBuilder, "homepath", homepath);
                    }
                    if(null != homeType) {
                        ObjectBuilder.add(targetBuilder, "home_type", homeType);
                    }
                }
                ObjectBuilder.add(incidentBuilder,"TARGET",targetBuilder);

                TFACLogger.isalogger.debug("Component: "+component_def+" Error: "+error_def+" Type: "+type_def+" Severity: "+severity_def);
            } else {
                TFACLogger.isalogger.debug("Processing Mapped Incident: ");
                // The type mapping is tried as "<component>:<name>", then
                // "<component>:<component>", and last "UNK:UNK", which must exist.
                TFADbUtlIncidentTypeList mapping = Global.dbUtlIncidentTypeList.get(component+":"+name)  ;

                if(mapping == null) {
                    mapping = Global.dbUtlIncidentTypeList.get(component+":"+component)  ;

                    if(mapping == null)
                        mapping = Global.dbUtlIncidentTypeList.get("UNK"+":"+"UNK")  ;
                }

                component_def = (String) mapping.getIncComponent() ;
                error_def = (String) mapping.getIncError() ;
                type_def = (String) mapping.getIncType() ;
                severity_def = (Integer) mapping.getIncSeverity() ;
            }

            // The type is stored in the event map, so events handed to collections and events kept
            // for later runs carry it.
            eachMap.put("metric",type_def);
            ObjectBuilder.add(incidentBuilder, "INCIDENT_TYPE", type_def);
            ObjectBuilder.add(incidentBuilder, "SEVERITY", severity_def.intValue());
            ObjectBuilder.add(incidentBuilder, "ACTION", "<action_tag>");

            // Track the RAISED / CLEARED state of CHA events
            if(component.equalsIgnoreCase("CHA")) {
                TFACLogger.isalogger.info("CHA Event => "+eachMap.entrySet());
                // Without a state value the CHA event is reported with no state tracking.
                if(null != stateValue) {
                    ObjectBuilder.add(incidentBuilder, "STATE", stateValue);

                    // A RAISED event from this run is kept globally, so it is reported again in
                    // each later run until a CLEARED event removes it.
                    if((stateValue.equals("RAISED")) && (eventCount <= stepOneEventCount)) {
                        TFACLogger.isalogger.info("Adding raised event to the Global list");
                        Global.telemetryStateEvents.add(eachMap);
                    } else if(stateValue.equals("CLEARED")) {
                        ObjectBuilder.add(incidentBuilder, "REASON", reason);
                        TFACLogger.isalogger.info("Received CLEARED Event , hence removing its respective RAISED event from Global list");
                        // The removed raised event is remembered so a copy of it appended later in
                        // this same call is skipped.
                        HashMap<String, String> resultMap = removeElementFromStateEventList(eachMap) ;
                        if(null != resultMap) {
                            TFACLogger.isalogger.info("Adding cleared event in local map :clearedCHAEvents");
                            //add cleared event into separate list
                            chaCleared.add(resultMap);
                        }else 
                            TFACLogger.isalogger.info("This RAISED event does not exist in global map");
                    } else if((stateValue.equals("RAISED")) && (eventCount > stepOneEventCount)) {
                        // Kept raised events are dropped when cleared in this call, and also
                        // dropped for good when the database check is on and the database is not
                        // among this run's databases.
                        boolean eventExistInCleared = eventExistInClearedList(eachMap,chaCleared );
                        if(eventExistInCleared){
                            TFACLogger.isalogger.info("Given raised event already exists in cleared events list");
                            continue;
                        } else{
                            if(checkDbPdb && (database != null) && !mapDbPdb.containsKey(database.toUpperCase())){
                                TFACLogger.isalogger.info("Remove event: "+eachMap.toString() + " DB: "+database + " not listed.");
                                // Remove from the global state events list
                                removeElementFromStateEventList(eachMap) ;
                                continue;
                            } else{
                                TFACLogger.isalogger.info("Given raised event is not cleared yet,hence adding it to telemetry json");
                            }
                        }
                    }
                }
            }

            // Blackout values come from the fields stored when the event arrived; events without
            // them count as not blacked out with collection allowed.
            boolean blackout = false;
            String bcomment = "";
            boolean doCollectionFlag= true;
            if(eachMap.get("blackout_status") != null)
                blackout = Boolean.valueOf(eachMap.get("blackout_status"));
            if(eachMap.get("blackout_comment") != null)
                bcomment = eachMap.get("blackout_comment");
            if(eachMap.get("do_collection_status") != null)
                doCollectionFlag = Boolean.valueOf(eachMap.get("do_collection_status"));

            ObjectBuilder.add(incidentBuilder, "BLACKOUT", blackout);
            ObjectBuilder.add(incidentBuilder, "BLACKOUT_COMMENT", bcomment);

            if(instanceName != null){
                TFACLogger.isalogger.info("doCollectionStatus : "+doCollectionFlag+ " Instance : "+instanceName);
            }
            // The event argument from the search string patterns helps tell flood control and
            // merging apart events with the same name.
            String eventArg = null;
            if (eventId!= null ) {
                SearchString searchString = AllSearchStrings.getInstance().getSearchStringFromID(eventId);
                if (searchString != null && searchString.eventArgPatterns != null) {
                    eventArg = FloodControlManager
                            .getEventArg(searchString.eventArgPatterns, content);
                }
            }
            // Flood control and merging group by database when one is given, otherwise by
            // component, with the prefix "MINI:"; database "orcl" gives "MINI:orcl".
            if(database != null && !database.isEmpty())
                floodControlKey = database ;
            else
                floodControlKey = component ;

            boolean fc = false;

            // A stored "flood_controlled" value is used as it is; only events without one are
            // checked with FloodControlManager.
            if (eachMap.get("flood_controlled") != null)
                fc = Boolean.valueOf(eachMap.get("flood_controlled"));
            else {
                try{
                    if(floodControlKey == null)
                    {
                        TFACLogger.isalogger.error("Not Checking FloodControl for Event: "+content+" as Component is NULL");
                    } else{
                        floodControlKey = aggregateKey + floodControlKey;
                        try{
                            Date stamp = dateFormat.parse(timeStamp);
                            if (!FloodControlManager.checkFCEvent(stamp, content,
                                    name.replaceAll(":", ".").toUpperCase(),
                                    eventArg, floodControlKey)) {
                                TFACLogger.isalogger.info("Mini Collection Flood Controlled : "+content + " timestamp: "+timeStamp);
                                fc =true;
                            }
                        } catch(ParseException e){
                            TFACLogger.isalogger.error("Not Checking FloodControl for Event: "+content+" as Timestamp has a unexpected format: "+timeStamp);
                        }
                    }
                } catch(Exception e){
                    TFACLogger.isalogger.error("Exception getting flood control for event: "+eachMap.toString(), e );
                }
            }

            ObjectBuilder.add(incidentBuilder, "FLOOD_CONTROLLED", fc);

            // CHA and RHPFPE events are not added to the incidents for mini collection
            if(doCollectionFlag && component_def != null && !component_def.equalsIgnoreCase("CHA") && !component_def.equalsIgnoreCase("RHPFPE"))
            {
                // Events qualify for collection only when collection is allowed, the component is
                // not CHA or RHPFPE, an instance or source path is known and flood control did not
                // suppress them.
                String pathkey = (String)eachMap.get("source_path");

                if(instanceName != null || (pathkey != null && !pathkey.isEmpty()))
                {
                    if(! fc)
                    {
                        TFACLogger.isalogger.info("Adding instance: "+instanceName+" name: "+name+" to incidents");
                        incidents.add(eachMap) ;
                    }
                }
                else
                    TFACLogger.isalogger.info("No mini collection for incident as instance or source_path not provided");
            }
            // Events that were skipped earlier in the loop never become prevEvent, so
            // incident-file lines attach only to reported events.
            prevEvent = eachMap;
            manageIncidentsOccurrences(floodControlKey, eventArg, name,fc,
                    incidentToCount, incidentBuilder, arrayBuilder);
        }

        // Merged events are appended after all others, in HashMap order.
        if(!incidentToCount.isEmpty()){
            for(Pair<JsonObjectBuilder, Integer> e : incidentToCount.values()){
                arrayBuilder.add(e.getFirst());
            }
        }
        if(!incidentToCount.isEmpty())
            TFACLogger.isalogger.debug("Component: :"+component+" Merged Events: "+ incidentToCount.toString());
        return arrayBuilder;
    }

    /**
     * Drops events whose content starts with an excluded prefix, events for pdb PDB$SEED or
     * PAASSEED, and RDBMS events naming a database and pdb that is not in the current pdb list.
     * For database "cdb1" and pdb "pdb1" the event is kept only if a pdb record with container
     * "cdb1" and name "pdb1" exists.
     */
    public static List<HashMap<String, String>>
    filterIrrelevantEvents(List<HashMap<String, String>> data)
    {
        List<HashMap<String, String>> result = new ArrayList<> ();
        final Set<String> excluded_pdb_names = new HashSet<>(Arrays.asList("PDB$SEED", "PAASSEED"));
        Set<String> included_pdb_names = new HashSet<>();
        // events whose content starts with one of these are dropped
        List<String> excluded_event_contents = new ArrayList<>(Arrays.asList("Starting ORACLE instance", "Reconfiguration started"));
        // The pdb list is read on every call and may wait up to about 300 ms while the type is
        // marked "setting".
        List<HashMap<String,String>> pdbnames = popLocalList("pdb");
        pdbnames.forEach ((value) ->{
            String dbName = value.get("container_name");
            String pdbName = value.get("name");
            if(dbName != null && pdbName != null){
                // Keys are "<CONTAINER>_INT_<PDB>" in upper case so that the event check below
                // ignores case.
                included_pdb_names.add(dbName.toUpperCase()+"_INT_"+pdbName.toUpperCase());
            }
        });

        for(HashMap<String, String> value : data)
        {
            boolean include_value = true ;
            String value_content = value.get("content") ;
            String pdbname = value.get("pdb_name");
            String dbname = value.get("database");
            String component = value.get("component");
            if (value_content != null)
            {
                for (String excluded_content : excluded_event_contents)
                    if (value_content.startsWith(excluded_content))
                    {
                        include_value = false;
                        TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                                + " content: "+excluded_content);
                        break;
                    }
            }
            if (!include_value)
                continue ;
            // Only events with a "pdb_name" field go through the pdb checks.
            if (pdbname != null)
            {
                if(excluded_pdb_names.contains(pdbname.toUpperCase())){
                    include_value = false ;
                    TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                            +" , pdb in blacklist:"+included_pdb_names);
                } else if(component != null){
                    if(dbname != null){
                        if(component.equalsIgnoreCase("rdbms")){
                            String checkPdbName = dbname.toUpperCase()+"_INT_"+pdbname.toUpperCase();
                            if(!included_pdb_names.contains(checkPdbName)){
                                include_value = false;
                                TFACLogger.isalogger.info("filterIrrelevantEvents filtered event: "+value.toString()
                                        +" , pdb not in whitelist:"+included_pdb_names);
                            }
                        }
                    }
                }
            }
            if(include_value)
                result.add(value);
        }
        return result;
    }

    /**
     * Returns true when a cleared event matches on database, name, hostname and instance; those
     * fields must be present in the cleared list's events, since they are compared without null
     * checks.
     */
    private static boolean eventExistInClearedList(HashMap<String, String> clearedEvent, List<HashMap<String, String>> clearedList) {
        for(HashMap<String, String> existEvent : clearedList){
                if(existEvent.get("database").equals(clearedEvent.get("database")) &&
                    existEvent.get("name").equals(clearedEvent.get("name")) &&
                    existEvent.get("hostname").equals(clearedEvent.get("hostname")) &&
                    existEvent.get("instance").equals(clearedEvent.get("instance"))){
                    TFACLogger.isalogger.debug("Given event exists in Cleared List");
                    return true;
                } else
                    TFACLogger.isalogger.debug("Given event does not exist in Cleared List of CHA Events");
            }
            return false;
            }
            
	/**
	 * Removes and returns the first kept raised event matching on database, name, hostname and
	 * instance, or null when none does. It returns right after removal, so the loop never goes on
	 * over the changed list.
	 */
	private static HashMap<String, String> removeElementFromStateEventList
            (HashMap<String, String> clearedEvent) {
        for(HashMap<String, String> raisedEvent : Global.telemetryStateEvents){
            if(raisedEvent.get("database").equals(clearedEvent.get("database")) &&
                    raisedEvent.get("name").equals(clearedEvent.get("name")) &&
                    raisedEvent.get("hostname").equals(clearedEvent.get("hostname")) &&
                    raisedEvent.get("instance").equals(clearedEvent.get("instance"))){
                TFACLogger.isalogger.info("Removing entry from Global list ==>" +raisedEvent.entrySet());
                Global.telemetryStateEvents.remove(raisedEvent);
                return raisedEvent;
            }
        }
            TFACLogger.isalogger.info("No RAISED event found for given CLEARED event => " +clearedEvent.entrySet());
            return null;
        }
        
    /**
     * Adds the events to metadata "events", creating the list on first use; metadata is replaced
     * every run, so the list covers one run.
     */
    private static void addEventsToMetadata(List<HashMap<String, String>> eventsPool) {
        List<HashMap<String, String>> eventsWithmetaData;
        if (metadata.containsKey("events")) {
            eventsWithmetaData = (List<HashMap<String, String>>) metadata.get("events");
            eventsWithmetaData.addAll(eventsPool);
        } else {
            eventsWithmetaData = new ArrayList<>();
            eventsWithmetaData.addAll(eventsPool);
        }
        metadata.put("events", eventsWithmetaData);
    }

  /**
   * Counts consecutive runs per "<metric>:<db>" in Global.thresholdCounters. A value of -1 or
   * equal to the threshold resets the count; other values add one, and on reaching the sample
   * count the metric is added once and the count parks at -1 until a reset. With threshold 1 and 2
   * samples, values 0, 0, 0 give counts 1, -1 (alert), -1.
   */
  private static void checkDbBackupThreshold(String dbName, String metricName, int metricValue, Set<String> alertsTriggered) {
    int times = 0;          // how many times thresholds is hit for the metric.
    int thresHold = 0;      // threshold for metric.
    int samples = 0;        // required sample count.
    
    if (null != metricName)
    {
      TFACLogger.isalogger.debug("Checking Backup Thresholds DB: " + dbName + " for :" + 
        metricName + " status: " + metricValue);
    }
    // Get threshold and samples.
    if (metricName.equals("cdb_backup_status")) {
      // Each metric name has its own sample count and threshold; an unknown name logs and returns
      // without touching any counter.
      samples = Global.getCdbBackupSamples();
      thresHold = Global.getCdbBackupStatus();
    } else if (metricName.equals("cdb_backup_missing")) {
      samples = Global.getCdbBackupMissingSamples();
      thresHold = Global.getCdbBackupMissing();
    } else if (metricName.equals("arc_backup_status")) {
      samples = Global.getArcBackupSamples();
      thresHold = Global.getArcBackupStatus();
    } else if (metricName.equals("arc_backup_missing")) {
      samples = Global.getArcBackupMissingSamples();
      thresHold = Global.getArcBackupMissing();
    } else {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }

    TFACLogger.isalogger.debug("samples: " + samples);
    TFACLogger.isalogger.debug("threshold: " + thresHold);
    
    // Now check the status for this alert and see if all requirements are met.
    if (metricValue == -1 || metricValue == thresHold) {
      // Negative metrics or anything that is equal to the passed threshold resets the counter.
      Global.thresholdCounters.put(metricName + ":" + dbName, 0);
      return;
    }

    // Values that do not meet threshold continue to adjust the count.
    if (Global.thresholdCounters.get(metricName + ":" + dbName) != null) {
      times = Global.thresholdCounters.get(metricName + ":" + dbName);
    }

    // If times is already -1, then this is repeating alert.
    if (times != -1) {
      ++times;
      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " + metricValue +
          " Times: " + times + " Samples: " + samples);

      if (times >= samples) {
        TFACLogger.isalogger.debug("Threshold and samples hit for alert: " + 
            metricName + " db: " + dbName);
        // Metric threshold hit samples number of times, add to alert.
        alertsTriggered.add(metricName);
        times = -1; // initializing to -1, so that it does not raise repeating alerts
        // on every check unless it is changed to GOOD or set to ISSUE with 
        // different status.
      }
    }
    else // Already reached the threshold, do not raise new alert.
    {
      TFACLogger.isalogger.debug("Threshold and samples already hit for alert: " + 
          metricName + " db: " + dbName);
    }

    // Update the counters.
    Global.thresholdCounters.put(metricName + ":" + dbName, times);
    return;
  }

  
  /**
   * Returns {threshold, samples} for a cpu metric, or {0, 0} for an unknown name.
   */
  private static int[] getCpuData(String metricName)
  {
    int[] data = {0, 0};
    if (metricName.equals("cpuusr")) {
      data[0] = Global.getCpuUsrThreshold();
      data[1] = Global.getCpuUsrSamples();
    } else if (metricName.equals("cpusys")) {
      data[0] = Global.getCpuSysThreshold();
      data[1] = Global.getCpuSysSamples();
    } else if (metricName.equals("cpuio")) {
      data[0] = Global.getCpuIoThreshold();
      data[1] = Global.getCpuIoSamples();
    } else if (metricName.equals("cpuidle")) {
      data[0] = Global.getCpuIdleThreshold();
      data[1] = Global.getCpuIdleSamples();
    }
    return data;
  }
  
  /**
   * Checks threshold for CPU parameters and sets status in same object.
   *
   * @param metricValue:   metric value for matrix.
   * @param metricName:    metric name
   * @param alertsTriggered: alert triggered for the threshold.
   */
  private static void checkCpuThreshold(long metricValue, String metricName, Set<String> alertsTriggered, String compare) {
    // Example with threshold 90, "gt" and 3 samples: values 95, 96, 97 reach count 3, trigger the
    // metric and reset the count to 0; 98 raises it to 1 and the metric stays triggered; 50 resets
    // the count and clears the metric. The counter for the metric must already exist in
    // Global.thresholdCounters.
    int thresHold = 0;      // threshold for metric.
    int times = 0;          // how many times thresholds is hit for the metric.
    int samples = 0;        // required sample count.
    
    // Get threshold and samples.
    int[] data = getCpuData(metricName);
    thresHold = data[0];
    samples = data[1];
    // Both values 0 mean the metric name is unknown, so nothing is counted.
    if (thresHold == 0 && samples == 0) {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }
    
    // Now check the status for this alert and see if all requirements are met.
    if (compareThreshold(metricValue, thresHold, compare)) {

      // Values that meet the threshold increase the count.
      times = Global.thresholdCounters.get(metricName);
      ++times;

      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " + thresHold +
          " MetricValue: " + metricValue + " Times: " + times + " Samples: " + samples + " Compare: " +
          compare);

      if (times >= samples) {
        times = 0; // initializing to 0, so that it does not raise repeating alerts
        metricStatus.get("cpu").setMetricStatus(metricName,true);
      }
      
      // Update the counters.
      Global.thresholdCounters.put(metricName, times);
    }
    else
    {
      // Anything that does not meet the threshold resets the counter.
      Global.thresholdCounters.put(metricName, 0);
      metricStatus.get("cpu").setMetricStatus(metricName, false);
    }
  }

  /**
   * Returns {threshold, samples} for a memory metric, or {0, 0} for an unknown name.
   */
  private static int[] getMemoryData(String metricName)
  {
    int[] data = {0, 0};
    
    if (metricName.equals("memutl")) {
      data[0] = Global.getMemoryUtlThreshold();
      data[1] = Global.getMemoryUtlSamples();
    } else if (metricName.equals("memfree")) {
      data[0] = Global.getMemFreeThreshold();
      data[1] = Global.getMemFreeSamples();
    } else if (metricName.equals("memswaptotal")) {
      data[0] = Global.getMemSwapTtlThreshold();
      data[1] = Global.getMemSwapTtlSamples();
    } else if (metricName.equals("memswapfree")) {
      data[0] = Global.getMemSwapFreeThreshold();
      data[1] = Global.getMemSwapFreeSamples();
    } else if (metricName.equals("memswaputl")) {
      data[0] = Global.getMemSwapUtlThreshold();
      data[1] = Global.getMemSwapUtlSamples();
    }

    
    return data;
  }
  
  /**
   * Checks threshold for Mem parameters and sets status in same object.
   *
   * @param metricValue:   metric value for matrix.
   * @param metricName:     metric name
   * @param alertsTriggered: alert name to be triggered for the threshold.
   */
  private static void checkMemThreshold(double metricValue, String metricName, Set<String> alertsTriggered, String compare) {
    // Works like checkCpuThreshold for the memory metrics, on double values, and records results
    // in the "memory" MetricStatus.
    int thresHold = 0;      // threshold for metric.
    int times = 0;          // how many times thresholds is hit for the metric.
    int samples = 0;        // required sample count.
    
    // Get threshold and samples.
    int[] data = getMemoryData(metricName);
    thresHold = data[0];
    samples = data[1];
    
    if (thresHold == 0 && samples == 0) {
      TFACLogger.isalogger.info("Not a valid threshold check:'" + metricName + "'");
      return;
    }
    
    // Now check the status for this alert and see if all requirements are met.
    if (compareThreshold(metricValue, thresHold, compare)) {

      // Values that meet the threshold increase the count.
      times = Global.thresholdCounters.get(metricName);
      ++times;

      TFACLogger.isalogger.debug("Threshold hit for " + metricName + " : " +
          thresHold + " MetricValue: " + metricValue + " Times: " + times +
          " Samples: " + samples + " Compare: " + compare);

      if (times >= samples) {
        metricStatus.get("memory").setMetricStatus(metricName, true);
        times = 0; // initializing to 0, so that it does not raise repeating alerts
      }
      
      // Update the counters.
      Global.thresholdCounters.put(metricName, times);
    } else {
      // Anything that does not meet the threshold resets the counter.
      Global.thresholdCounters.put(metricName, 0);
      metricStatus.get("memory").setMetricStatus(metricName, false);
    }
  }

  /**
   * An unknown compare word gives false. Double.compare places NaN above every number, so a NaN
   * value counts as above any threshold with "gt".
   */
  private static boolean compareThreshold(double metricValue, int threshold, String compare)
  {
    if (compare.equalsIgnoreCase("lt")) {
      return Double.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      return Double.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      return Double.compare(metricValue, threshold) == 0;
    }
    
    return false;
  }

  /**
   * Same comparisons as the double overload, for whole number metrics.
   */
  private static boolean compareThreshold(long metricValue, int threshold, String compare)
  {
    if (compare.equalsIgnoreCase("lt")) {
      return Long.compare(metricValue, threshold) < 0;
    } else if (compare.equalsIgnoreCase("gt")) {
      return Long.compare(metricValue, threshold) > 0;
    } else if (compare.equalsIgnoreCase("eq")) {
      return Long.compare(metricValue, threshold) == 0;
    }
    
    return false;
  }
  /**
   * Tracks for one category which metrics are triggered, and whether a trigger was already
   * reported, so each triggering spell is reported once.
   */
  private static class MetricStatus {
    /**
     * True once isTriggering has reported the current spell; cleared when no metric is triggered
     * or by resetStatus.
     */
    private Boolean status;
    /**
     * Metric name to triggered flag; setMetricStatus keeps it up to date and the flags must not be
     * null, since isTriggering unboxes them.
     */
    private HashMap<String, Boolean> metrics;
    
    public MetricStatus() {
      metrics = new HashMap<String, Boolean>();
      status = false;
    }
    
    /**
     * Clearing status lets the next isTriggering call report again even if the spell has not
     * ended.
     */
    public void resetStatus()
    {
      status = false;
    }
    
    public void setMetricStatus(String metricName, Boolean triggered) {
      metrics.put(metricName, triggered);
    }
    
    /**
     * Example: cpuusr true, first call true and second call false; cpuusr false, call false and
     * status cleared; cpuusr true again, call true.
     */
    public boolean isTriggering() {
      boolean triggered = false;
      
      for (String metric : metrics.keySet()) {
        triggered |= metrics.get(metric);
      }
      if (!triggered) {
        status = false;
        TFACLogger.isalogger.debug("Metric Status- setting status to false");
      } 
      else 
      {
        // prevent retriggering of already triggered metric.
        triggered = triggered && !status; 
        if (triggered)
        {
          TFACLogger.isalogger.debug("Metric Status- setting status to true");
          status = true;
        }
      }
      
      return triggered;
    }
    
    /**
     * Lists the names whose flag is true, in HashMap order; the cause lines are built from it.
     */
    public List<String> getTriggeredMetrics() {
      List<String> triggeringMetrics = new ArrayList<String>();
      for (String metric : metrics.keySet()) {
        if (metrics.get(metric) == true) {
          triggeringMetrics.add(metric);
        }
      }
      return triggeringMetrics;
    }
    
    /**
     * Lists the status and each metric flag on its own line for debug logs.
     */
    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("Status: ").append(status);
      
      for (String metricName: metrics.keySet()) {
        sb.append("\n").append(metricName).append(": ").append(metrics.get(metricName));
      }
      
      return sb.toString();
    }
  }

}
