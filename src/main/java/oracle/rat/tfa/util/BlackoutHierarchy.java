/*
 * Finds which blackout, if any, covers a monitored component by walking a type graph from HOST
 * down to the component's type and asking type-specific rules at each node along the way. One
 * shared instance holds the graph (Global.blackoutHierarchy, or an empty graph when that is null),
 * the visited set of the current walk, and a cache keyed by type, name and host. Both public find
 * methods reset visited before walking, so two walks on the instance must not overlap.
 * inizitalizeBlackoutHierarchy must run before any cache method, since the cache starts null.
 * Availability walks use findBlackout; event walks use findBlackoutByEvent.
 */
package oracle.rat.tfa.util;

import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.blackoutrules.BlackoutDatabaseRule;
import oracle.rat.tfa.blackoutrules.BlackoutGenericRule;
import oracle.rat.tfa.blackoutrules.BlackoutListenerRule;
import oracle.rat.tfa.blackoutrules.BlackoutPDBRule;

public class BlackoutHierarchy {

    private String root;
    private Graph<String> graph;
    /**
     * Created lazily by getInstance and then reused by every caller.
     */
    private static BlackoutHierarchy instance = null;
    /**
     * Shared across the recursive calls of one walk and replaced at the start of each public find
     * call.
     */
    private HashMap<String, Boolean> visited;
    /**
     * Keys have the form TYPE_NAME_host, with type and name upper-cased and host kept as given.
     */
    private HashMap<String, Blackout.BlackoutInformation> blackoutCache;

    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BlackoutHierarchy getInstance() {
        if (instance == null) {
            instance = new BlackoutHierarchy();
        }
        return instance;
    }

    private BlackoutHierarchy() {
        TFACLogger.handlerlogger
                .debug("BlackoutHierarchy: Creating new instance BlackoutHierarchy.");
        // Every walk starts from this node.
        this.root = "HOST";
        if (Global.blackoutHierarchy == null) {
            TFACLogger.handlerlogger.error("Error while reading tfactlblackouthierarchy.xml file.");
            graph = new Graph<String>();
        } else {
            graph = Global.blackoutHierarchy;
        }
    }

    /**
     * Upper-cases the target type so it matches graph node names, clears visited and starts the
     * depth-first walk at HOST with no blackout found yet. A null recordInfo throws at toString.
     */
    public Blackout.BlackoutInformation findCascadeBlackout(String type, HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug(
                "findCascadeBlackout finding an availability blackout for Type: " + type + " info: "
                        + recordInfo.toString());
        String upperType = type.toUpperCase();
        visited = new HashMap<String, Boolean>();
        return findCascadeBlackout(this.root, upperType, null, recordInfo);
    }

    /**
     * Depth-first: a node is checked for a blackout only while none has been found, the walk stops
     * at the destination, and otherwise it descends into unvisited children for which
     * graph.isAChild(adj, destinationType) holds. The first blackout found, the highest in the
     * hierarchy, is returned unchanged up the recursion. Example: for HOST, then DATABASE, then
     * PDB, a blackout on HOST is returned without DATABASE or PDB being checked.
     */
    private Blackout.BlackoutInformation findCascadeBlackout(String visitingType, String destinationType,
            Blackout.BlackoutInformation blackout,
            HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug(
                "findCascadeBlackout destination type: " + destinationType + " visiting type: "
                        + visitingType);
        visited.put(visitingType, true);
        if (blackout == null) {
            blackout = findBlackout(visitingType, destinationType, recordInfo);
        }
        // Reaching the destination ends this branch even when no blackout was found.
        if (destinationType.equals(visitingType)) {
            return blackout;
        }
        if (graph.getChildren(visitingType) != null) {
            for (String adj : graph.getChildren(visitingType)) {
                // Once one child branch returns a blackout, the remaining siblings are skipped.
                if (!visited.containsKey(adj) && blackout == null
                        && graph.isAChild(adj, destinationType)) {
                    blackout = findCascadeBlackout(adj, destinationType, blackout, recordInfo);
                }
            }
        }
        return blackout;
    }

    public Blackout.BlackoutInformation findCascadeBlackoutByEvent(String type, HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug("findCascadeBlackoutByEvent finding an event blackout for type: " + type + " info: " + recordInfo.toString());
        String upperType = type.toUpperCase();
        visited = new HashMap<String, Boolean>();
        return findCascadeBlackoutByEvent(this.root, upperType, null, recordInfo);
    }

    /**
     * Same walk as findCascadeBlackout, but each node is checked with the event rules.
     */
    private Blackout.BlackoutInformation findCascadeBlackoutByEvent(String visitingType, String destinationType, Blackout.BlackoutInformation blackout, HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug("findCascadeBlackoutByEvent destination type: " + destinationType + " visiting type: " + visitingType);
        visited.put(visitingType, true);
        if (blackout == null) {
            blackout = findBlackoutByEvent(visitingType, destinationType, recordInfo);
        }
        if (destinationType.equals(visitingType)) {
            return blackout;
        }
        if (graph.getChildren(visitingType) != null) {
            for (String adj : graph.getChildren(visitingType)) {
                if (!visited.containsKey(adj) && blackout == null && graph.isAChild(adj, destinationType)) {
                    blackout = findCascadeBlackoutByEvent(adj, destinationType, blackout, recordInfo);
                }
            }
        }
        return blackout;
    }

    /**
     * The first parameter is the node being visited. HOST uses "ALL" for both name and content;
     * CRS and ASM use "ALL" with the record's content; DATABASE uses the record's database and
     * content. Any other type returns null.
     */
    private Blackout.BlackoutInformation findBlackoutByEvent(String destinationType, String searchingType, HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug("findBlackoutByEvent parentType: " + destinationType + " targetType " + searchingType + " recordInfo: " + recordInfo.toString());
        Blackout.BlackoutInformation blackout = null;
        switch (destinationType) {
            case "HOST":
                blackout = BlackoutGenericRule.getBlackoutByEventFor(destinationType, "ALL", "ALL", recordInfo.get("hostname"));
                break;
            case "CRS":
                blackout = BlackoutGenericRule.getBlackoutByEventFor(destinationType, "ALL", recordInfo.get("content"), recordInfo.get("hostname"));
                break;
            case "DATABASE":
                blackout = BlackoutGenericRule.getBlackoutByEventFor(destinationType, recordInfo.get("database"), recordInfo.get("content"), recordInfo.get("hostname"));
                // If the database has no event blackout and the record names a PDB, retries with
                // key pdb_name + "_CDBNAME_" + database, e.g. "P1_CDBNAME_CDB1".
                if(blackout == null && (recordInfo.get("pdb_name") != null)){
                    blackout = BlackoutGenericRule.getBlackoutByEventFor("PDB", recordInfo.get("pdb_name") + "_CDBNAME_" + recordInfo.get("database"), recordInfo.get("content"), recordInfo.get("hostname"));
                }
                break;
            case "ASM":
                blackout = BlackoutGenericRule.getBlackoutByEventFor(destinationType, "ALL", recordInfo.get("content"), recordInfo.get("hostname"));
                break;
            default:
                break;
        }
        return blackout;
    }

    /**
     * Tablespace, backup and Data Guard types need a database name: db_unique_name, or db_name
     * when that is missing or empty. Example: db_unique_name "" and db_name "ORCL" give "ORCL".
     */
    private Blackout.BlackoutInformation findBlackout(String visitingType, String searchingType, HashMap<String, String> recordInfo) {
        TFACLogger.handlerlogger.debug("findBlackout parentType: " + visitingType + " targetType "
                + searchingType + " recordInfo: " + recordInfo.toString());
        String databaseName = "";
        if(visitingType.equals("DB_TABLESPACE") || visitingType.equals("DBBACKUP") ||
                visitingType.equals("PDB_TABLESPACE") || visitingType.equals("DB_DATAGUARD")){
            if((recordInfo.get("db_unique_name") == null || recordInfo.get("db_unique_name").equals(""))){
                databaseName = recordInfo.get("db_name");
            } else {
                databaseName = recordInfo.get("db_unique_name");
            }
        }

        Blackout.BlackoutInformation blackout = null;
        // HOST, ASM and CRS use the name "all"; LISTENER, DATABASE and PDB pass the whole record
        // to their rule classes; ASMDG and SERVICE use the record's name. Types not listed leave
        // blackout null.
        switch (visitingType) {
            case "HOST":
            case "ASM":
            case "CRS":
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, "all", recordInfo.get("hostname"));
                break;
            case "LISTENER":
                blackout = BlackoutListenerRule.executeRule(visitingType, searchingType, recordInfo);
                break;
            case "DATABASE":
                blackout = BlackoutDatabaseRule.executeRule(visitingType, searchingType, recordInfo);
                break;
            case "ASMDG":
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, recordInfo.get("name"), recordInfo.get("hostname"));
                break;
            case "SERVICE":
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, recordInfo.get("name"), recordInfo.get("hostname"));
                break;
            case "PDB":
                blackout = BlackoutPDBRule.executeRule(visitingType, searchingType, recordInfo);
                break;
            case "DB_TABLESPACE":
                // Example: tablespace USERS in database ORCL gives "USERS_CDBNAME_ORCL".
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, recordInfo.get("tablespace") + "_CDBNAME_" + databaseName, recordInfo.get("hostname"));
                break;
            case "DB_DATAGUARD":
            case "DBBACKUP":
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, databaseName, recordInfo.get("hostname"));
                break;
            case "PDB_TABLESPACE":
                // Example: tablespace USERS, database ORCL, PDB P1 gives
                // "USERS_CDBNAME_ORCL_PDBNAME_P1".
                blackout = BlackoutGenericRule.getBlackoutFor(visitingType, recordInfo.get("tablespace") + "_CDBNAME_" + databaseName + "_PDBNAME_" + recordInfo.get("pdb_name"), recordInfo.get("hostname"));
                break;
            // These types never yield an availability blackout here, so the walk goes on to their
            // children.
            case "OS":
            case "OSDISK":
            case "OSCPU":
            case "OSMEM":
            case "APX":
            case "IOS":
                break;
        }
        return blackout;
    }

    /**
     * Replaces the cache with an empty map, dropping earlier entries, and reinitializes the
     * listener rules.
     */
    public void inizitalizeBlackoutHierarchy() {
        blackoutCache = new HashMap<String, Blackout.BlackoutInformation>();
        BlackoutListenerRule.initializeListeners();
    }

    /**
     * A null type or name becomes the text "null" in the key, and host case matters. A key stored
     * with a null blackout still counts as present.
     */
    public Boolean blackoutCacheContains(String type, String name, String host) {
        if (type != null) {
            type = type.toUpperCase();
        }
        if (name != null) {
            name = name.toUpperCase();
        }
        String key = type + "_" + name + "_" + host;
        if (blackoutCache.containsKey(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with null; blackoutCacheContains
     * tells these apart.
     */
    public Blackout.BlackoutInformation blackoutCacheGetBlackout(String type, String name, String host) {
        if (type != null) {
            type = type.toUpperCase();
        }
        if (name != null) {
            name = name.toUpperCase();
        }
        String key = type + "_" + name + "_" + host;
        return blackoutCache.get(key);
    }

    /**
     * Overwrites any entry with the same key. Example: ("database", "orcl", "node1") is stored as
     * "DATABASE_ORCL_node1".
     */
    public void blackoutCacheAddBlackout(String type, String name, String host,
            Blackout.BlackoutInformation blackout) {
        if (type != null) {
            type = type.toUpperCase();
        }
        if (name != null) {
            name = name.toUpperCase();
        }
        String key = type + "_" + name + "_" + host;
        blackoutCache.put(key, blackout);
    }
}
