/*
 * Keeps in-memory records of cluster resources in step with the cluster, by two routes that share
 * static state. eventHandler takes server pool, resource state and resource profile events and
 * upserts or deletes records through TelemetryHandler in each table named by getLoopKeys. execute
 * rebuilds the records of one data_type by joining cached profile records with runtime records
 * under that type's attribute map, then indexes them. Both routes read and write the singletons
 * map, the cluster-to-servers map and the persisted service profile data, so earlier runs and
 * events shape how later events relocate or drop records. Database changes also start the
 * tablespace, recovery area and backup handlers.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.ResourceCardinalityHandler;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * All fields and methods shown are static, so every caller in the process shares the maps below;
 * writes to the singletons map go through the two synchronized helpers.
 */
public class CrsResource extends TFAQueryLucene implements TFAHandler
{
    /**
     * ASM SID and owner used for diskgroup space lookups. Both start empty, are resolved by an
     * asm_diskgroup run of execute while Global.dbUtlAsmDiskgroupSetup is false, and become
     * "error" when the ASM profile record can't be read or parsed; later runs copy them back from
     * Global.
     */
    private static String oracleSidAsm           = "";
    private static String oracleOwnerAsm         = "";
    /**
     * Diskgroup name to space attributes, replaced as a whole on each asm_diskgroup run that has
     * an owner and SID; execute merges the entry whose key equals a record's suffix-stripped name
     * into that record.
     */
    private static HashMap<String, HashMap<String, String>> dgInfo      = new HashMap<String, HashMap<String, String>>();
    /**
     * Set true by execute once the CRS home path is a directory; nothing here sets it back to
     * false, so one successful check lasts for the life of the process.
     */
    private static boolean          validCrsHome = false;
    private static long crsResourceDelay = 1000L;
    /**
     * Set per runtime entry in execute: reset to false, then true when the record matches every
     * key of Global.mimicResDelDataHash, which keeps that record out of indexing and out of the
     * in-memory groups. It is a field because the lambdas in execute assign it, which a captured
     * local variable cannot be.
     */
    private static boolean          mimickEnabled = false;
    /**
     * Cluster name to the servers in its pool. A server pool event replaces the list; a resource
     * state event appends a location not yet listed. Lists built with Arrays.asList are
     * fixed-size, so any addition works on an ArrayList copy that then replaces the stored list.
     */
    private static HashMap<String, List<String>>  serverPoolsHash     = new HashMap<String, List<String>>();
    // singletonKey ("<data_type>|<resName>") -> server currently hosting the resource
    private static HashMap<String, String> singletons = new HashMap<String, String>();
    /**
     * Key "<type>|<name>" to a map holding only pluggable_database, kept for ora.service.type
     * resources by persistDataFromRecord and copied into service records on later state changes,
     * since the state change mapping doesn't read that attribute from the event.
     */
    private static HashMap<String, HashMap<String, String>> persistingProfileData = new HashMap<String, HashMap<String, String>>();
    /**
     * Matched case-sensitively with contains, unlike the equalsIgnoreCase checks elsewhere; both
     * eventHandler's isSingleton and execute's singleton step consult it.
     */
    private static Set<String>                    noSingleton = new HashSet<String>();

    static
    {
        // resource types that are never tracked as singletons
        noSingleton.add("ora.database.type");
        noSingleton.add("ora.asm.type");
    }

    /**
     * Records or overwrites the server hosting a singleton under "<table>|<resName>"; a relocation
     * simply replaces the host. Synchronized on the class, together with removeFromSingletons.
     */
    public static synchronized void putInSingletons (String singletonKey, String ownerServer)
    {
        singletons.put (singletonKey, ownerServer);
    }

    /**
     * Removing a key that isn't present does nothing; callers gather matching keys first and
     * remove them afterwards.
     */
    private static synchronized void removeFromSingletons (String singletonKey)
    {
        singletons.remove (singletonKey);
    }

    /**
     * Lists the tables a resource's records go to, always starting with crs_resource. A type adds
     * itself, and three types add one more table, matched case-insensitively: ora.database.type
     * gives [crs_resource, ora.database.type, db_instance], ora.asm.type adds asm_instance and
     * ora.diskgroup.type adds asm_diskgroup. Any other type, such as ora.service.type, gives
     * [crs_resource, ora.service.type].
     */
    public static List<String> getLoopKeys (String resType)
    {
        List<String> loopKeys = new ArrayList<String>();
        loopKeys.add ("crs_resource");

        // A null or empty type yields only crs_resource, so no type-named table is touched.
        if (resType == null || resType.length() == 0)
            return loopKeys;

        loopKeys.add (resType);

        if (resType.equalsIgnoreCase ("ora.database.type"))
            loopKeys.add ("db_instance");
        else if (resType.equalsIgnoreCase ("ora.asm.type"))
            loopKeys.add ("asm_instance");
        else if (resType.equalsIgnoreCase ("ora.diskgroup.type"))
            loopKeys.add ("asm_diskgroup");

        return loopKeys;
    }

    /**
     * Handles one cluster event: header carries NAME, TYPE, CLUSTER_NAME, ACTIVE_SERVERS and
     * RESOURCE_CLASS, data carries the event attributes, and resourcesOperation (ADD, DELETE or
     * MODIFY) is read only for profile changes. Exceptions inside the main try are logged at its
     * end, so changes made before a failure stay in place.
     */
    public static void eventHandler (String eventName, HashMap<String, String> header, HashMap<String, String> data, String resourcesOperation)
    {
        // Events are processed only when a srvm_helper member exists and its enabled value is not
        // "false" in any letter case; a missing enabled value counts as "false", while any other
        // text, not just "true", lets the event through.
        if (Global.dbUtlProfAllMembersHash.containsKey("srvm_helper"))
        {
            String enabled = (Global.dbUtlProfAllMembersHash.get("srvm_helper").get("enabled") == null) ? "false" :
                                Global.dbUtlProfAllMembersHash.get("srvm_helper").get("enabled");

            TFACLogger.handlerlogger.debug ("srvm_helper handler, enabled " + enabled + " Processing eventHandler()");

            if (enabled.equalsIgnoreCase ("false"))
            {
                TFACLogger.handlerlogger.debug ("srvm_helper handler, enabled " + enabled + " Bypassing eventHandler()");
                return;
            }
        }
        else
        {
            TFACLogger.handlerlogger.debug ("srvm_helper handler not defined in this env .Bypassing eventHandler()");
            return;
        }

        // Removes the literal "(ora.asmgroup)" wherever it appears, so "ora.DATA.dg(ora.asmgroup)"
        // becomes "ora.DATA.dg". NAME must be present: this runs outside the try, so a null would
        // reach the caller.
        String          resName        = header.get("NAME").replace("(ora.asmgroup)", "");
        String          resType        = header.get("TYPE");
        boolean         isDatabaseType = (resType != null && resType.equalsIgnoreCase ("ora.database.type")) ? true : false;
        // A null type counts as a singleton candidate; database and ASM types never do, which
        // keeps them out of all singleton handling below.
        boolean         isSingleton    = (resType == null || (resType != null && !noSingleton.contains (resType))) ? true : false;
        String          clusterName    = header.get("CLUSTER_NAME");
        String          activeServers  = header.get("ACTIVE_SERVERS");
        String          resourceClass  = header.get("RESOURCE_CLASS");
        // Event timestamps arrive as yyyy-MM-dd HH:mm:ss and are stored as MM/dd/yyyy HH:mm:ss.
        // The formatters are created per call, so concurrent events don't share a
        // SimpleDateFormat.
        SimpleDateFormat dblogdateformatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat tfadateformatter   = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
        Date       eventDate = null;
        String     lastStateChange = null;
        String     timestamp       = null;
        HashMap<String, String[]> curCrsHostDgData     = new HashMap<String, String[]>();
        String     oracleOwner     = data.get("ACL");
        String     instanceName    = data.get("INSTANCE_NAME");
        String     instanceIdTmp   = data.get("RESOURCE_INSTANCE_ID");
        String     stateDetails    = data.get("STATE_DETAILS");
        String     cardinalityId   = data.get("CARDINALITY_ID");
        String     cardinalityVal  = data.get("CARDINALITY");
        // lastRestart starts as the current time and is replaced by the event time only on an
        // OFFLINE to ONLINE transition.
        String     lastRestart     = "";
        if ((timestamp = tfadateformatter.format(new Date())) != null)
            lastRestart = timestamp;

        try
        {
            try
            {
                // An unparsable TIMESTAMP falls back to the current time, but a missing one throws
                // NullPointerException rather than ParseException, which skips to the outer catch
                // and drops the event after logging.
                eventDate = dblogdateformatter.parse(data.get("TIMESTAMP"));
                if ((timestamp = tfadateformatter.format(eventDate)) != null)
                    lastStateChange = timestamp;
            }
            catch (ParseException e)
            {
                if ((timestamp = tfadateformatter.format(new Date())) != null)
                    lastStateChange = timestamp;
            }

            try
            {
                // Takes the owner name from an ACL such as "owner:dbuser:rwx,pgrp:dba:r-x", giving
                // "dbuser". With no match the full ACL text is kept; a null ACL throws inside this
                // try and leaves the owner empty.
                Pattern aclP = Pattern.compile("owner\\:(\\w+)\\:.*");
                Matcher aclM = aclP.matcher(oracleOwner);
                if(aclM.find())
                {
                    oracleOwner = aclM.group(1);
                }
            }
            catch (Exception ex9)
            {
                oracleOwner = "";
            }

            try
            {
                TFACLogger.handlerlogger.debug ("ATTR CrsResource instanceId " + instanceIdTmp);
                // if attribute is empty, retrieve from instanceId
                if (cardinalityId == null || cardinalityId.length() == 0)
                {
                    // Takes the text between the first and second whitespace of the instance id,
                    // e.g. "ora.db1.db 2 1" gives "2". An id with fewer than two separators leaves
                    // cardinalityId as it was, and a null id sets it to empty.
                    Pattern aclP = Pattern.compile(".*?\\s(.*?)\\s.*");
                    Matcher aclM = aclP.matcher(instanceIdTmp);
                    if (aclM.find())
                        cardinalityId = aclM.group(1);
                }
            }
            catch (Exception ex9)
            {
                cardinalityId = "";
            }
            TFACLogger.handlerlogger.debug ("ATTR CrsResource cardinalityId " + cardinalityId);

            // Null state details become "", so state_details is stored as an empty string rather
            // than null.
            if (stateDetails == null)
                stateDetails = "";

            TFACLogger.handlerlogger.debug ("ATTR CrsResource handler event " + eventName);
            TFACLogger.handlerlogger.debug ("ATTR CrsResource handler operation " + resourcesOperation);
            TFACLogger.handlerlogger.debug ("ATTR CrsResource handler lastStateChange " + lastStateChange);
            TFACLogger.handlerlogger.debug ("ATTR CrsResource oracleOwner " + oracleOwner);
            TFACLogger.handlerlogger.debug ("ATTR CrsResource stateDetails " + stateDetails);

            TFACLogger.handlerlogger.debug ("ATTR Data:");
            for (Map.Entry<String, String> eh3 : data.entrySet())
                TFACLogger.handlerlogger.debug ("  " + eh3.getKey() + " = '" + eh3.getValue() + "'");

            // A pool event replaces the server list for the cluster. split returns at least one
            // element, so an empty ACTIVE_SERVERS stores a list with one empty name, which sends a
            // later DELETE down the partial-key path; a missing value throws and is caught below.
            if (eventName.equals ("CRS_SERVER_POOL_STATE_CHANGE"))
            {
                String[] activeServersArray = activeServers.split(" ");
                List<String> activeServersList = Arrays.asList(activeServersArray);
                if (activeServersArray.length > 0)
                {
                    serverPoolsHash.put (clusterName, activeServersList);
                    TFACLogger.handlerlogger.debug ("ATTR5 CrsResource servers added to clustername  " + clusterName);
                    for (String srv5 : activeServersArray)
                        TFACLogger.handlerlogger.debug ("ATTR5 CrsResource server : " + srv5);
                }
            }
            else if (eventName.equals ("CRS_RESOURCE_STATE_CHANGE"))
            {
                // Builds recordInfo from the event through keyTrans, which maps each record field
                // to the event attribute it copies, then derives singleton status and writes one
                // record per table from getLoopKeys.
                HashMap<String, String> recordInfo        = new HashMap<String, String>();
                String          previousState    = "";
                String          currentState     = "";
                String          recordKey        = "";
                String          resourceLocation = "";
                String          dbUniqueName     = "";
                String          dbInstanceCount  = "";
                String          dbId             = "";
                HashMap<String, String> keyTrans = new HashMap<String, String>();
                keyTrans.put ("acl",         "ACL");

                // Diskgroup records keep the cluster state under crsstate instead of state. TYPE
                // must be present for this event; a null type throws and the outer catch drops the
                // event.
                if (resType.equalsIgnoreCase ("ora.diskgroup.type"))
                    keyTrans.put ("crsstate", "CURRENT_STATE");
                else keyTrans.put ("state",  "CURRENT_STATE");

                keyTrans.put ("target",      "TARGET_STATE");
                keyTrans.put ("internal_state", "INTERNAL_STATE");
                // Several fields share one source: last_server and target_server both take
                // RESOURCE_LOCATION, and instance_name and oracle_sid both take INSTANCE_NAME.
                keyTrans.put ("last_server", "RESOURCE_LOCATION");
                keyTrans.put ("target_server", "RESOURCE_LOCATION");
                keyTrans.put ("id",          "RESOURCE_INSTANCE_ID");
                keyTrans.put ("incarnation", "RESOURCE_INCARNATION_NUMBER");
                keyTrans.put ("instance_name", "INSTANCE_NAME");
                keyTrans.put ("oracle_sid",  "INSTANCE_NAME");
                keyTrans.put ("role",        "ROLE");

                if (isDatabaseType)
                {
                    keyTrans.put ("db_unique_name",        "DB_UNIQUE_NAME");
                    keyTrans.put ("db_name",        "USR_ORA_DB_NAME");
                }

                // Only attributes present in the event are copied; absent ones are left out of
                // recordInfo, not set to empty.
                for (String rephdr3 : keyTrans.keySet())
                {
                    if (data.containsKey (keyTrans.get(rephdr3)))
                        recordInfo.put (rephdr3, data.get (keyTrans.get(rephdr3)));
                }

                previousState    = data.get ("PREVIOUS_STATE");
                currentState     = data.get ("CURRENT_STATE");
                resourceLocation = data.get ("RESOURCE_LOCATION");
                dbUniqueName     = data.get ("DB_UNIQUE_NAME");
                // dbInstanceCount holds the online instance count and dbId the total instance
                // count; the singleton test below compares both as strings.
                dbInstanceCount  = data.get ("ONLINE_INSTANCE_COUNT");
                dbId             = data.get ("TOTAL_INSTANCE_COUNT");

                boolean         isSingletonRes   = false;
                boolean         isKeySingleNode  = false;

                TFACLogger.handlerlogger.debug ("ATTR singleton keySet() " + singletons.keySet());
                // A stored singleton key counts when it contains resName anywhere as a substring,
                // e.g. key "crs_resource|svc1" matches resName "svc1".
                for (String s3 : singletons.keySet())
                {
                    if (isSingleton && s3.contains (resName))
                    {
                        isKeySingleNode = true;
                        break;
                    }
                }

                // A resource is treated as singleton when it is already listed, or when it has at
                // most one online instance out of a total of exactly one, e.g.
                // ONLINE_INSTANCE_COUNT "0" with TOTAL_INSTANCE_COUNT "1". For a candidate not yet
                // listed both counts must be present, since equals is called on them.
                if (isKeySingleNode || (isSingleton && (dbInstanceCount.equals ("0") || dbInstanceCount.equals ("1")) && dbId.equals ("1")))
                {
                    isSingletonRes  = true;
                    TFACLogger.handlerlogger.debug ("ATTR singleton found for " + resName);
                }

                // hostname is the current resource location, which also forms the first part of
                // recordKey.
                recordInfo.put ("hostname", data.get ("RESOURCE_LOCATION"));
                recordInfo.put ("res_name", resName);
                recordInfo.put ("name",     resName);
                recordInfo.put ("oracle_owner", oracleOwner);
                recordInfo.put ("state_details", stateDetails);

                if (isDatabaseType)
                    recordInfo.put ("cardinality_id", cardinalityId);

                // set splitted db_unique_name
                if (isDatabaseType && dbUniqueName != null)
                {
                    TFACLogger.handlerlogger.debug ("ATTR db_unique_name w/domain : " + recordInfo.get("db_unique_name"));
                    // Keeps the part before the first dot, so "db1.corp" becomes "db1", the
                    // domainless form used in the partial keys below.
                    dbUniqueName = dbUniqueName.split("\\.", 2)[0];
                    recordInfo.put ("db_unique_name", dbUniqueName);
                    TFACLogger.handlerlogger.debug ("ATTR db_unique_name w/o domain: " + recordInfo.get("db_unique_name"));
                }

                // services keep the pluggable database persisted from their profile
                if (resType.equalsIgnoreCase("ora.service.type"))
                {
                    // Services get pluggable_database from data persisted at profile add or by
                    // execute; with no persisted entry the field isn't set.
                    String key5 = resType + "|" + resName;
                    if(persistingProfileData.containsKey(key5))
                    {
                        String pdb5 = "pluggable_database";
                        recordInfo.put (pdb5, persistingProfileData.get(key5).get(pdb5));
                    }
                }

                // Only an OFFLINE to ONLINE transition moves last_restart to the event time; both
                // states must be present in the event.
                if (previousState.equals ("OFFLINE") && currentState.equals ("ONLINE"))
                {
                    if ((timestamp = tfadateformatter.format(eventDate)) != null)
                        lastRestart = timestamp;
                }

                recordInfo.put ("last_state_change", lastStateChange);
                recordInfo.put ("last_restart", lastRestart);
                TFACLogger.handlerlogger.debug ("ATTR dataHash entrySet() : " + recordInfo.entrySet());
        
                // The same recordInfo map is reused for every table, with data_type and type
                // overwritten on each pass.
                for (String tblName : getLoopKeys(resType))
                {
                    String recordType = "";
                    // Key format "<location>|<type>|<name>", e.g. "node1|ora.service.type|svc1";
                    // the same key is used in every table.
                    recordKey  = resourceLocation + "|" + resType + "|" + resName;

                    // Records in crs_resource and in the type-named table get data_type
                    // crs_resource, while db_instance, asm_instance and asm_diskgroup records
                    // carry their own table name. For ora.database.type the three passes give
                    // crs_resource, crs_resource, db_instance.
                    if (! tblName.equalsIgnoreCase ("db_instance") && 
                        ! tblName.equalsIgnoreCase ("asm_instance") && 
                        ! tblName.equalsIgnoreCase ("asm_diskgroup"))
                        recordType = "crs_resource";
                    else recordType = tblName;

                    recordInfo.put ("data_type", recordType);
                    recordInfo.put ("type",      resType);

                    boolean upsertRecord = true;

                    TFACLogger.handlerlogger.debug ("ATTR singleton before upsert " + resName + ", singleton=" + isSingletonRes);
                    // if singleton, drop the records of the previous server
                    if (isSingletonRes)
                    {
                        // ONLINE: resource relocated, drop records of the previous server
                        // no instance online: resource stopped, drop records
                        String singletonKey = singletons.get (tblName + "|" + resName) + "|" + resType + "|" + resName;
                        // singletonKey rebuilds the record key under the previously recorded host:
                        // "crs_resource|svc1" mapped to "node1" gives
                        // "node1|ora.service.type|svc1"; with no entry the host part is the text
                        // "null". On ONLINE the old host's records are dropped before the upsert
                        // below, so a resource that stayed on the same host simply gets its record
                        // rewritten.
                        if (currentState.equalsIgnoreCase ("ONLINE"))
                        {
                            if (TelemetryHandler.deleteByPartialKeyInMem (tblName, singletonKey))
                                TFACLogger.handlerlogger.debug ("ATTR MODIFY RESOURCE COMPLETED: DROP records from " + tblName + ". Partial key : " + singletonKey + ". Resource relocated !");

                            /* record the server now hosting the singleton */
                            putInSingletons (tblName + "|" + resName, resourceLocation);
                        }
                        else if (dbInstanceCount.equals ("0"))
                        {
                            // With no online instance the old host's records are dropped, and
                            // upsertRecord stays true, so a record under the current location is
                            // still written with the new state.
                            if (TelemetryHandler.deleteByPartialKeyInMem (tblName, singletonKey))
                                TFACLogger.handlerlogger.debug ("ATTR MODIFY RESOURCE COMPLETED: DROP records from " + tblName + ". Partial key : " + singletonKey + ". Resource stopped !");
                        }
                        else
                        {
                            // Any other state change of a singleton with instances online, e.g. a
                            // non-ONLINE state with ONLINE_INSTANCE_COUNT "1", leaves the existing
                            // record untouched.
                            upsertRecord = false;
                        }
                    }

                    TFACLogger.handlerlogger.debug ("ATTR singleton upsertRecord=" + upsertRecord);
                    if (upsertRecord)
                    {
                        // The boolean result only selects the log message; a failed upsert is not
                        // retried.
                        if (TelemetryHandler.upsertInMem (tblName, recordKey, recordInfo))
                        {
                            TFACLogger.handlerlogger.debug ("ATTR MODIFY RESOURCE Record indexed. loopKey = " + tblName + ". recordKey =  " + recordKey + ".entrySet() : " + recordInfo.entrySet());
                        }
                        else
                            TFACLogger.handlerlogger.debug ("ATTR MODIFY RESOURCE Record not indexed. loopKey = " + tblName + ". recordKey = " + recordKey + ".entrySet() : " + recordInfo.entrySet());
                    }
                }

                // Keeps serverPoolsHash aware of every location seen in state events. Server names
                // compare case-insensitively; a new one is appended to a copy because the stored
                // list may be a fixed-size Arrays.asList view.
                if (serverPoolsHash.containsKey (clusterName))
                {
                    List<String> serversInClusterList = new ArrayList<String> (serverPoolsHash.get (clusterName));

                    boolean srvFound = false;
                    for (String sci : serversInClusterList)
                    {
                        if (sci.equalsIgnoreCase (resourceLocation))
                        {
                            srvFound = true;
                            break;
                        }
                    }
                    if (srvFound == false)
                    {
                        serversInClusterList.add (resourceLocation);
                        serverPoolsHash.put (clusterName, serversInClusterList);
                        TFACLogger.handlerlogger.debug ("ATTR resourceLoc " + resourceLocation + " added to cluster " + clusterName);
                    }
                }
                else
                {
                    // A cluster seen for the first time starts with only this location; a pool
                    // event later replaces the list.
                    List<String> serversInClusterList = Arrays.asList (new String[]{resourceLocation});
                    serverPoolsHash.put (clusterName, serversInClusterList);
                    TFACLogger.handlerlogger.debug ("ATTR resourceLoc " + resourceLocation + " added to cluster " + clusterName);
                }

                // For databases the state decides between clearing dependent data and refreshing
                // it. OFFLINE deletes from four tables by the partial key
                // "<location>_INT_<dbUniqueName>", e.g. "node1_INT_db1", then returns.
                if (isDatabaseType)
                {
                    TFACLogger.handlerlogger.info ("ATTR resource changed. prevState = " + previousState + ", state = " + currentState);

                    if (currentState.equalsIgnoreCase ("OFFLINE"))
                    {
                        if (TelemetryHandler.deleteByPartialKeyInMem ("db_tablespace", resourceLocation + "_INT_" + dbUniqueName))
                            TFACLogger.handlerlogger.info ("ATTR deleteted from db_tablespace using the partial key : " + resourceLocation + "_INT_" + dbUniqueName);

                        if (TelemetryHandler.deleteByPartialKeyInMem ("db_recovery_area", resourceLocation + "_INT_" + dbUniqueName))
                            TFACLogger.handlerlogger.info ("ATTR deleteted from db_recovery_area using the partial key : " + resourceLocation + "_INT_" + dbUniqueName);

                        if (TelemetryHandler.deleteByPartialKeyInMem ("fra_used", resourceLocation + "_INT_" + dbUniqueName))
                            TFACLogger.handlerlogger.info ("ATTR deleteted from fra_used using the partial key : " + resourceLocation + "_INT_" + dbUniqueName);

                        if (TelemetryHandler.deleteByPartialKeyInMem ("db_backup", resourceLocation + "_INT_" + dbUniqueName))
                            TFACLogger.handlerlogger.info ("ATTR deleteted from db_backup using the partial key : " + resourceLocation + "_INT_" + dbUniqueName);

                        return;
                    }
                    else
                    {
                        // Any non-OFFLINE state reruns the tablespace, recovery area, backup and
                        // pdb_backup handlers, each passed 60 seconds; each handler's
                        // excludeSqltickerDbs flag is cleared just before its run.
                        TFACLogger.handlerlogger.info ("ATTR running ora.database.type handlers: db_tablespace, db_recovery_area & db_backup.");
                        // Disable sqlticker filtering in these handlers before triggering them
                        DBTablespace.excludeSqltickerDbs = false;
                        TFADbUtlRunnerThread.runHandler("db_tablespace", 60L, TimeUnit.SECONDS);
                        DBRecoveryArea.excludeSqltickerDbs = false;
                        TFADbUtlRunnerThread.runHandler("db_recovery_area", 60L, TimeUnit.SECONDS);
                        DBBackUp.excludeSqltickerDbs = false;
                        TFADbUtlRunnerThread.runHandler("db_backup", 60L, TimeUnit.SECONDS);
                        PluggableDBBackup.excludeSqltickerDbs = false;
                        TFADbUtlRunnerThread.runHandler("pdb_backup", 60L, TimeUnit.SECONDS);
                    }
                }
            }
            else if (eventName.equals ("CRS_RESOURCE_PROFILE_CHANGE"))
            {
                // ADD writes a placeholder record in the OFFLINE state built from the new profile,
                // on every pool server or only on this host depending on cardinality.
                if (resourcesOperation.equals ("ADD"))
                {
                    // add a crs_resource record with the data from the profile
                    TFACLogger.handlerlogger.info ("ATTR2 CrsResource handler, resource " + resName + " created ");

                    HashMap<String, String> recordInfo  = new HashMap<String, String>();
                    String                  recordKey   = "";
                    HashMap<String, String> keyTrans = new HashMap<String, String>();
                    keyTrans.put ("acl",         "ACL");
                    keyTrans.put ("pluggable_database", "PLUGGABLE_DATABASE");
                    keyTrans.put ("dbtimezone",  "TIMEZONE");
                    keyTrans.put ("oracle_sid",  "INSTANCE_NAME");
                    keyTrans.put ("oracle_home", "ORACLE_HOME");
                    keyTrans.put ("oracleversion", "VERSION");
                    keyTrans.put ("role",         "ROLE");

                    if (isDatabaseType)
                    {
                        keyTrans.put ("db_unique_name", "DB_UNIQUE_NAME");
                        keyTrans.put ("db_name",        "USR_ORA_DB_NAME");
                    }

                    for (String rephdr3 : keyTrans.keySet())
                    {
                        if (data.containsKey (keyTrans.get(rephdr3)))
                            recordInfo.put (rephdr3, data.get (keyTrans.get(rephdr3)));
                    }

                    // The fixed values mark a resource that has not run yet: "NEVER" for both
                    // timestamps, target and state OFFLINE, internal_state STABLE and empty
                    // servers. hostname starts as this host and is overwritten per server in the
                    // pool loop.
                    recordInfo.put ("hostname",   Global.myhostname);
                    recordInfo.put ("data_type",  "crs_resource");
                    recordInfo.put ("name",       resName);
                    recordInfo.put ("res_name",   resName);
                    recordInfo.put ("last_state_change", "NEVER");
                    recordInfo.put ("last_restart", "NEVER");
                    recordInfo.put ("last_server", "");
                    recordInfo.put ("type",       resType);
                    recordInfo.put ("target",     "OFFLINE");
                    // Diskgroups get crsstate rather than state, matching the state change
                    // mapping.
                    if (resType.equalsIgnoreCase ("ora.diskgroup.type"))
                        recordInfo.put ("crsstate", "OFFLINE");
                    else  recordInfo.put ("state",    "OFFLINE");
                    recordInfo.put ("state_details", stateDetails);
                    recordInfo.put ("internal_state", "STABLE");
                    recordInfo.put ("target_server", "");
                    recordInfo.put ("oracle_owner", oracleOwner);
                    recordInfo.put ("cardinality_id", cardinalityId);

                    if (isDatabaseType)
                    {
                        // Looks up db_name and db_unique_name under "<resName>:<this host>"; only
                        // a two-part result replaces the profile values.
                        String dbHashKey = getDbUtlDbCacheHashKey(recordInfo);
                        String[] retArray = getDbNameBaseOnDbUniqueName(dbHashKey, recordInfo);
                        if (retArray != null && retArray.length == 2)
                        {
                            recordInfo.put ("db_name", retArray[0]);
                            recordInfo.put ("db_unique_name", retArray[1]);
                            TFACLogger.handlerlogger.info ("CrsResource name/db_unique_name populated from dbUtlDbCacheHash : key(" + dbHashKey + "), db_name=" + retArray[0] + ", db_unique_name=" + retArray[1]);
                        }
                        // add user if not exists
                        if (oracleOwner != null && !oracleOwner.isEmpty())
                        {
                            // The owner is added through TFAAccessManager only when it exists as a
                            // system user and isn't registered there yet; the outcome is only
                            // logged.
                            if (Utilities.isUserExists(oracleOwner) && TFAAccessManager.getTFAUser(oracleOwner) == null)
                            {
                                boolean is_user_added = TFAAccessManager.addTFAUser(oracleOwner, "USER", true);
                                if (is_user_added)
                                {
                                    TFACLogger.logger.info("New user: " + oracleOwner + " added for DB: " + recordInfo.get("db_unique_name"));
                                }
                                else{
                                    TFACLogger.logger.error("Failed to add new user: " + oracleOwner + " for DB: " + recordInfo.get("db_unique_name"));
                                }
                            }
                        }
                    }

                    // A resource with cardinality other than "1" in a known cluster gets a record
                    // on every pool server; otherwise one record on this host. When the cluster is
                    // unknown CARDINALITY isn't read; when it is known, CARDINALITY must be
                    // present.
                    if (serverPoolsHash.containsKey (clusterName) && (! cardinalityVal.equals ("1")))
                    {
                        for (String loopServer : serverPoolsHash.get (clusterName))
                        {
                            for (String tblName : getLoopKeys(resType))
                            {
                                recordKey = loopServer + "|" + resType + "|" + resName;
                                // recordInfo is mutated in place for each server and table, so
                                // hostname and data_type match the current pass when it is
                                // upserted.
                                recordInfo.put ("hostname", loopServer);
                                if (tblName.equalsIgnoreCase ("db_instance") ||
                                    tblName.equalsIgnoreCase ("asm_instance") ||
                                    tblName.equalsIgnoreCase ("asm_diskgroup"))
                                    recordInfo.put ("data_type", tblName);
                                else recordInfo.put ("data_type", "crs_resource");

                                if (TelemetryHandler.upsertInMem (tblName, recordKey, recordInfo))
                                {
                                    TFACLogger.handlerlogger.debug ("ATTR2 ADD RESOURCE Record indexed cluster. loopKey = " + tblName + ". recordKey =  " + recordKey + ".entrySet() : " + recordInfo.entrySet());

                                    // Persisting after each successful upsert keeps the
                                    // pluggable_database of services for later state changes;
                                    // persistDataFromRecord ignores other types.
                                    persistDataFromRecord (recordInfo);
                                }
                                else
                                    TFACLogger.handlerlogger.debug ("ATTR2 ADD RESOURCE Record not indexed cluster. loopKey = " + tblName + ". recordKey = " + recordKey + ".entrySet() : " + recordInfo.entrySet());
                            }
                        }
                    }
                    else
                    {
                        for (String tblName : getLoopKeys(resType))
                        {
                            recordKey = Global.myhostname + "|" + resType + "|" + resName;

                            // add a singleton entry pointing to the local host
                            if (isSingleton && cardinalityVal.equals ("1"))
                            {
                                TFACLogger.handlerlogger.debug ("ATTR2 ADDED SINGLETON " + resName + " for data_type " + tblName);
                                // Each table in getLoopKeys gets its own singleton entry pointing
                                // here, so a later state change finds the previous host whichever
                                // table it updates.
                                putInSingletons (tblName + "|" + resName, Global.myhostname);
                            }

                            if (TelemetryHandler.upsertInMem (tblName, recordKey, recordInfo))
                            {
                                TFACLogger.handlerlogger.debug ("ATTR2 ADD RESOURCE Record indexed. loopKey = " + tblName + ". recordKey =  " + recordKey + ".entrySet() : " + recordInfo.entrySet());

                                persistDataFromRecord (recordInfo);
                            }
                            else
                                TFACLogger.handlerlogger.debug ("ATTR2 ADD RESOURCE Record not indexed. loopKey = " + tblName + ". recordKey = " + recordKey + ".entrySet() : " + recordInfo.entrySet());
                        }
                    }
                }
                else if (resourcesOperation.equals ("DELETE"))
                {

                    // DELETE removes singleton entries, database side data and the resource
                    // records. recordInfo here holds only DB_UNIQUE_NAME and INSTANCE_NAME and
                    // feeds the log lines.
                    HashMap<String, String> recordInfo        = new HashMap<String, String>();
                    HashMap<String, String> keyTrans = new HashMap<String, String>();
                    keyTrans.put ("db_unique_name",  "DB_UNIQUE_NAME");
                    keyTrans.put ("instance_name",   "INSTANCE_NAME");

                    for (String rephdr3 : keyTrans.keySet())
                    {
                        if (data.containsKey (keyTrans.get(rephdr3)))
                            recordInfo.put (rephdr3, data.get (keyTrans.get(rephdr3)));
                    }

                    /* remove the singleton references */
                    TFACLogger.handlerlogger.debug ("ATTR3 singleton keySet() " + singletons.keySet());
                    // Keys are gathered first and removed afterwards, since removing while
                    // iterating keySet would throw ConcurrentModificationException. Matching is by
                    // substring of resName, as in the state change path.
                    List<String> singleTodel = new ArrayList<String>();
                    for (String s3 : singletons.keySet())
                    {
                        if (isSingleton && s3.contains (resName))
                            singleTodel.add (s3);
                    }
                    for (String singleLkey : singleTodel)
                    {
                        removeFromSingletons (singleLkey);
                        TFACLogger.handlerlogger.debug ("ATTR3 singleton removed from singletons. removed key=" + singleLkey);
                    }

                    if (isDatabaseType)
                    {
                        // Database deletes clear the service, crs_resource, tablespace, pdb and
                        // pdb_backup records by the domainless db_unique_name as a partial key,
                        // then the sqlticker heartbeat. A missing or empty name skips all of
                        // these.
                        String dbuName = data.get ("DB_UNIQUE_NAME");
                        TFACLogger.handlerlogger.debug ("DROP RESOURCE db_unique_name w/domain : " + dbuName);
                        if (dbuName != null)
                            dbuName = dbuName.split("\\.", 2)[0];
                        TFACLogger.handlerlogger.debug ("DROP RESOURCE db_unique_name w/o domain: " + dbuName);
                        if (dbuName != null && dbuName.length() > 0)
                        {
                            if (TelemetryHandler.deleteByPartialKeyInMem ("ora.service.type", dbuName))
                                TFACLogger.handlerlogger.info ("COMPLETED: DROP DATABASE, successfully deleted partial key for ora.service.type. Res name " + resName + ", dbUniqueName " + dbuName);

                            if (TelemetryHandler.deleteByPartialKeyInMem ("crs_resource", dbuName))
                                TFACLogger.handlerlogger.info ("COMPLETED: DROP DATABASE, successfully deleted partial key for crs_resource. Res name " + resName + ", dbUniqueName " + dbuName);

                            if (TelemetryHandler.deleteByPartialKeyInMem ("db_tablespace", dbuName))
                                TFACLogger.handlerlogger.info ("COMPLETED: DROP DATABASE, successfully deleted partial key for db_tablespace. Res name " + resName + ", dbUniqueName " + dbuName);

                            if (TelemetryHandler.deleteByPartialKeyInMem ("pdb", dbuName))
                                TFACLogger.handlerlogger.info ("COMPLETED: DROP DATABASE, successfully deleted partial key for pdb. Res name " + resName + ", dbUniqueName " + dbuName);

                            if (TelemetryHandler.deleteByPartialKeyInMem ("pdb_backup", dbuName))
                                TFACLogger.handlerlogger.info ("COMPLETED: DROP DATABASE, successfully deleted partial key for pdb_backup. Res name " + resName + ", dbUniqueName " + dbuName);

                            if (SqlTickerUtilities.sqlTickerHeartbeatsContainsKey (dbuName))
                            {
                                TFACLogger.isalogger.info ("Remove sqlticker heartbeat record for deleted db: " + dbuName);
                                SqlTickerUtilities.removeSqlTickerHeartbeat (dbuName);
                            }
                        }
                    }

                    // With a known pool, each server's record is deleted by its full key from
                    // every table; an empty server name, as stored from an empty ACTIVE_SERVERS,
                    // deletes by the partial key "<type>|<name>" instead.
                    if (serverPoolsHash.containsKey (clusterName))
                    {
                        for (String loopServer : serverPoolsHash.get (clusterName))
                        {
                            String loopKey  = "";

                            for (String tblName : getLoopKeys(resType))
                            {
                                loopKey = loopServer + "|" + resType + "|" + resName;

                                if (loopServer.length() == 0)
                                {
                                    if (TelemetryHandler.deleteByPartialKeyInMem (tblName, resType + "|" + resName))
                                        TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record dropped cluster using partial key. loopKey = " + tblName + ". recordKey =  " + resType + "|" + resName + ".entrySet() : " + recordInfo.entrySet());
                                    else
                                        TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record not dropped cluster using partial key. loopKey = " + tblName + ". recordKey =  " + resType + "|" + resName + ".entrySet() : "+ recordInfo.entrySet());
                                }
                                else
                                {
                                    if (TelemetryHandler.deleteInMem (tblName, loopKey))
                                        TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record dropped cluster. loopKey = " + tblName + ". recordKey =  " + loopKey + ".entrySet() : "+ recordInfo.entrySet());
                                    else
                                        TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record not dropped cluster. loopKey = " + tblName + ". recordKey = " + loopKey + ".entrySet() : " + recordInfo.entrySet());
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without pool data the host is unknown, so records are dropped by the
                        // partial key "<type>|<name>".
                        String loopKey = "";
                        for (String tblName : getLoopKeys(resType))
                        {
                            loopKey = resType + "|" + resName;

                            // drop from any node, record indexed from any node
                            if (TelemetryHandler.deleteByPartialKeyInMem (tblName, loopKey))
                                TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record dropped. loopKey = " + tblName + ". recordKey =  " + loopKey + ".entrySet() : "+ recordInfo.entrySet());
                            else
                                TFACLogger.handlerlogger.debug ("ATTR3 DROP RESOURCE Record not dropped. loopKey = " + tblName + ". recordKey = " + loopKey + ".entrySet() : " + recordInfo.entrySet());
                        }
                    }

                    TFACLogger.handlerlogger.info ("ATTR3 CrsResource handler, resource " + resName + " dropped ");
                }
                else if (resourcesOperation.equals ("MODIFY"))
                {
                    // MODIFY acts only on a non-empty CARDINALITY; a non-numeric value throws
                    // NumberFormatException, which the outer catch logs.
                    if (cardinalityVal != null && ! cardinalityVal.isEmpty ())
                    {
                        int cardinality = Integer.parseInt (cardinalityVal);

                        // Only services are rescaled; other types ignore the change.
                        if (resType.equals ("ora.service.type"))
                        {
                            String entryKey = resType + "|" + resName;

                            // returnMap comes from a partial-key lookup on "<type>|<name>" and is
                            // read as record key to record map; its size counts the current
                            // instances.
                            HashMap returnMap = TelemetryHandler.getByPartialKeyInMem (resType, entryKey);
                            // Scale down when fewer instances are wanted than records exist, e.g.
                            // cardinality 1 with records on two hosts. The host-to-key map goes to
                            // ResourceCardinalityHandler, and a "Cardinality Reduction" virtual
                            // blackout is added for the resource.
                            if (returnMap != null && (cardinality < returnMap.size ()))
                            {
                                TFACLogger.handlerlogger.info ("Scale down for resource: " + resName + " cardinality: " + cardinalityVal + " no instances: " + returnMap.size ());

                                // Built as hostname to record key; two records with one hostname
                                // keep only the last key seen.
                                HashMap<String, String> hostLoaction = new HashMap<String, String>();

                                for (Object o : returnMap.keySet())
                                {
                                    String rMapKey = (String) o;

                                    String hostName = ((HashMap<String, String>) (returnMap.get (rMapKey))).get ("hostname");

                                    hostLoaction.put (hostName, rMapKey);
                                }

                                ResourceCardinalityHandler.getInstance ().addResourceToCheck (resType, resName, hostLoaction);

                                Blackout.addVirtualBlackout (Blackout.getTargetType (resType), 
                                                                                    resName, 
                                                                                    "AVAILABILITY", 
                                                                                    "Cardinality Reduction", 
                                                                                    12, 
                                                                                    20, 
                                                                                    false);
                            }
                            else if (returnMap != null 
                                        && (cardinality > 1 && returnMap.size () == 1))
                            {
                                // Scale up from a single record to cardinality above 1 removes the
                                // singleton entries, so later state changes stop dropping other
                                // hosts' records for this resource.
                                TFACLogger.handlerlogger.info ("Scale up for resource: " + resName + " cardinality: " + cardinalityVal + " no instances: " + returnMap.size ());

                                List<String> singleTodel = new ArrayList<String>();
                                for (String s3 : singletons.keySet())
                                {
                                    if (isSingleton && s3.contains (resName))
                                        singleTodel.add (s3);
                                }
                                for (String singleLkey : singleTodel)
                                {
                                    removeFromSingletons (singleLkey);
                                    TFACLogger.handlerlogger.debug ("Scaled Up remove from singletons. remove key=" + singleLkey);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure in the handler is logged with its stack trace and not rethrown to the
            // caller.
            StringWriter errors = new StringWriter();
            ex.printStackTrace (new PrintWriter (errors));
            String stacktxtex = errors.toString();
            TFACLogger.handlerlogger.error ("CrsResource eventHandler stacktrace " + stacktxtex);
        }
    }

    /**
     * Stores the pluggable_database of an ora.service.type record under "<type>|<name>", replacing
     * any earlier entry; a missing type or name counts as empty, and other types store nothing.
     */
    public static void persistDataFromRecord (HashMap<String, String> reccInfo)
    {
        String resType5 = reccInfo.get("type");
        String resName5 = reccInfo.get("name");

        if (resType5 == null)   resType5 = "";
        if (resName5 == null)   resName5 = "";

        if (resType5.equals ("ora.service.type"))
        {
            HashMap<String, String> recordInfo    = new HashMap<String, String>();
            recordInfo.put ("pluggable_database", reccInfo.get("pluggable_database"));

            String key5 = resType5 + "|" + resName5;

            persistingProfileData.put (key5, recordInfo);
        }
    }

    /**
     * Cache key "<res_name>:<hostname>", e.g. "ora.db1.db:node1"; a missing field becomes the text
     * "null".
     */
    private static String getDbUtlDbCacheHashKey(HashMap<String, String> reccInfo)
    {
        return reccInfo.get("res_name") + ":" + reccInfo.get("hostname");
    }

    /**
     * Returns {db_name, db_unique_name} from Global.dbUtlDbCacheHash by splitting the stored
     * "name|uniqueName" on the pipe. The first branch runs when the key is cached, db_name is
     * absent or db_name is non-empty, and there an uncached key returns null. Only an uncached key
     * with an empty db_name derives a pair.
     */
    private static String[] getDbNameBaseOnDbUniqueName(String dbHashKey, HashMap<String, String> reccInfo)
    {
        String[] ret = null;
        if (Global.dbUtlDbCacheHash.containsKey(dbHashKey) || (reccInfo.get("db_name") == null || reccInfo.get("db_name").length() > 0) )
        {
            TFACLogger.handlerlogger.debug ("CrsResource looking for key " + dbHashKey);
            if (Global.dbUtlDbCacheHash.containsKey(dbHashKey))
            {
                TFACLogger.handlerlogger.debug ("CrsResource key " + dbHashKey + " found, data=" + Global.dbUtlDbCacheHash.containsKey(dbHashKey));
                ret = Global.dbUtlDbCacheHash.get(dbHashKey).split("\\|");
            }
            else
            {
                TFACLogger.handlerlogger.debug ("CrsResource key " + dbHashKey + " not found");
            }
        }
        else
        {
            String dbName = "";
            String dbUniqueName = reccInfo.get("db_unique_name");
            // db_name is the text before the first underscore of db_unique_name, e.g. "db1_site2"
            // gives "db1"; with no underscore the whole name is used. The pair is cached so the
            // next call takes the lookup branch.
            if (dbUniqueName.indexOf("_") != -1)
            {
                dbName = dbUniqueName.substring(0, dbUniqueName.indexOf("_"));
            }
            else
            {
                dbName = dbUniqueName;
            }
            TFACLogger.handlerlogger.info ("CrsResource dbName = " + dbName + ", dbUniqueName=" + dbUniqueName + " dbHashKey = " + dbHashKey);
            ret = new String[] { dbName, dbUniqueName };
            Global.dbUtlDbCacheHash.put(dbHashKey, dbName + "|" + dbUniqueName);
        }
        return ret;
    }

    /**
     * Rebuilds records for one data_type from cached profile and runtime lists, indexes them and
     * marks the handler done in Global. Steps run in order: check the cluster stack, resolve ASM
     * owner and SID for diskgroups, assemble a record per profile and runtime pair, purge and
     * index, then start dependent handlers.
     */
    public static void execute (String data_type)
    {
        // When CRS isn't running the type is marked done and idle and nothing is indexed; only the
        // normal end below also calls Global.setHandlerCompleted.
        if (!Utilities.isCRSRunning()) {
            Global.dbUtlCrsResourceHash.put (data_type, "true");
            Global.dbUtlHandlerHash.put (data_type, "");
            TFACLogger.handlerlogger.info ("CrsResource for data_type " + data_type + " completed (CRS is not running).");
            return;
        }
            // Marks the type as running; the end of the method clears it to "".
            Global.dbUtlHandlerHash.put (data_type, "running");
            TFACLogger.handlerlogger.debug ("Entering: " + data_type + " handler.");
            String             dataTypeQry = Global.dbUtlDataTypeQryHash.get (data_type);
            // One timestamp is used for every record of this run.
            String      timeStamp = dateFormat.get().format (new Date());
            List<HashMap<String, String>> dbUtlRecords = null;
            ProfileFSCache              propList = ProfileFSCache.getInstance();
            RuntimeFSCache      runtimeFSCache = RuntimeFSCache.getInstance();
            HashMap<String, HashMap<String, String>>  discoveredResList = new HashMap<String, HashMap<String, String>>();
            String               crsHomeTmp       = Properties.getCRSHome();
            HashMap<String, HashMap<String, HashMap<String, String>>> localDbUtlRecords = new HashMap<String, HashMap<String, HashMap<String, String>>>();

            // Only an existing directory sets the flag that the ASM lookup below needs.
            if ((new File (crsHomeTmp)).isDirectory())
                validCrsHome = true;
      
            TFACLogger.handlerlogger.debug ("Processing CrsResource handler for data_type " + data_type + " (" + dataTypeQry + ")");

            // attribsHash maps profile and runtime attribute names to record field names for this
            // type; without it no records are assembled, but the indexing and completion steps at
            // the end still run.
            HashMap<String,String> attribsHash = Global.dbUtlAttribsMapHash.get (data_type);
            TFACLogger.handlerlogger.debug ("Processing CrsResource data_type " + data_type + ", attribsHash : " + (attribsHash == null ? null : attribsHash.entrySet()));

            // Copies the outer maps so this run works on a fixed set of keys; the lists inside are
            // the same objects as in Global.
            HashMap<String, List<HashMap<String, String>>> localDbUtlCrsProfileList = new HashMap<String, List<HashMap<String, String>>> (Global.dbUtlCrsProfileList);
            HashMap<String, List<HashMap<String, String>>> localDbUtlCrsRuntimeList = new HashMap<String, List<HashMap<String, String>>> (Global.dbUtlCrsRuntimeList);

            // ASM owner and SID are resolved from the first ora.asm.type profile record only while
            // Global.dbUtlAsmDiskgroupSetup is false; afterwards the stored values are reused.
            if (data_type.equalsIgnoreCase ("asm_diskgroup"))
            {
                // The SID for this host is stored under a per-server attribute, e.g.
                // "GEN_USR_ORA_INST_NAME@SERVERNAME(node1)".
                final String     SID_JSON_NAME  = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + Global.myhostname + ")";

                if (Global.dbUtlAsmDiskgroupSetup == false)
                {
                    if (validCrsHome)
                    {
                        List<HashMap<String, String>>   asmRecords = null;

                        try
                        {
                            // A missing ora.asm.type list throws and sets both values to "error";
                            // an empty list leaves them unchanged.
                            asmRecords = localDbUtlCrsProfileList.get ("ora.asm.type");

                            if (asmRecords.size() > 0)
                            {
                                TFACLogger.handlerlogger.debug ("Processing CrsResource, asmRecords = " + asmRecords.get(0).entrySet());
                                // An absent or empty SID becomes "error", which also turns off
                                // diskgroup enrichment later.
                                oracleSidAsm = asmRecords.get(0).get (SID_JSON_NAME);
                                if (oracleSidAsm == null || (oracleSidAsm != null && oracleSidAsm.length() == 0))
                                    oracleSidAsm = "error";

                                oracleOwnerAsm = (String) asmRecords.get(0).get ("ACL");

                                try
                                {
                                    Pattern aclP = Pattern.compile("owner\\:(\\w+)\\:.*");
                                    Matcher aclM = aclP.matcher(oracleOwnerAsm);
                                    if(aclM.find())
                                    {
                                        oracleOwnerAsm = aclM.group(1);
                                    }
                                }
                                catch (Exception ex9)
                                {
                                    oracleOwnerAsm = "error";
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            oracleSidAsm   = "error";
                            oracleOwnerAsm = "error";
                        }

                        TFACLogger.handlerlogger.debug ("Processing CrsResource handler. oracleOwner : " + oracleOwnerAsm + ", oracleSid : " + oracleSidAsm);
                    }
                    // The setup flag is set even when the CRS home was not a directory, in which
                    // case the empty initial values are stored and reused.
                    Global.dbUtlOracleOwnerAsm = oracleOwnerAsm;
                    Global.dbUtlOracleSidAsm   = oracleSidAsm;
                    Global.dbUtlAsmDiskgroupSetup       = true;
                }
                else
                {
                    oracleOwnerAsm = Global.dbUtlOracleOwnerAsm;
                    oracleSidAsm   = Global.dbUtlOracleSidAsm;
                }


                // Only empty values skip the space lookup, which then keeps dgInfo from the
                // previous run.
                if (oracleOwnerAsm.length() > 0 && oracleSidAsm.length() > 0)
                {
                    dgInfo = ASMDgSpaceHandler.getDgSpaceInfo (crsHomeTmp, oracleSidAsm, oracleOwnerAsm);
                }
            }


            TFACLogger.handlerlogger.debug ("CrsResource, assembling profile/runtime record for data_type " + data_type + ".");
            if (attribsHash != null)
            {
                List<HashMap<String,String>> dbUtlCrsProfileList = null;
                HashMap<String, String> dataHashSpare    = new HashMap<String, String>();
                try
                {
                    // An empty query selects the profile list stored under "all"; otherwise the
                    // list stored under the query text.
                    if (dataTypeQry.equals (""))
                        dbUtlCrsProfileList = localDbUtlCrsProfileList.get ("all");
                    else
                        dbUtlCrsProfileList = localDbUtlCrsProfileList.get (dataTypeQry);

                    if (dbUtlCrsProfileList != null)
                    {
                        TFACLogger.handlerlogger.debug ("CrsResource localDbUtlCrsProfileList.get()  profile records for data_type " + data_type + ". After query, records size : " + dbUtlCrsProfileList.size());
                    }

                    // dataHash holds the translated profile fields and dataHashSpare the merged
                    // record; both are created once, cleared per use and captured by the lambdas
                    // below.
                    HashMap<String, String> dataHash = new HashMap<String, String>();
                    dataHashSpare.clear();
                    if (dbUtlCrsProfileList != null)
                    {
                    // For each profile record, only attributes named in attribsHash are copied,
                    // renamed to their record field names.
                    dbUtlCrsProfileList.forEach (curCrsProfileRec -> {
                        dataHash.clear();
                        for (Map.Entry<String, String> eh1 : curCrsProfileRec.entrySet())
                        {
                            if (attribsHash.containsKey (eh1.getKey()))
                               dataHash.put (attribsHash.get (eh1.getKey()), eh1.getValue());
                        }

                        TFACLogger.handlerlogger.debug ("Processing CrsResource, record for data_type " + data_type + " : " + curCrsProfileRec.entrySet());
                        TFACLogger.handlerlogger.debug ("Processing CrsResource, record profile for data_type " + data_type + " : " + dataHash.entrySet());

                        List<HashMap<String,String>> dbUtlCrsRuntimeList = new ArrayList<HashMap<String, String>>();
                        try
                        {
                            String curResType = curCrsProfileRec.get ("TYPE");
                            String curResName = curCrsProfileRec.get ("NAME");
                            TFACLogger.handlerlogger.debug ("CrsResource runtime alive entryset " + curCrsProfileRec.entrySet());
                            // Runtime records are looked up by "<TYPE>|<NAME>"; return inside this
                            // lambda moves on to the next profile record, like continue.
                            dbUtlCrsRuntimeList = localDbUtlCrsRuntimeList.get (curCrsProfileRec.get ("TYPE") + "|" + curCrsProfileRec.get ("NAME"));
                            if (dbUtlCrsRuntimeList == null || dbUtlCrsRuntimeList.size() == 0)
                            {
                                // no runtime records for this resource
                                return;
                            }

                            if (dbUtlCrsRuntimeList != null)
                            {
                                TFACLogger.handlerlogger.debug ("CrsResource localDbUtlCrsRuntimeList.get() runtime records. After query, runtimeRecords size : " + dbUtlCrsRuntimeList.size() + ". TYPE|NAME: " + curCrsProfileRec.get ("TYPE") + "|" + curCrsProfileRec.get ("NAME"));
                            }

                            // For each runtime record: reset the mimic flag, start from the
                            // profile fields, then overlay runtime fields.
                            dbUtlCrsRuntimeList.forEach (runtimeEntry -> {
                               mimickEnabled = false;
                               dataHashSpare.clear();
                               dataHash.forEach ((k7, v7) -> dataHashSpare.put (k7, v7));

                               String lastServer = runtimeEntry.get ("LAST_SERVER");
                               if (lastServer == null)
                                   lastServer = "";
                               // oracle_sid comes from the profile's per-server attribute for the
                               // runtime LAST_SERVER, e.g. LAST_SERVER node2 reads
                               // "GEN_USR_ORA_INST_NAME@SERVERNAME(node2)".
                               String asmLastServerKey = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer + ")";
                               if (curCrsProfileRec.containsKey (asmLastServerKey))
                                   dataHashSpare.put (("oracle_sid"), curCrsProfileRec.get (asmLastServerKey));

                               TFACLogger.handlerlogger.debug ("CrsResource runtimeEntry " + runtimeEntry.entrySet());
                               // Overlay rules per runtime key: the last server's SID key goes to
                               // the field mapped for "GEN_USR_ORA_INST_NAME@SERVERNAME"; other
                               // per-server SID keys are skipped; mapped keys take the runtime
                               // value, falling back to the profile value and then to "".
                               runtimeEntry.forEach ((k5, v5) -> {
                                   String lastServer6 = runtimeEntry.get ("LAST_SERVER");
                                   if (lastServer6 == null)
                                       lastServer6 = "";
                                   String asmLastServerKey6 = "GEN_USR_ORA_INST_NAME@SERVERNAME(" + lastServer6 + ")";
                                   if (k5.equalsIgnoreCase (asmLastServerKey6))
                                   {
                                       // instance name of the last server, taken from the profile record
                                       dataHashSpare.put (attribsHash.get ("GEN_USR_ORA_INST_NAME@SERVERNAME"), curCrsProfileRec.get (asmLastServerKey6));
                                   }
                                   else if ((!k5.contains ("GEN_USR_ORA_INST_NAME@SERVERNAME")) && attribsHash.containsKey (k5))
                                   {
                                       if (v5 != null)
                                           dataHashSpare.put (attribsHash.get (k5), v5);
                                       else if (dataHash.get (attribsHash.get (k5)) != null)
                                           dataHashSpare.put (attribsHash.get (k5), dataHash.get (attribsHash.get (k5)));
                                       else dataHashSpare.put (attribsHash.get (k5), "");
                                   }
                               });

                               // hostname is whatever field attribsHash maps to last_server; with
                               // none, hostname is null and diskgroup and the four resource types
                               // drop the record in the checks below.
                               dataHashSpare.put ("hostname", dataHashSpare.get ("last_server"));
                               dataHashSpare.put ("data_type", data_type);
                               dataHashSpare.put ("timestamp", timeStamp);
                               // Diskgroup records are enriched only when neither ASM value is
                               // "error".
                               if ((data_type.equalsIgnoreCase ("asm_diskgroup")) && !oracleOwnerAsm.equalsIgnoreCase ("error") && !oracleSidAsm.equalsIgnoreCase ("error"))
                               {
                                   // strip the suffix from the diskgroup resource name
                                   try
                                   {
                                       // Strips a parenthesised suffix so the name matches the
                                       // dgInfo key, e.g. "ora.DATA.dg(ora.asmgroup)" gives
                                       // "ora.DATA.dg"; a null or unmatched name is left as it is.
                                       Pattern aclP = Pattern.compile ("(ora\\.\\w+\\.dg)(\\(.*\\))?");
                                       Matcher aclM = aclP.matcher (dataHashSpare.get ("name"));
                                       if (aclM.find())
                                       {
                                           dataHashSpare.put ("name", aclM.group(1));
                                       }
                                   }
                                   catch (Exception ex9)
                                   {}

                                   // Copies every space attribute of the diskgroup into the
                                   // record, overwriting fields of the same name; null keys are
                                   // skipped.
                                   HashMap<String, String> hMap = dgInfo.get (dataHashSpare.get ("name"));
                                   if (hMap != null)
                                   {
                                       hMap.forEach((k6, v6) -> {
                                           if (k6 == null)
                                               return;

                                           dataHashSpare.put (k6, v6);
                                       });
                                   }
                               }

                               TFACLogger.handlerlogger.debug ("Processing CrsResource, record runtime for data_type " + data_type + " : " + dataHashSpare.entrySet());

                               // timestamp is the only unique field passed to both indexing paths.
                               List<String> indexFields = new ArrayList<String>();
                               indexFields.add ("timestamp");

                               // Types other than the four instance and resource types,
                               // asm_diskgroup among them, go through
                               // TFADbUtlHelper.indexUniqueFields; the four types take the server
                               // resource path below.
                               if (! data_type.equalsIgnoreCase ("asm_instance") && 
                                    ! data_type.equalsIgnoreCase ("db_instance") &&
                                    ! data_type.equalsIgnoreCase ("mgmtdb_instance") &&
                                    ! data_type.equalsIgnoreCase ("crs_resource"))
                               {
                                  // A diskgroup record is skipped when it has no hostname, or when
                                  // it has no target_server, no last_server and a
                                  // last_state_change that is missing or "never", as for a
                                  // diskgroup that has never run. return skips only this runtime
                                  // record.
                                  if (data_type.equalsIgnoreCase ("asm_diskgroup") && (dataHashSpare.get ("hostname") == null || 
                                        dataHashSpare.get ("hostname").length() == 0 || (
                                            (dataHashSpare.get ("target_server") == null || dataHashSpare.get ("target_server").length() == 0) &&
                                            (dataHashSpare.get ("last_server") == null || dataHashSpare.get ("last_server").length() == 0) && 
                                            (dataHashSpare.get ("last_state_change") == null || dataHashSpare.get ("last_state_change").equalsIgnoreCase ("never")))))
                                      return;

                                  TFADbUtlHelper.indexUniqueFields (dataHashSpare, indexFields, false, null, null);
                                  TFACLogger.handlerlogger.debug ("CrsResource alive, indexUniqueFields(" + dataHashSpare.entrySet() + ") succeeded.");
                               }
                               else
                               {
                                    // Same skip rule for the four instance and resource types, so
                                    // never-started resources produce no record.
                                    if (dataHashSpare.get ("hostname") == null || 
                                        dataHashSpare.get ("hostname").length() == 0 || (
                                            (dataHashSpare.get ("target_server") == null  || dataHashSpare.get ("target_server").length() == 0) &&
                                            (dataHashSpare.get ("last_server") == null    || dataHashSpare.get ("last_server").length() == 0) && 
                                            (dataHashSpare.get ("last_state_change") == null || dataHashSpare.get ("last_state_change").equalsIgnoreCase ("never"))))
                                       return;

                                    // db_instance records get db_name and db_unique_name from the
                                    // cache keyed "<res_name>:<hostname>" when a two-part pair is
                                    // found.
                                    if (data_type.equalsIgnoreCase ("db_instance"))
                                    {
                                        String dbHashKey = getDbUtlDbCacheHashKey(dataHashSpare);
                                        String[] retArray = getDbNameBaseOnDbUniqueName(dbHashKey, dataHashSpare);
                                        if (retArray != null && retArray.length == 2)
                                        {
                                            dataHashSpare.put ("db_name", retArray[0]);
                                            dataHashSpare.put ("db_unique_name", retArray[1]);
                                            TFACLogger.handlerlogger.info ("CrsResource name/db_unique_name populated from dbUtlDbCacheHash : key(" + dbHashKey + "), db_name=" + retArray[0] + ", db_unique_name=" + retArray[1]);
                                        }
                                    }

                                    // check whether this record matches the resource whose deletion is mimicked
                                    if (Global.mimicResDelDataType != null && 
                                        Global.mimicResDelDataType.equals (data_type) &&
                                        Global.mimicResDelDataHash != null &&
                                        Global.mimicResDelDataHash.size () > 0 )
                                    {
                                        // Every key of the mimic hash must exist in the record
                                        // with an equal value; one miss turns mimicking off for
                                        // this record. If the type doesn't match, the flag stays
                                        // false from the reset above.
                                        boolean mimickEnabled5 = true;
                                        for (String delKey : Global.mimicResDelDataHash.keySet())
                                        {
                                            if (!dataHashSpare.containsKey (delKey) || !dataHashSpare.get (delKey).equals (Global.mimicResDelDataHash.get (delKey)))
                                            {
                                                mimickEnabled5 = false;
                                                break;
                                            }
                                        }
                                        mimickEnabled = mimickEnabled5;
                                    }

                                    String crsUniqueKey = "";
                                    String discResKey   = "";
                                    String typeName     = "server_resource";
                                    String nodeName     = data_type; 
                                    String hostName = dataHashSpare.get ("hostname");
                                    // The identifying field depends on the type: db_unique_name
                                    // for db_instance and mgmtdb_instance, oracle_sid for
                                    // asm_instance, name for crs_resource.
                                    if (nodeName.equals ("db_instance") || nodeName.equals ("mgmtdb_instance"))
                                    {
                                      crsUniqueKey = "db_unique_name";
                                    }
                                    else if (nodeName.equals ("asm_instance"))
                                      crsUniqueKey = "oracle_sid";
                                    else if (nodeName.equals ("crs_resource"))
                                      crsUniqueKey = "name";
                                    discResKey = dataHashSpare.get (crsUniqueKey);
                                    if (hostName == null)   hostName = "";

                                    HashMap<String, String> discResKeyHash = new HashMap<String, String>();
                                    // discResKeyHash gathers one marker per discovered resource of
                                    // this type; a new map reaches discoveredResList only through
                                    // the put inside the isaMode branch.
                                    if (! discoveredResList.containsKey (nodeName))
                                        discResKeyHash = new HashMap<String, String>();
                                    else discResKeyHash = discoveredResList.get (nodeName);
                                    // Marker format "<field>_SEP_<value>_SEP_hostname_SEP_<host>",
                                    // e.g. "name_SEP_svc1_SEP_hostname_SEP_node1".
                                    discResKeyHash.put ((crsUniqueKey + "_SEP_" + discResKey + "_SEP_hostname_SEP_" + hostName), "T");


                                    // In isaMode, a non-mimicked record is added to
                                    // discoveredResList and written as a server resource.
                                    // Global.kvStr must hold isaMode, compared case-insensitively
                                    // with "enabled".
                                    if (! mimickEnabled && Global.kvStr.get("isaMode").equalsIgnoreCase("enabled"))
                                    {
                                        discoveredResList.put (nodeName, discResKeyHash);

                                        if (TFADbUtlIndexer.updateServerResource (dataHashSpare, crsUniqueKey, discResKey))
                                            TFACLogger.handlerlogger.debug ("TFADbUtlIndexer, updateServerResource() succeeded.");
                                        else TFACLogger.handlerlogger.error ("TFADbUtlIndexer, updateServerResource() failed. EntrySet : " + dataHashSpare.entrySet() + ", keyname: " + crsUniqueKey + ", keyvalue: " + discResKey);
                                    }

                                    // Also in isaMode, non-mimicked records are indexed together
                                    // with discoveredResList; mimicked ones are only logged.
                                    if (Global.kvStr.get("isaMode").equalsIgnoreCase("enabled"))
                                    {
                                      if (! mimickEnabled)
                                          TFADbUtlIndexer.indexFields (dataHashSpare, true, indexFields, true, true, discoveredResList);
                                      else TFACLogger.handlerlogger.debug ("CrsResource mimicking resource deletion. Entryset : " + dataHashSpare.entrySet());
                                    }
                               }


                               // Non-mimicked records of crs_resource (with a known type),
                               // asm_instance, asm_diskgroup and db_instance are grouped into
                               // localDbUtlRecords for in-memory indexing at the end.
                               if (! mimickEnabled)
                               {

                                  if ((data_type.equalsIgnoreCase ("crs_resource") && curResType != null) || 
                                      (data_type.equalsIgnoreCase ("asm_instance")) ||
                                      (data_type.equalsIgnoreCase ("asm_diskgroup")) ||
                                      (data_type.equalsIgnoreCase ("db_instance")))
                                  {
                                      String idxKey = "";
                                      String localDataType = data_type;
                                      if (data_type.equalsIgnoreCase ("crs_resource"))
                                          localDataType = "crs_resource";

                                      HashMap<String, HashMap<String, String>> localDbUtlRecordsInner = null;
                                      if (localDbUtlRecords.containsKey (localDataType))
                                          localDbUtlRecordsInner = localDbUtlRecords.get (localDataType);
                                      else localDbUtlRecordsInner = new HashMap<String, HashMap<String, String>> ();

                                      // Stores a copy keyed "<hostname>|<type>|<name>", because
                                      // dataHashSpare is cleared and refilled for the next runtime
                                      // record.
                                      localDbUtlRecordsInner.put (dataHashSpare.get ("hostname") + "|" + 
                                                          curResType + "|" +
                                                          curResName, new HashMap<String, String> (dataHashSpare));

                                      localDbUtlRecords.put (localDataType, localDbUtlRecordsInner);
                                      TFACLogger.handlerlogger.debug ("CrsResource added for type " + localDataType + ". Entryset : " + dataHashSpare.entrySet ());

                                      // A resource with instance_count "1" whose type is not in
                                      // noSingleton gets a singleton entry for each of its tables,
                                      // pointing at this record's host.
                                      String cardinalityIdl = dataHashSpare.get ("instance_count");
                                      if ((!noSingleton.contains (curResType) && cardinalityIdl != null && cardinalityIdl.equals ("1")))
                                      {
                                          for (String tblName : getLoopKeys(curResType))
                                          {
                                              if (tblName.equalsIgnoreCase ("crs_resource"))
                                                  putInSingletons (tblName + "|" + curResName, dataHashSpare.get ("hostname"));
                                              else putInSingletons (tblName + "|" + curResName, dataHashSpare.get ("hostname"));

                                              TFACLogger.handlerlogger.debug ("CrsResource ADDED SINGLETON " + curResName + " for data_type " + tblName);
                                          }
                                      }

                                      // Services persist pluggable_database for later state change
                                      // events.
                                      if (curResType.equals ("ora.service.type"))
                                          persistDataFromRecord(dataHashSpare);

                                      // The record is grouped again under its resource type, so a
                                      // service record appears under both crs_resource and
                                      // ora.service.type, and a db_instance record under
                                      // db_instance and ora.database.type.
                                      if (localDbUtlRecords.containsKey (curResType))
                                          localDbUtlRecordsInner = localDbUtlRecords.get (curResType);
                                      else localDbUtlRecordsInner = new HashMap<String, HashMap<String, String>> ();

                                      localDbUtlRecordsInner.put (dataHashSpare.get ("hostname") + "|" + 
                                                          curResType + "|" +
                                                          curResName, new HashMap<String, String> (dataHashSpare));

                                      localDbUtlRecords.put (curResType, localDbUtlRecordsInner);

                                      TFACLogger.handlerlogger.debug ("CrsResource added for type " + curResType + ". Entryset : " + dataHashSpare.entrySet ());
                                  }
                                  TFACLogger.handlerlogger.debug ("CrsResource alive, LuceneCache.indexUniqueFields(" + dataHashSpare.entrySet() + ") succeeded.");
                               }
                               else
                               {
                                  TFACLogger.handlerlogger.debug ("CrsResource mimicking resource deletion for LuceneCache. Entryset : " + dataHashSpare.entrySet());
                               }
                            }); // for each runtime status
                        }
                        catch (Exception localEx)
                        {
                            // A failure on one profile record is logged here and the forEach moves
                            // on to the next profile record.
                            TFACLogger.handlerlogger.error ("Exception in CrsResource 1 for data_type " + data_type + "." + localEx.getMessage());
                            TFACLogger.handlerlogger.error ("Exception in CrsResource 1 runtimeMap : " + dataHashSpare.entrySet());

                            StringWriter errors = new StringWriter();
                            localEx.printStackTrace (new PrintWriter (errors));
                            String stacktxtex = errors.toString();
                            TFACLogger.handlerlogger.error ("CrsResource 1 stacktrace " + stacktxtex);
                        }
                    }); // end for each profile
                    }

                    // When nothing was discovered, the four resource types still get an empty
                    // entry, so purgeDeletedResources is called with this data_type present.
                    if (discoveredResList != null && discoveredResList.size() == 0)
                    {
                        if ((data_type.equalsIgnoreCase ("asm_instance") || 
                           data_type.equalsIgnoreCase ("db_instance") ||
                           data_type.equalsIgnoreCase ("mgmtdb_instance") ||
                           data_type.equalsIgnoreCase ("crs_resource")))
                                discoveredResList.put (data_type, new HashMap<String, String> ());
                    }

                    // Purging runs only in isaMode; its result is only logged.
                    if (Global.kvStr.get("isaMode").equalsIgnoreCase("enabled"))
                    {
                      if (TFADbUtlIndexer.purgeDeletedResources (discoveredResList))
                          TFACLogger.handlerlogger.debug ("CrsResource, purgeDeletedResources() succeeded for data_type " + data_type + ".");
                      else TFACLogger.handlerlogger.error ("CrsResource, purgeDeletedResources() failed for data_type " + data_type + ". discoveredResList keys : " + discoveredResList.keySet());
                    }
                }
                catch (Exception ex)
                {
                    // A failure here is logged; the indexing and completion steps below still run.
                    TFACLogger.handlerlogger.error ("Exception in CrsResource 2 for data_type " + data_type + "." + ex.getMessage());
                    TFACLogger.handlerlogger.error ("Exception in CrsResource 2 runtimeMap : " + dataHashSpare.entrySet());

                    StringWriter errors = new StringWriter();
                    ex.printStackTrace (new PrintWriter (errors));
                    String stacktxtex = errors.toString();
                    TFACLogger.handlerlogger.error ("CrsResource 2 stacktrace " + stacktxtex);
                }
            }

        // Each group collected in localDbUtlRecords, keyed by table or resource type, is indexed
        // in memory under that key.
        if (data_type.equalsIgnoreCase ("crs_resource") || data_type.equalsIgnoreCase ("asm_instance") || 
            data_type.equalsIgnoreCase ("asm_diskgroup") || data_type.equalsIgnoreCase ("db_instance"))
        {
            for (String key10 : localDbUtlRecords.keySet())
            {
                TFAHandler.indexInMem ("CrsResource " + key10, key10, localDbUtlRecords.get (key10));
            }
        }

        // A db_instance run refreshes the dependent database handlers, clearing each
        // excludeSqltickerDbs flag first; unlike the event path, no time argument is passed.
        if (data_type.equals ("db_instance"))
        {
            // Disable sqlticker filtering in the following handlers before triggering them
            DBTablespace.excludeSqltickerDbs = false;
            TFADbUtlRunnerThread.runHandler("db_tablespace");
            DBRecoveryArea.excludeSqltickerDbs = false;
            TFADbUtlRunnerThread.runHandler("db_recovery_area");
            DBBackUp.excludeSqltickerDbs = false;
            TFADbUtlRunnerThread.runHandler("db_backup");
            PluggableDBBackup.excludeSqltickerDbs = false;
            TFADbUtlRunnerThread.runHandler("pdb_backup");
        }
        // Marks this data_type done and idle, then signals completion.
        Global.dbUtlCrsResourceHash.put (data_type, "true");
        Global.dbUtlHandlerHash.put (data_type, "");
        Global.setHandlerCompleted( data_type );
        TFACLogger.handlerlogger.debug ("CrsResource for data_type " + data_type + " completed.");
        // diskgroup_space starts only after asm_diskgroup has been marked complete.
        if (data_type.equals ("asm_diskgroup"))
        {
          TFADbUtlRunnerThread.runHandler("diskgroup_space");
        }
    }
}
