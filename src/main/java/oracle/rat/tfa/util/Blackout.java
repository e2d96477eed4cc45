/*
 * Keeps blackouts, which are time windows during which events for a host, target type, target or
 * event name count as blacked out, and answers whether a given event is covered.
 * processBlackoutUserRequest parses a command line, validates it, calls add, delete,
 * clearTargetType or clearHost once per requested node, and can forward the same command to other
 * nodes. Those writers each rewrite one stored BlackoutEntity per host name, a nested map of type
 * to target to event, inside a database transaction. They are synchronized on the class and keep
 * the static size counter in step. isValidBlackout and the getNonExpired lookups read the same
 * entities and then fall back to the in-memory virtualBlackouts map, while sync and update copy
 * records between nodes as "!"-separated lines joined by _TFANEWLINE_.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.entity.BlackoutTargetType;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.handlers.SrvmHelper;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.singletons.DbManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Blackout {
    /**
     * Number of target types stored for the local host. add raises it by each new type, delete and
     * clearTargetType lower it, clearHost sets it to zero, and removeExpired recomputes it from
     * the stored entity.
     */
    public static int size = 0; // only tracked for the local host
    /**
     * Target types that add and remove accept. processBlackoutUserRequest uppercases the requested
     * type before checking it, so every entry here is uppercase.
     */
    public static Set<String> blackoutTypes = new HashSet<String>();
    /**
     * Maps an uppercased resource type name to a blackout target type, and getTargetType consults
     * it. Names that are not keys pass through unchanged.
     */
    public static HashMap<String, String> mapResourceType = new HashMap<>();
    /**
     * Blackouts held only in memory and never written to the database, keyed "TYPE|TARGET" in
     * uppercase with one event per key, so a later add for the same key replaces the earlier one.
     * The getNonExpired lookups use them only when no stored blackout matched, and
     * removeExpiredVirtualBlackouts prunes them.
     */
    public static HashMap<String, BlackoutEvent> virtualBlackouts = new HashMap<>();

    static {
        // The names are uppercase because every caller uppercases the requested type before
        // calling contains.
        blackoutTypes.add("HOST");
        blackoutTypes.add("CRS");
        blackoutTypes.add("ASM");
        blackoutTypes.add("ASMDG");
        blackoutTypes.add("APX");
        blackoutTypes.add("IOS");
        blackoutTypes.add("DATABASE");
        blackoutTypes.add("LISTENER");
        blackoutTypes.add("SERVICE");
        blackoutTypes.add("OS");
        blackoutTypes.add("PDB");
        blackoutTypes.add("DBBACKUP");
        blackoutTypes.add("PDB_TABLESPACE");
        blackoutTypes.add("DB_TABLESPACE");
        blackoutTypes.add("DB_DATAGUARD");

        // The key is uppercase because getTargetType uppercases its argument before the lookup, so
        // "ora.service.type" resolves to SERVICE.
        mapResourceType.put("ORA.SERVICE.TYPE", "SERVICE");
    }

    /**
     * Get target type
     * @param resourceType targetType or resourceType passed to command. e.g. ora.service.type is mapped to SERVICE
     */
    public static String getTargetType(String resourceType) {
        // Uppercasing first makes the lookup case-insensitive. A null argument throws
        // NullPointerException here.
        resourceType = resourceType.toUpperCase();

        if (mapResourceType.containsKey(resourceType)) {
            return mapResourceType.get(resourceType);
        }

        // A type with no mapping comes back uppercased and otherwise unchanged, for example
        // "listener" becomes "LISTENER".
        return resourceType;
    }

    /**
     * Add an in-memory blackout starting now and ending after the given amount of the calendar field
     *
     * @param type
     * @param target
     * @param event
     * @param reason
     * @param field
     * @param timeFromNow
     * @param docollection
     */
    public static void addVirtualBlackout(String type, String target, String event, String reason, int field, int timeFromNow, boolean docollection) {
        // The start is the current time and the end is field and amount added to it. For example,
        // Calendar.MINUTE with 30 ends the blackout 30 minutes from now.
        Calendar cal = Calendar.getInstance();
        Date startDate = cal.getTime();
        cal.add(field, timeFromNow);

        addVirtualBlackout(type, target, event, startDate, cal.getTime(), reason, docollection);
    }

    /**
     * Stores the event under the uppercased "type|target" key. It is synchronized together with
     * the other methods that change virtualBlackouts.
     */
    public static synchronized void addVirtualBlackout(String type, String target, String event, Date startDate, Date endDate, String reason, boolean docollection) {
        // The key is built from the raw arguments and uppercased afterwards, so "listener|lsnr1"
        // and "LISTENER|LSNR1" share one entry, which matches the uppercased keys the lookup
        // methods build.
        String key = type + "|" + target;

        virtualBlackouts.put(key.toUpperCase(), new BlackoutEvent(event, startDate, endDate, reason, docollection));
    }

    public static synchronized void removeVirtualBlackout(String type, String target) {
        String key = type + "|" + target;

        // Removing a key that is not present does nothing.
        virtualBlackouts.remove(key.toUpperCase());
    }

    public static synchronized void removeExpiredVirtualBlackouts() {
        // remove expired blackout
        List<String> expiredList = new ArrayList<>();
        // Keys are gathered first and removed in a second loop, because removing from a HashMap
        // while iterating its keySet would throw ConcurrentModificationException.
        for (String key : virtualBlackouts.keySet()) {
            // Expiry here is whatever BlackoutEvent.isExpired decides. Unlike removeExpired, no
            // four-hour grace period is applied.
            if (virtualBlackouts.get(key).isExpired()) {
                expiredList.add(key);
            }
        }

        for (String key : expiredList) {
            virtualBlackouts.remove(key);
        }
    }

    /**
     * Handles one command of the form "action -option value ...", writes every message to out, and
     * catches any exception so the caller only sees printed text. The steps run in order: split
     * off the action, parse options, normalize case, validate, run the action once per node, then
     * forward to other nodes when -origin is set.
     */
    public static void processBlackoutUserRequest(String msgInText, PrintWriter out) {
        // Null or empty input prints a hint and performs nothing.
        if (null == msgInText || 0 == msgInText.length()) {
            out.println("Please pass arguments for blackout. Refer help for more details.");
            return;
        }

        try {
            // Collapsing whitespace lets the rest of the parsing rely on single spaces. For
            // example, "add   -targettype  crs" becomes "add -targettype crs", giving action "add"
            // and params " -targettype crs".
            String blkAction = msgInText.trim().replaceAll("(\\s+)", " ");
            String blkParams = "";
            if (-1 != blkAction.indexOf(" ")) {
                // blkParams keeps its leading space, which the split on " -" below relies on to
                // separate the first option.
                blkParams = blkAction.substring(blkAction.indexOf(" "));
                blkAction = blkAction.substring(0, blkAction.indexOf(" "));
            }

            // Defaults used when an option is absent: every target, a 24-hour timeout, every event
            // and reason "NA".
            String blTarget = "ALL";
            String blTargetType = null;
            String blTimeout = "24h";
            String blEvent = "ALL";
            //default reason
            String blReason = "NA";
            String containerId = null;
            String pdb = null;
            boolean docollection = false;
            String blackoutNodes = "";
            String info = "";
            boolean origin = false;

            // Host list fetched once up front. It is only used when -c asks for every node.
            List<String> hostsInTFA = TFAHost.getHostsInTFA();

            // For params " -target db1 -event all" the split yields "", "target db1" and "event
            // all", and the empty first piece is skipped.
            for (String paramWithVal : blkParams.split(" -")) {
                if (null == paramWithVal || 0 == paramWithVal.length()) {
                    continue;
                }

                String blParam = paramWithVal;
                String blValue = null;
                // An option with no space after it gets a null value. Flag options ignore the
                // value, but a value option given bare, such as "-event" alone, sets its variable
                // to null, which the add and remove checks then reject.
                if (-1 != paramWithVal.indexOf(" ")) {
                    blValue = paramWithVal.substring(paramWithVal.indexOf(" ") + 1);
                    blParam = paramWithVal.substring(0, paramWithVal.indexOf(" "));
                }

                if (blParam.equals("event")) {
                    blEvent = blValue;
                } else if (blParam.equals("target")) {
                    blTarget = blValue;
                } else if (blParam.equals("targettype")) {
                    blTargetType = blValue;
                } else if (blParam.equals("timeout")) {
                    blTimeout = blValue;
                } else if (blParam.equals("docollection")) {
                    docollection = true;
                } else if (blParam.equals("container")) {
                    containerId = blValue;
                } else if (blParam.equals("pdb")) {
                    pdb = blValue;
                } else if (blParam.equals("reason")) {
                    blReason = blValue;
                } else if (blParam.equals("c")) {
                    // Removing " -c " from msgInText keeps the option out of the text forwarded to
                    // other nodes, since forwarding supplies its own -nodes list.
                    msgInText = msgInText.replaceAll(" -c ", " ");
                    blackoutNodes = String.join(",", hostsInTFA);
                } else if (blParam.equals("local")) {
                    // Likewise, "-local" is dropped from the forwarded text, and the node list
                    // becomes only this host.
                    msgInText = msgInText.replaceAll(" -local ", " ");
                    blackoutNodes = Global.myhostname;
                } else if (blParam.equals("nodes")) {
                    blackoutNodes = blValue;
                } else if (blParam.equals("origin")) {
                    origin = true;
                } else if (blParam.equals("info")) {
                    info = blValue;
                }
            }

            // Without -c, -local or -nodes, the action applies to this host alone.
            if (null == blackoutNodes || blackoutNodes.isEmpty()) {
                blackoutNodes = Global.myhostname;
            }

            if (null != blTargetType) {
                blTargetType = blTargetType.toUpperCase();
            }

            if (null != blTarget) {
                blTarget = blTarget.toUpperCase();
            }

            if (null != blEvent) {
                blEvent = blEvent.toUpperCase();
            }

            // The container is folded into the target name. For example, targettype PDB with
            // target pdb1 and -container CDB1 gives "PDB1_CDBNAME_CDB1", the form the lookup
            // methods split on _CDBNAME_.
            if (null != containerId && (blTargetType.equals("PDB")
                    || blTargetType.equals("PDB_TABLESPACE")
                    || blTargetType.equals("DB_TABLESPACE")
                    )) {
                blTarget = blTarget + "_CDBNAME_" + containerId;
            }

            // This runs after the container step, so tablespace TBS1 with -container CDB1 and -pdb
            // PDB1 becomes "TBS1_CDBNAME_CDB1_PDBNAME_PDB1".
            // getNonExpiredAvailabilityEventByTarget later splits on _PDBNAME_ to recover
            // "TBS1_CDBNAME_CDB1".
            if (null != pdb && (blTargetType.equals("PDB_TABLESPACE"))) {
                blTarget = blTarget + "_PDBNAME_" + pdb;
            }

            if (blTimeout.equalsIgnoreCase("NONE")) {
                // The replacement value is passed on unchanged to Utilities.addToCurrentTime when
                // add computes the end date.
                blTimeout = "1N";
            }

            //Check if it is valid
            if (!blkAction.equals("print") && !blkAction.equals("add") && !blkAction.equals("remove")
                    && !blkAction.equals("sync") && !blkAction.equals("update") && !blkAction.equals("clear")) {
                // The accepted actions are print, add, remove, sync, update and clear. Anything
                // else returns before touching stored data.
                out.println("Please enter a valid Blackout Action : print | add | remove | clear");
                return;
            } else if (!blkAction.equals("print") && !blkAction.equals("sync") && !blkAction.equals("update")
                    && !blkAction.equals("clear")) {
                // Only add and remove reach this check, so only they must name a type in
                // blackoutTypes. clear accepts any type string.
                if (blTargetType == null || !blackoutTypes.contains(blTargetType.toUpperCase())) {
                    out.println("Please enter a valid Blackout Type : " + blackoutTypes);
                    return;
                }
            }

            // ALL is not in blackoutTypes, so add and remove never reach this with ALL. It only
            // affects the other actions, for example clear with targettype ALL.
            if (blTargetType != null && blTargetType.equals("ALL")) {
                blTarget = "ALL";
                blEvent = "ALL";
            }

            // Check if we have all the parameteres for Add or Remove
            if (blkAction.equals("add")) {
                // blTarget, blEvent and blReason start non-null and become null only when their
                // option was given without a value.
                if (blTargetType == null || blTarget == null || blEvent == null || blackoutNodes == null || blReason == null) {
                    out.println("Please enter valid values, can't process request: " + msgInText);
                    return;
                }
            } else if (blkAction.equals("remove")) {
                if (blTargetType == null || blTarget == null || blEvent == null || blackoutNodes == null) {
                    out.println("Please enter valid values, can't process request: " + msgInText);
                    return;
                }
            }

            if (blkAction.equals("add")) {
                // Listener and service targets must match a CRS resource known in memory
                // on one of the requested nodes; other types are not validated.

                boolean ALL = false;
                // With target ALL, any matching resource on a requested node is enough; otherwise
                // the resource name must contain the target.
                if (blTarget.equalsIgnoreCase("ALL")) {
                    ALL = true;
                }

                boolean found = false;
                boolean validate = true;
                String[] crsTypes = null;
                Map fullcopy = null;

                // get nodes in map structure
                Map hostnamesMap = new HashMap();
                // The node list is put in a map so the resource check below can test membership by
                // host name.
                List hostnames = Arrays.asList(blackoutNodes.split(","));
                for (String host : (List<String>) hostnames) {
                    hostnamesMap.put(host, "");
                    TFACLogger.logger.debug("blackout add, adding node " + host);
                }

                // Only LISTENER and SERVICE targets are checked against CRS resource records; the
                // four listener resource types cover the listener variants.
                if (blTargetType.equalsIgnoreCase("listener")) {
                    crsTypes = new String[]{"ora.listener.type", "ora.asm_listener.type", "ora.scan_listener.type", "ora.leaf_listener.type"};
                } else if (blTargetType.equalsIgnoreCase("service")) {
                    crsTypes = new String[]{"ora.service.type"};
                } else {
                    validate = false;
                }

                TFACLogger.logger.info("processUserRequest blackout add, type : " + blTargetType);
                TFACLogger.logger.info("processUserRequest blackout add, resource type : " + Arrays.toString(crsTypes));
                TFACLogger.logger.info("processUserRequest blackout add, validateResource : " + validate);

                if (validate) {
                    // Merges the in-memory resource records for each CRS type into one map. Each
                    // record is itself a map whose "hostname" and "name" entries are read below,
                    // and records with the same key from different types overwrite one another.
                    fullcopy = new HashMap<String, Map>();

                    for (String crsType : crsTypes) {
                        Map resourceTypes = null;
                        if (ALL) {
                            resourceTypes = TelemetryHandler.getAllInMemCopy(crsType);
                        } else {
                            resourceTypes = TelemetryHandler.getByPartialKeyInMem(crsType, blTarget);
                        }
                        fullcopy.putAll(resourceTypes);
                    }

                    // found is set by the first record that sits on a requested node and, unless
                    // the target is ALL, whose name contains the target. An empty merge leaves
                    // found false.
                    if (fullcopy.size() > 0) {
                        for (String key : (Set<String>) fullcopy.keySet()) {
                            Map crsmap = (Map) fullcopy.get(key);
                            TFACLogger.logger.debug("processUserRequest blackout add, entry " + crsmap.entrySet());
                            if (hostnamesMap.containsKey(crsmap.get("hostname"))) {
                                if (ALL) {
                                    found = true;
                                    TFACLogger.logger.debug("processUserRequest blackout add, resource found for target " + blTarget);
                                    break;
                                } else {

                                    // check for partial key if wildcard
                                    String partialKey = ".*?" + blTarget + ".*";
                                    // ".*?TARGET.*" with find() amounts to a case-insensitive
                                    // "contains" test, so target LSNR matches a resource named
                                    // "ora.LSNR.lsnr". The target is compiled as a regular
                                    // expression, so any regex metacharacters in it keep their
                                    // regex meaning.
                                    Pattern p = Pattern.compile(partialKey, Pattern.CASE_INSENSITIVE);
                                    Matcher m = p.matcher((CharSequence) crsmap.get("name"));

                                    if (m.find()) {
                                        found = true;
                                        TFACLogger.logger.debug("processUserRequest blackout add, resource found for target " + blTarget);
                                        break;
                                    }

                                }
                            }
                        }
                    }

                    // A missing resource stops the request before any host is written and before
                    // any forwarding.
                    if (!found) {
                        TFACLogger.logger.error("processUserRequest blackout add, resource not found. Target " + blTarget);
                        out.println("Resource not found");
                        return;
                    }
                }

                Date endDate;
                // One end date serves every host, while each add below stamps its own start time.
                endDate = Utilities.addToCurrentTime(blTimeout);

                // perform add for each reachable host
                List<String> validNodes = new ArrayList<String>();

                hostnames = Arrays.asList(blackoutNodes.split(","));
                for (String host : (List<String>) hostnames) {
                    // The local host is never pinged. For a reachable remote host, add still
                    // writes that host's record into this node's database, keyed by the remote
                    // host name.
                    if (!host.equals(Global.myhostname)
                            && !Utilities.pingTFAHost(host)
                            ) {
                        out.println("Failed to add Blackout, host: " + host + " is down or is not valid.");
                        TFACLogger.logger.error("processUserRequest Failed to add Blackout, host: " + host + " is down or is not valid.");
                    } else if (add(host, blTargetType, blTarget, blEvent, new Date(), endDate, blReason, docollection)) {
                        out.println("Event \"" + blEvent.toUpperCase() + "\" is blacked out until " + endDate + " on targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                        TFACLogger.logger.info("processUserRequest Event \"" + blEvent.toUpperCase() + "\" is blacked out until " + endDate + " on targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                        validNodes.add(host);

                        // crs availability blackout
                        if (isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent)
                                && hostnames.contains(Global.myhostname)) {
                            TFACLogger.logger.info("processUserRequest crsmon crsBlackedOut=true");
                            SrvmHelper.crsBlackedOut = true;
                        }

                    } else {
                        out.println("Failed to add Blackout for host: " + host + " details in TFA");
                        TFACLogger.logger.error("processUserRequest Failed to add Blackout for host: " + host + " details in TFA");
                    }
                }

                // The node list passed to forwarding is narrowed to the hosts that succeeded. If
                // none succeeded, the original list is kept.
                if (validNodes.size() > 0) {
                    blackoutNodes = String.join(",", validNodes);
                }

            } else if (blkAction.equals("remove")) {

                List<String> validNodes = new ArrayList<String>();
                // The remove action reads hostnames only for membership tests and the loop below.
                List<String> hostnames = new ArrayList<String>(Arrays.asList(blackoutNodes.split(",")));

                // While crsmon reports a CRS blackout on the local node, keep a CRS blackout
                // on it for another 15 minutes instead of removing it right away
                if ((SrvmHelper.isCrsBlackout)
                        && isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent)
                        && hostnames.contains(Global.myhostname)) {

                    // Fetches the current CRS ALL availability blackout on this host so its reason
                    // and event carry over into the 15-minute replacement.
                    BlackoutInformation bl = Blackout.getNonExpiredAvailabilityEventByTarget("CRS", "ALL", Global.myhostname);

                    // When no such blackout exists, the replacement covers event ALL and its
                    // reason is this prefix alone.
                    String crsReason = "Virtual blackout (CRS restart): ";
                    String crsEvent = "ALL";
                    if (null != bl) {
                        crsReason += bl.getReason();
                        crsEvent = bl.getEvent();
                    }

                    // The forwarded command below asks other nodes for the same span with
                    // "-timeout 15m".
                    Date endDate = Utilities.addToCurrentTime("15M");

                    if (0 == crsReason.length()) {
                        crsReason = "Virtual blackout";
                    }

                    // add merges by event name, so this replaces any stored CRS/ALL event of the
                    // same name with one ending 15 minutes from now. It then records that the CRS
                    // blackout was released into a virtual one.
                    if (add(Global.myhostname, "CRS", "ALL", crsEvent, new Date(), endDate, crsReason, false)) {
                        SrvmHelper.crsBlackedOut = false;
                        SrvmHelper.releasedCrsBlackout = true;

                        TFACLogger.logger.info("processUserRequest crsmon event ALL is blacked out until " + endDate + " on targettype : CRS, target : ALL for host: " + Global.myhostname + ". Reason: " + crsReason);

                        try (StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);) {

                            // The forwarded command records the same 15-minute blackout for this
                            // host on the other nodes. The reason is spliced in unquoted, so the
                            // receiving parser reads it up to the next " -".
                            String BlackoutArgs = "add -targettype crs -target all -event " + crsEvent.toLowerCase() + " -reason " + crsReason + " -nodes " + Global.myhostname + " -timeout 15m";

                            TFACLogger.logger.info("processUserRequest crsmon BlackoutArgs: " + BlackoutArgs);

                            // Replies go into the local StringWriter and are discarded, and
                            // failures only reach the log.
                            RemoteUtil.performActionsInRemoteNodes(BlackoutArgs, pw, "blackout", "DONE", "FAIL", false);
                        } catch (Exception e) {
                            TFACLogger.logger.error("processUserRequest crsmon exception adding virtual blackout " + e.getMessage(), e);
                        }

                    } else {
                        TFACLogger.logger.warn("processUserRequest crsmon failed to add Blackout for host: " + Global.myhostname);
                    }
                }

                // requests to nodes
                for (String host : (List<String>) hostnames) {
                    // Each host takes exactly one branch: unreachable, a local CRS availability
                    // blackout kept, a remote CRS availability blackout checked with that node, or
                    // a plain delete.
                    if (!host.equals(Global.myhostname)
                            && !Utilities.pingTFAHost(host)) {
                        out.println("Failed to remove Blackout, host: " + host + " is down or is not valid.");
                        TFACLogger.logger.error("processUserRequest Failed to remove Blackout, host: " + host + " is down or is not valid.");
                    } else if (isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent) && host.equals(Global.myhostname) && SrvmHelper.isCrsBlackout) {
                        // Do not delete a crs availability blackout on the local node while the local crsmon reports a crs blackout

                        TFACLogger.logger.info("processUserRequest crsmon [1] no remove blackout as " + host + " is under crs blackout");

                        // reported as removed although the blackout is kept
                        out.println("Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                        // This branch also covers the local host after the 15-minute replacement
                        // above was written, so the stored CRS entry is left in place.
                        validNodes.add(host);
                    } else if (isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent) && !(host.equals(Global.myhostname))) {
                        // Do not delete a crs availability blackout on a remote node while its crsmon reports a crs blackout

                        String remoteInfo = "";

                        try (StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);) {
                            TFACLogger.logger.debug("processUserRequest crsmon isCrsBlackout request, hostname: " + host);
                            // Asks the remote node for its CRS blackout state. The reply is only
                            // tested for the substring below.
                            RemoteUtil.performActionsInNode("", pw, "isCrsBlackout", "DONE", "FAIL", true, host);
                            remoteInfo = sw.toString();
                        } catch (Exception e) {
                            TFACLogger.logger.error("processUserRequest crsmon exception querying remote isCrsBlackout: " + e.getMessage(), e);
                        }

                        //Check if info has the following information
                        //isCrsBlackout=true
                        if (remoteInfo.contains("isCrsBlackout=true")) {
                            TFACLogger.logger.info("processUserRequest crsmon [2] no remove blackout as " + host + " is under crs blackout");

                            // reported as removed although the blackout is kept
                            out.println("Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                            validNodes.add(host);
                        } else if (delete(host, blTargetType, blTarget, blEvent)) {
                            out.println("Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                            validNodes.add(host);

                            // crs availability blackout removed from local node
                            if (isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent)
                                    && hostnames.contains(Global.myhostname)) {

                                TFACLogger.logger.info("processUserRequest crsmon crsBlackedOut=false...");
                                SrvmHelper.crsBlackedOut = false;
                            }

                            TFACLogger.logger.debug("processUserRequest Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                        } else {
                            out.println("Failed to remove Blackout, host: " + host + " details in TFA");
                            TFACLogger.logger.error("processUserRequest Failed to remove Blackout, host: " + host + " details in TFA");
                        }
                    } else // local path for remove
                    if (delete(host, blTargetType, blTarget, blEvent)) {
                            out.println("Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                            validNodes.add(host);

                            // crs availability blackout removed from local node
                            if (isACrsAvailabilityBlackout(blTargetType, blTarget, blEvent)
                                    && hostnames.contains(Global.myhostname)) {

                                TFACLogger.logger.info("processUserRequest crsmon crsBlackedOut=false...");
                                SrvmHelper.crsBlackedOut = false;
                            }

                            TFACLogger.logger.debug("processUserRequest Removed Blackouts for " + blEvent.toUpperCase() + " events for targettype : " + blTargetType + ", target : " + blTarget + " for host: " + host);
                        } else {
                            out.println("Failed to remove Blackout, host: " + host + " details in TFA");
                            TFACLogger.logger.error("processUserRequest Failed to remove Blackout, host: " + host + " details in TFA");
                        }

                } // end foreach
                // As with add, forwarding then targets only the hosts where removal succeeded or
                // was reported as done.
                if (validNodes.size() > 0) {
                    blackoutNodes = String.join(",", validNodes);
                }

            } else if (blkAction.equals("print")) {
                // Prints this node's stored records for the listed hosts, the local host by
                // default.
                printBlackouts(out, Arrays.asList(blackoutNodes.split(",")));

            } else if (blkAction.equals("sync")) {
                // sync ignores every parsed option.
                syncBlackoutInCluster();

            } else if (blkAction.equals("update")) {
                // update replaces the stored records of the host named by -nodes with the text
                // given by -info, which is everything after "-info " up to the next " -".
                updateNode(info, blackoutNodes);
            } else if (blkAction.equals("clear")) {
                // perform clear for each reachable host
                List<String> validNodes = new ArrayList<String>();

                List<String> hostnames = Arrays.asList(blackoutNodes.split(","));
                for (String host : (List<String>) hostnames) {
                    if (!host.equals(Global.myhostname)
                            && !Utilities.pingTFAHost(host)) {
                        out.println("Failed to clear all Blackouts for host: " + host + " is down or is not valid.");
                    } else if (blTargetType != null && !blTargetType.equals("")) {
                        if (clearTargetType(blTargetType, host)) {
                            out.println("Clear Blackouts for targettype : " + blTargetType + " for host: " + host);
                            TFACLogger.logger.debug("processUserRequest Clear Blackouts for targettype : " + blTargetType + " for host: " + host);
                            validNodes.add(host);
                        } else {
                            out.println("Failed to clear Blackouts for targettype : " + blTargetType + " , host: " + host + " details in TFA");
                            TFACLogger.logger.error("processUserRequest Failed to clear Blackouts for targettype : " + blTargetType + " , host: " + host + " details in TFA");
                        }
                    } else if (clearHost(host)) {
                        out.println("Clear all Blackouts Host: " + host);
                        TFACLogger.logger.debug("processUserRequest Clear all Blackouts Host: " + host);
                        validNodes.add(host);
                    } else {
                        out.println("Failed to clear all Blackouts for host: " + host + " details in TFA");
                        TFACLogger.logger.error("processUserRequest Failed to clear all Blackouts for host: " + host + " details in TFA");
                    }
                }
                // The clear action narrows the node list the same way before forwarding.
                if (validNodes.size() > 0) {
                    blackoutNodes = String.join(",", validNodes);
                }
            }

            // excluding sync
            if ((blkAction.equals("add") || blkAction.equals("remove") || blkAction.equals("clear"))
                    && origin) {
                // The removed flag is replaced by a space, so the rest of the command text keeps
                // its spacing.
                String newBlkParam = msgInText.replaceAll(" -origin", " ");
                if (!newBlkParam.contains("-nodes")) {
                    // For example, "add -targettype host -origin" becomes "add -targettype host
                    // -nodes n1,n2", listing the hosts that succeeded here.
                    newBlkParam += " -nodes " + blackoutNodes;
                } else {
                    newBlkParam = newBlkParam.replace(" -nodes .* ", " -nodes " + blackoutNodes + " ");
                }
                TFACLogger.logger.debug("processUserRequest perform remote action blackoutArgs: " + newBlkParam);
                // Remote replies are written to the same out the caller reads.
                RemoteUtil.performActionsInRemoteNodes(newBlkParam, out, "blackout", "DONE", "FAIL", false);
            }
        } catch (Exception e) {
            // Any exception ends the request with a printed message and skips the forwarding step.
            TFACLogger.logger.error("processUserRequest exception: " + e.getMessage(), e);
            out.println("Exception while running TFA Blackout : " + e.getMessage());
        }
    }

    private static boolean isACrsAvailabilityBlackout(String blTargetType,
            String blTarget,
            String blEvent) {
        // Arguments are expected uppercase and non-null. ("CRS","ALL","AVAILABILITY") gives true,
        // while ("CRS","NODE1","ALL") gives false.
        if (blTargetType.equals("CRS") && blTarget.equals("ALL") && (blEvent.equals("ALL") || blEvent.equals("AVAILABILITY"))) {
            return true;
        }

        return false;
    }

    /*
    Public methods as part of TFA black-out manager
    1. add blackout
    2. remove/delete blackout
    3. sync blackout across nodes in cluster
    4. update blackouts for this node
    5. print blackouts for this node
     */
    public static synchronized boolean add(String hostname, String type, String target, String event,
            Date startDate, Date endDate, String reason, boolean docollection) {
        // Inserts or updates the events for one host, type and target in that host's record.
        // Events with the same name are replaced and other events under the target are kept. Type,
        // target and event are uppercased but the host name is used as given. It returns true only
        // when the transaction committed.
        TFACLogger.handlerlogger.info("add arguments: hostname: " + hostname
                + " type: " + type
                + " target: " + target
                + " event: " + event
                + " start: " + startDate
                + " end: " + endDate
                + " reason: " + reason
                + " doCollection: " + docollection
        );

        boolean dbUpdated = false;
        Transaction txn = null;
        String pTarget = null;
        String pEvent = null;
        HashMap<String, BlackoutEvent> pEvents = new HashMap<String, BlackoutEvent>();
        // A null type throws here, outside the try, so the exception reaches the caller.
        String pType = type.toUpperCase();
        int deltaSize = 0;

        if (target != null) {
            pTarget = target.toUpperCase();
        }

        if (event != null) {
            // event must be non-null because pEvent.indexOf below also runs outside the try.
            pEvent = event.toUpperCase();
        }

        // for events processing
        if (pEvent.indexOf(",") != -1) {
            // A comma list expands into one event per name with the same dates, so "error,
            // ora-600" stores ERROR and ORA-600.
            String[] pEvt = pEvent.split(",");
            for (String eventStr : pEvt) {
                pEvents.put(eventStr.trim(), new BlackoutEvent(eventStr.trim(), startDate, endDate, reason, docollection));
            }
        } else {
            pEvents.put(pEvent, new BlackoutEvent(pEvent, startDate, endDate, reason, docollection));
        }

        // This new target object is only used when the target is not already stored; an existing
        // target merges pEvents instead.
        BlackoutTarget btarget = new BlackoutTarget(pTarget, pEvents);

        try {
            // Each change runs in its own transaction; the method is synchronized, so the read
            // below and the later put are not interleaved with other writers in this class.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity == null) {
                HashMap<String, BlackoutTarget> btargets = new HashMap<String, BlackoutTarget>();
                btargets.put(pTarget, btarget);

                HashMap<String, BlackoutTargetType> btypes = new HashMap<String, BlackoutTargetType>();
                btypes.put(pType, new BlackoutTargetType(pType, btargets));

                tfaBlackoutEntity = new BlackoutEntity(hostname, btypes);
                // A new host record brings one new target type, which counts toward size.
                deltaSize++;
            } else {
                //found blackout entity
                Map<String, BlackoutTargetType> btypes = tfaBlackoutEntity.getTargetTypes();
                Map<String, BlackoutTarget> btargets = null;
                //found type

                if (btypes.containsKey(pType)) {
                    btargets = btypes.get(pType).getTargets();

                    if (btargets.containsKey(pTarget)) {
                        //found target and update
                        BlackoutTarget bt = btargets.get(pTarget);
                        // putAll keeps the target's other events and replaces same-named ones, so
                        // re-adding an event extends or shortens its window.
                        bt.getEvents().putAll(pEvents);
                        btargets.put(pTarget, bt);

                    } else { //append new target
                        btargets.put(pTarget, btarget);
                    }
                } else {
                    //new type added andupdates
                    deltaSize++;
                    btargets = new HashMap<String, BlackoutTarget>();
                    btargets.put(pTarget, btarget);
                    btypes.put(pType, new BlackoutTargetType(pType, btargets));
                }

                btypes.get(pType).setTargets(btargets);
                tfaBlackoutEntity.setTargetTypes(btypes);
            }

            // put inserts the record or replaces the stored one for this host name.
            da.pIdx.put(txn, tfaBlackoutEntity); //added or updated
            txn.commit();
            // Clearing txn after commit stops the catch block from aborting a committed
            // transaction.
            txn = null;
            dbUpdated = true;
            TFACLogger.handlerlogger.info("add blackout added Host : " + hostname + ", Type : " + pType + ", Target : " + pTarget + ", Event : " + pEvents.keySet());

        } catch (Exception ex) {
            TFACLogger.handlerlogger.error("add exception has been reach: " + ex.getMessage(), ex);
            if (txn != null) {
                txn.abort();
            }
        }

        //make sure it is local hostname and add added count to main object
        if (dbUpdated && hostname.equalsIgnoreCase(Global.myhostname)) {
            size += deltaSize;
        }

        return dbUpdated;
    }

    public static synchronized boolean clearHost(String hostname) {
        // Deletes the host's whole record. It returns true even when no record existed, because
        // the empty transaction still commits.
        TFACLogger.handlerlogger.info("clearHost clear host: " + hostname);
        boolean dbUpdated = false;

        int deltaSize = 0;
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                TFACLogger.handlerlogger.info("clearHost removing Host: " + hostname);
                da.pIdx.delete(txn, hostname);
                deltaSize++;
            }

            txn.commit();
            txn = null;
            dbUpdated = true;

        } catch (Exception ex) {
            dbUpdated = false;
            TFACLogger.handlerlogger.error("clearHost exception has been reach:" + ex.getMessage(), ex);

            if (txn != null) {
                txn.abort();
            }
        }

        //only used for local (not cluster info)
        if (dbUpdated && hostname.equalsIgnoreCase(Global.myhostname)) {
            // For the local host, size drops to zero since no types remain.
            size = 0;
        }
        return dbUpdated;
    }

    public static synchronized boolean clearTargetType(String type, String hostname) {
        // Removes one target type with all its targets and events from a host. It returns true
        // only if that type existed and the commit succeeded.
        TFACLogger.handlerlogger.info("clearTargetType type: " + type + " host: " + hostname);

        boolean dbUpdated = false;

        if (type == null) {
            // A null type returns false without opening a transaction.
            return dbUpdated;
        }

        // Stored type keys are uppercase, so the argument is uppercased to match.
        type = type.toUpperCase();

        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                BlackoutTargetType btype = tfaBlackoutEntity.getTargetTypes().get(type);
                if (btype != null) {
                    //found type and remove
                    tfaBlackoutEntity.getTargetTypes().remove(type);

                    // Removing the last type deletes the host record rather than storing an empty
                    // map.
                    if (tfaBlackoutEntity.getTargetTypes().size() == 0) {
                        TFACLogger.handlerlogger.info("clearTargetType Removing Type: " + type + " Host: " + hostname);
                        TFACLogger.handlerlogger.info("clearTargetType Removing Host entity: " + hostname);
                        da.pIdx.delete(txn, hostname); //delete as no target type is left
                    } else {
                        TFACLogger.handlerlogger.info("clearTargetType Removing Type: " + type + " Host: " + hostname);
                        TFACLogger.handlerlogger.info("clearTargetType Updating Host entity: " + hostname);
                        da.pIdx.put(txn, tfaBlackoutEntity); //update
                    }

                    dbUpdated = true;
                }
            }

            txn.commit();
            txn = null;

        } catch (Exception ex) {
            dbUpdated = false;
            TFACLogger.handlerlogger.error("clearTargetType exception has been reach: " + ex.getMessage(), ex);

            if (txn != null) {
                txn.abort();
            }
        }

        //make sure it is local hostname; always one for target type
        if (dbUpdated && hostname.equalsIgnoreCase(Global.myhostname)) {
            // Exactly one type was removed, so the local count drops by one.
            size--;
        }

        return dbUpdated;
    }

    public static synchronized boolean delete(String hostname, String type, String target, String event) {
        // Removes a single event from one host, type and target, then removes each level left
        // empty: target, type and finally the host record. dbUpdated becomes true once the event
        // is found and taken out of the maps.
        TFACLogger.handlerlogger.info("delete arguments hostname: " + hostname
                + " type: " + type
                + " target " + target
                + " event: " + event
        );

        boolean dbUpdated = false;
        Transaction txn = null;
        String pTarget = null;
        String pEvent = null;
        // A null type throws here, outside the try.
        String pType = type.toUpperCase();

        int deltaSize = 0;

        if (target != null) {
            pTarget = target.toUpperCase();
        }
        if (event != null) {
            pEvent = event.toUpperCase();
        }

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                Map<String, BlackoutTargetType> btypes = tfaBlackoutEntity.getTargetTypes();
                Map<String, BlackoutTarget> btargets = null;
                BlackoutTarget btarget = null;

                //search for type and target object
                if (btypes.containsKey(pType)) {
                    btargets = btypes.get(pType).getTargets();

                    if (btargets.containsKey(pTarget)) {
                        btarget = btargets.get(pTarget);
                    }
                }

                if (btarget != null) {
                    TFACLogger.handlerlogger.debug("delete blackout record found hostname: " + hostname + " type: " + pType + " target: " + btarget.getTarget() + " events: " + btarget.getEvents());
                    // Matching is by exact event key, so deleting ALL leaves an ERROR event under
                    // the same target in place. An event that is not stored changes nothing and
                    // returns false.
                    if (btarget.getEvents().get(pEvent) != null) {
                        //found and remove
                        btarget.getEvents().remove(pEvent);
                        dbUpdated = true;
                        TFACLogger.handlerlogger.info("delete deleting blackout event, hostname: " + hostname + " type: " + pType + " target: " + pTarget + " event: " + pEvent);
                        TFACLogger.handlerlogger.debug("delete events left, hostname: " + hostname + " type: " + pType + " target: " + btarget.getTarget() + " event size: " + btarget.getEvents().size());

                        if (btarget.getEvents().size() == 0) {
                            TFACLogger.handlerlogger.info("delete deleting target, hostname: " + hostname + " type: " + pType + " target : " + btarget.getTarget());
                            //target is empty, remove and update target
                            btargets.remove(btarget.getTarget());
                        } else {
                            TFACLogger.handlerlogger.debug("delete updating target, hostname: " + hostname + " type: " + pType + " target: " + btarget.getTarget());
                            //still events not empty, update target
                            btargets.put(btarget.getTarget(), btarget);
                        }

                        TFACLogger.handlerlogger.debug("delete targets left, hostname: " + hostname + " type : " + pType + ", target size : " + btargets.size());

                        if (btargets.size() == 0) {
                            TFACLogger.handlerlogger.info("delete deleting type, hostname: " + hostname + " type: " + pType);

                            //if targets is empty, remove type
                            btypes.remove(pType);
                            // Losing a type lowers the local count by one through deltaSize.
                            deltaSize++;
                        } else {
                            TFACLogger.handlerlogger.debug("delete updating type, hostname: " + hostname + " type: " + pType);
                            //still targets not empty, update type
                            btypes.get(pType).setTargets(btargets);
                        }

                        TFACLogger.handlerlogger.debug("delete types left, hostname: " + hostname + " type size: " + btypes.size());

                        // With no types left, the host record is deleted instead of being stored
                        // empty.
                        if (btypes.size() == 0) {
                            TFACLogger.handlerlogger.info("delete deleting host entity, hostname: " + hostname);
                            //if types is empty, remove hostname
                            da.pIdx.delete(txn, hostname);
                        } else {
                            TFACLogger.handlerlogger.debug("delete updating host entity, hostname: " + hostname);
                            //still type is not empty, update hostname
                            tfaBlackoutEntity.setTargetTypes(btypes);
                            da.pIdx.put(txn, tfaBlackoutEntity);
                        }
                    }
                } else {
                    TFACLogger.handlerlogger.info("delete blackout record no found for hostname: " + hostname + " type: " + pType + " target: " + pTarget);
                }
            }

            txn.commit();
            txn = null;

        } catch (Exception ex) {
            TFACLogger.handlerlogger.error("delete exception has been reached:" + ex.getMessage(), ex);
            if (txn != null) {
                txn.abort();
            }
        }

        //only used for local (not cluster info)
        if (dbUpdated && hostname.equalsIgnoreCase(Global.myhostname)) {
            size -= deltaSize;
        }

        return dbUpdated;
    }

    /**
     * Rebuilds Global.blackoutHierarchy from the resources hierarchy XML file under the home
     * directory, adding one graph edge per edge element. The graph is replaced on every call, and
     * any failure leaves it null.
     */
    private static void readBlackoutHierarchy() {
        try {
            Global.blackoutHierarchy = new Graph<>();

            File inputFile = new File(Properties.getTFAHome() + File.separator + "resources" + File.separator + "tfactlblackouthierarchy.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            //prevent external entity (XXE)
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            
            // With DOCTYPE declarations disallowed, a file that contains one fails in parse, and
            // the catch leaves the graph null.
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();
            // getElementsByTagName finds edge elements at any depth in the document.
            NodeList nList = doc.getElementsByTagName("edge");

            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    // A missing src or dest attribute reads as an empty string under DOM rules,
                    // and that empty name still becomes a graph vertex.
                    String src = eElement.getAttribute("src");
                    String dest = eElement.getAttribute("dest");
                    //load
                    Global.blackoutHierarchy.addEgde(src, dest);
                    TFACLogger.handlerlogger.debug("readBlackoutHierarchy Adding edge src: " + src + " dest: " + dest);
                }
            }
        } catch (Exception ex) {
            // Setting the field to null marks that no hierarchy could be loaded.
            TFACLogger.isalogger.error("readBlackoutHierarchy exception : " + ex.getMessage() + " when reading blackout hierarchy", ex);
            Global.blackoutHierarchy = null;
        }
    }

    /**
     * Exchanges blackouts with every other node in turn: it pulls the node's printed records into
     * this node's copy for that host, then pushes this node's own records for it to store. The
     * hierarchy is reloaded before anything else. An exception from any host is caught once
     * outside the loop, so the hosts after it are not visited.
     */
    public static void syncBlackoutInCluster() {
        TFACLogger.handlerlogger.info("Blackout sync Starting Synchronization  ");

        //prerequisite: load file to object for this node
        readBlackoutHierarchy();

        try {
            // The marker prefix lets updateNode recognise and strip sync payloads; an empty local
            // list still sends the bare marker.
            String localBlackoutInfo = "_TFABLACKOUTSYNC_" + printLocalBlackouts();

            List hostnames = TFAHost.getHostsInTFA();
            for (String host : (List<String>) hostnames) {
                if (!host.equals(Global.myhostname)) {
                    TFACLogger.handlerlogger.info("sync synchronizing node " + host);
                    try (StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);) {

                        // The remote node's print output lands in sw and is read before the same
                        // writer is reused for the push below.
                        RemoteUtil.performActionsInNode("print", pw, "blackout", "DONE", "FAIL", true, host);
                        //sync remote node
                        updateNode("_TFABLACKOUTSYNC_" + sw.toString(), host); //call update

                        //notify other nodes
                        RemoteUtil.performActionsInNode("update -info " + localBlackoutInfo + " -nodes " + Global.myhostname, pw, "blackout", "DONE", "FAIL", false, host);
                    }

                }
            }
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("sync exception has been reached: " + e.getMessage(), e);
        }

    }

    /**
     * Replaces every stored record for hostname with the records parsed from remoteInfo. The
     * delete commits in its own transaction before the adds, each of which runs in its own
     * transaction. Null input or a "Connection refused" reply leaves the stored records untouched.
     */
    public static synchronized void updateNode(String remoteInfo, String hostname) {

        TFACLogger.handlerlogger.info("updateNode updating " + hostname + " remoteInfo: [" + remoteInfo + "]");
        String newLine = "_TFANEWLINE_";
        // The pattern matches how printBlackouts writes dates through Date.toString, so printed
        // dates parse back here.
        DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

        if (remoteInfo == null) {
            return;
        }

        if (remoteInfo.contains("Connection refused")) {
            return;
        }

        //first delete existing records
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            BlackoutEntityDA da = new BlackoutEntityDA();
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                //delete
                da.pIdx.delete(txn, hostname);
            }
            txn.commit();
            txn = null;

        } catch (Exception ex) {
            TFACLogger.handlerlogger.error("updateNode exception has been reached: " + ex.getMessage(), ex);
            if (txn != null) {
                txn.abort();
            }
        }

        //add records from the remote info
        remoteInfo = remoteInfo.replaceFirst("_TFABLACKOUTSYNC_", "");
        // Only the first marker is stripped. If nothing remains, the host ends up with no records,
        // because the delete above has already committed.
        if (!remoteInfo.isEmpty()) {
            // Lines are separated by the same marker printBlackouts uses between records.
            String[] blackouts = remoteInfo.split(newLine);
            for (String blackout : blackouts) {

                // Fields by position: 0 type, 1 target, 2 event, 3 start, 4 end, 5 status, 6
                // docollection, 7 reason, 8 node. Status is read but never used.
                String[] vals = blackout.trim().split("!");
                boolean docollection = (vals[6].equals("true") ? true : false);
                //Type Target Event StartDate EndDate Status DoCollection Reason Node
                Date start = new Date();
                Date end = new Date();

                try {
                    // If parsing fails, the unparsed dates stay at the current time, giving a
                    // blackout that ends as it starts.
                    start = df.parse(vals[3]);
                    end = df.parse(vals[4]);
                } catch (ParseException ex) {
                    TFACLogger.handlerlogger.error("updateNode exception has been reached: " + ex.getMessage(), ex);
                }

                TFACLogger.handlerlogger.info("updateNode adding new blackout for host: " + vals[8] + " type: " + vals[0] + " target: " + vals[1] + " event: " + vals[2]);
                // The record is stored under the node named in the line, not the hostname
                // argument, and expired lines are re-added too; removeExpired prunes them later.
                add(vals[8], vals[0], vals[1], vals[2], start, end, vals[7], docollection);
            }
        }
    }

    /**
     * Prints nothing at all when no records exist.
     */
    public static void printBlackouts(PrintWriter out, List<String> hostnames) {
        String result = printBlackouts(hostnames);
        if (result.length() > 0) {
            out.println(result);
        }
    }

    /**
     * Builds one "!"-separated line per stored event for each listed host, with _TFANEWLINE_
     * between lines but not before the first. Status is ACTIVE unless the end date has passed. An
     * exception for one host is logged and that host is skipped.
     */
    public static String printBlackouts(List<String> hostnames) {
        StringBuilder sb = new StringBuilder("");
        String newLine = "";
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        Date currDate = date.getTime();

        boolean loop = false;

        for (String host : (List<String>) hostnames) {
            try {
                BlackoutEntityDA da = new BlackoutEntityDA();
                BlackoutEntity tfaBlackoutEntity = da.pIdx.get(host);

                if (tfaBlackoutEntity != null) {
                    for (BlackoutTargetType btype : tfaBlackoutEntity.getTargetTypes().values()) {
                        for (BlackoutTarget btarget : btype.getTargets().values()) {
                            for (BlackoutEvent btev : btarget.getEvents().values()) {
                                // newLine stays empty for the very first record and becomes the
                                // separator for every record after it, across hosts too.
                                if (loop) {
                                    newLine = "_TFANEWLINE_";
                                    loop = false;
                                }

                                String status = "ACTIVE";
                                // A record ending exactly now still counts as ACTIVE, since
                                // after() is strict.
                                if (currDate.after(btev.getEndDate())) {
                                    status = "EXPIRED";
                                }
                                sb.append(newLine).append(btype.getTargetType()).append("!").append(btarget.getTarget()).append("!")
                                        .append(btev.getEvent()).append("!").append(btev.getStartDate()).append("!")
                                        .append(btev.getEndDate()).append("!").append(status).append("!")
                                        .append(btev.doCollection()).append("!").append(btev.getReason()).append("!")
                                        .append(tfaBlackoutEntity.getNode());
                                loop = true;
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                TFACLogger.handlerlogger.error("printBlackouts exception has been reached: " + ex.getMessage(), ex);
            }
        }
        return sb.toString();
    }

    public static String printLocalBlackouts() {
        return printBlackouts(Arrays.asList(Global.myhostname));
    }

    /**
     * size is rebuilt as a side effect of removeExpired.
     */
    public static void setSize() {
        removeExpired(); //local
    }

    public static synchronized void removeExpired() {
        // Walks every host record in one transaction, drops events that ended more than four hours
        // ago, removes targets, types and records left empty, and sets size to the local host's
        // remaining type count. Virtual blackouts are pruned afterwards in every case, even if the
        // database part failed.
        Transaction txn = null;
        EntityCursor<BlackoutEntity> cursor = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            //remove blackouts that expired more than 4 hours ago
            BlackoutEntityDA da = new BlackoutEntityDA();
            //iterator over all records
            cursor = da.pIdx.entities();
            // The cursor reads uncommitted data while changes are written through the primary
            // index inside txn.
            Iterator<BlackoutEntity> ec = cursor.iterator(LockMode.READ_UNCOMMITTED);

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.HOUR, -4);
            // The four-hour grace means an event that ended three hours ago is kept, and printed
            // as EXPIRED, while one that ended five hours ago is removed.
            Date maxDate = cal.getTime(); //- 4 hours
            TFACLogger.handlerlogger.debug("removeExpired current date [-4 Hours] for expiry: " + maxDate);

            while (ec.hasNext()) {
                int tmpblsize = 0;
                BlackoutEntity hostEntry = ec.next();
                // A record with no type map is deleted outright and does not change size.
                if (hostEntry.getTargetTypes() == null) {
                    TFACLogger.handlerlogger.info("removeExpired removing key " + hostEntry.getNode() + " from blackout entity as target type is null");
                    da.pIdx.delete(txn, hostEntry.getNode()); //delete
                    continue;
                }

                Map<String, BlackoutTargetType> btypes = hostEntry.getTargetTypes();
                for (Iterator<String> k1 = btypes.keySet().iterator(); k1.hasNext();) {
                    // tmpblsize counts each type visited and is lowered for each type removed, so
                    // it ends as the number of types kept.
                    tmpblsize++;
                    BlackoutTargetType btype = btypes.get(k1.next());
                    Map<String, BlackoutTarget> btargets = btype.getTargets();

                    for (Iterator<String> k2 = btargets.keySet().iterator(); k2.hasNext();) {
                        boolean removedEvent = false;
                        BlackoutTarget btarget = btargets.get(k2.next());

                        Map<String, BlackoutEvent> btevents = btarget.getEvents();
                        for (Iterator<String> k3 = btevents.keySet().iterator(); k3.hasNext();) {
                            BlackoutEvent btevent = btevents.get(k3.next());
                            if (maxDate.after(btevent.getEndDate())) {
                                TFACLogger.handlerlogger.info("removeExpired removing expired blackout hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target: " + btarget.getTarget() + " event: " + btevent.getEvent() + " end date : " + btevent.getEndDate());
                                // Removing through the iterator avoids
                                // ConcurrentModificationException on the event map.
                                k3.remove();
                                removedEvent = true;
                            } else {
                                TFACLogger.handlerlogger.debug("removeExpired no expired blackout hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target: " + btarget.getTarget() + " event: " + btevent.getEvent() + " end date : " + btevent.getEndDate());
                            }
                        }

                        if (removedEvent) {
                            TFACLogger.handlerlogger.debug("removeExpired events left, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target: " + btarget.getTarget() + " event size : " + btevents.size());
                            if (btevents.isEmpty()) {
                                TFACLogger.handlerlogger.debug("removeExpired removing target, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target: " + btarget.getTarget());
                                //target is empty - remove
                                k2.remove();
                            } else {
                                TFACLogger.handlerlogger.debug("removeExpired updating target, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target: " + btarget.getTarget());
                                //update target whether event update
                                btargets.get(btarget.getTarget()).setEvents(btevents);
                            }

                        }
                    }
                    TFACLogger.handlerlogger.debug("removeExpired targets left, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType() + " target size: " + btargets.size());
                    if (btargets.isEmpty()) {
                        TFACLogger.handlerlogger.debug("removeExpired removing type, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType());
                        //type is empty - update
                        k1.remove();
                        tmpblsize--;
                    } else {
                        TFACLogger.handlerlogger.debug("removeExpired updating type, hostname: " + hostEntry.getNode() + " type: " + btype.getTargetType());
                        btypes.get(btype.getTargetType()).setTargets(btargets);
                    }
                }
                TFACLogger.handlerlogger.debug("removeExpired types left, hostname: " + hostEntry.getNode() + ", type size : " + btypes.size());

                if (btypes.isEmpty()) { //empty or not
                    TFACLogger.handlerlogger.debug("removeExpired removing blackout entity hostname: " + hostEntry.getNode());
                    // A host whose types were all pruned loses its record; otherwise the trimmed
                    // record is written back.
                    da.pIdx.delete(txn, hostEntry.getNode());
                } else {
                    TFACLogger.handlerlogger.debug("removeExpired updating blackout entity hostname: " + hostEntry.getNode());
                    da.pIdx.put(txn, hostEntry);

                }
                TFACLogger.handlerlogger.debug("removeExpired blackout type size : " + tmpblsize + " for entity: " + hostEntry.getNode());

                if (hostEntry.getNode().equalsIgnoreCase(Global.myhostname)) {
                    // A local record that is deleted outright leaves size at its old value, since
                    // only visited records update it.
                    size = tmpblsize;
                }
            } //end loop entity of hosts

            txn.commit();
            txn = null;

        } catch (Exception e) {
            TFACLogger.handlerlogger.error("removedExpired exception has been reached: " + e.getMessage(), e);
            if (txn != null) {
                txn.abort();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Virtual blackouts use isExpired with no grace period.
        removeExpiredVirtualBlackouts();
    }

    public static boolean isValidBlackout(EventMapEntity ev) {
        // Returns true when the event's file belongs to a component or database blacked out on the
        // local host for a matching event name, the event came before the blackout ends, and
        // docollection is off. Otherwise, including on any exception, it returns false.
        boolean blackout = false;

        //Event string filter only works on the local node
        if (ev == null) {
            TFACLogger.handlerlogger.debug("isValidBlackout eventMapEntity is null");
            return blackout;
        }

        //Remove expired
        Blackout.removeExpired();

        try {
            String component = null;
            String database = null;
            if (ev == null || ev.getFileName() == null) {
                TFACLogger.handlerlogger.debug("isValidBlackout eventMapEntity file name is null");
                return blackout;
            }
            //fileentity
            FileEntityDA da = new FileEntityDA();
            // The file record supplies component and database. If it is missing, both stay null
            // and only a HOST blackout can apply.
            FileEntity fe = da.pIdx.get(ev.getFileName());

            if (fe != null) {
                //Getting Component
                component = fe.getComponent();
                database = fe.getDatabase();
            } else {
                TFACLogger.handlerlogger.info("isValidBlackout fileEntity: " + ev.getFileName() + " not found");
            }

            TFACLogger.handlerlogger.debug("isValidBlackout eventMapEntity component: " + component);
            TFACLogger.handlerlogger.debug("isValidBlackout eventMapEntity database: " + database);

            //rename rdbms to database, the blackout type name
            if (component != null && component.equalsIgnoreCase("RDBMS")) {
                // Stored database blackouts use type DATABASE, so the component name RDBMS is
                // translated to it.
                component = "DATABASE";
                TFACLogger.handlerlogger.debug("isValidBlackout component updated: " + component);
            }

            BlackoutEntityDA blackoutDA = new BlackoutEntityDA();
            String hostname = Global.myhostname;
            BlackoutEntity blentity = blackoutDA.pIdx.get(hostname);

            //check if host if blacout
            if (blentity == null) {
                TFACLogger.handlerlogger.debug("isValidValidBlackout blackout entity not found hostname: " + hostname);
                return blackout;
            }

            //host or component or database
            BlackoutTargetType bt = blentity.getTargetTypes().get("HOST");
            // bt is checked first as the HOST type and ct second as the component's type.
            BlackoutTargetType ct = (component != null) ? blentity.getTargetTypes().get(component.toUpperCase()) : null;

            //if type host is not blackout
            if (bt == null && component != null) {
                // Without a HOST blackout, the search starts directly at the component type.
                bt = ct;
            }

            //found something related with host or component to apply blackout
            if (bt != null) {
                // Runs at most two passes, HOST then the component type, stopping early once a
                // blackout is found.
                do {
                TFACLogger.handlerlogger.debug("isValidBlackout blackout found hostname: hostname: " + hostname + " type: " + bt.getTargetType());

                for (BlackoutTarget b : bt.getTargets().values()) {
                    TFACLogger.handlerlogger.debug("isValidBlackout blackout found hostname: " + hostname + " type: " + bt.getTargetType() + " target: " + b.getTarget());

                    // A target applies if it is ALL, the component name or the database name. For
                    // example, database orcl matches a DATABASE blackout on target ORCL.
                    if (b.getTarget().equals("ALL") || (component != null && b.getTarget().equals(component.toUpperCase())) || (database != null && b.getTarget().equals(database.toUpperCase()))) {
                        String eventStr = ev.getStr();

                        TFACLogger.handlerlogger.debug("isValidBlackout event string : " + eventStr);
                        TFACLogger.handlerlogger.debug("isValidBlackout blackout events : " + b.getEvents().keySet());

                        for (BlackoutEvent be : b.getEvents().values()) {
                            TFACLogger.handlerlogger.debug("isValidBlackout blackout event : " + be.getEvent() + ", end Date : " + be.getEndDate());

                            //check expiry
                            if (ev.getInstantTime().isBefore(be.getEndDate().toInstant())) {

                                //check if event string contains event in blackout
                                if (eventStr.toUpperCase().indexOf(be.getEvent()) != -1 || be.getEvent().equals("ALL")) {
                                    TFACLogger.handlerlogger.debug("isValidBlackout event string matches blackout event : " + be.getEvent());
                                    TFACLogger.handlerlogger.debug("isValidBlackout blackout docollection flag : " + be.doCollection());

                                    // A match with docollection set does not count but keeps
                                    // scanning; a later matching event without docollection can
                                    // still return true.
                                    if (be.doCollection()) {
                                        TFACLogger.handlerlogger.debug("isValidBlackout setting status to false as docollection is true");
                                        blackout = false;
                                    } else {
                                        blackout = true;
                                        break;
                                    }

                                }
                            }
                        }

                        if (blackout) { //found and do not continue
                            break;
                        }
                    }
                } //check target
                // After the HOST pass it moves on to ct, which may be null. After a pass on ct, or
                // once a blackout is found, the loop ends.
                bt = (blackout || bt == ct) ? null : ct;
                } while (bt != null);

            } else {
                TFACLogger.handlerlogger.debug("isValidBlackout blackout not found hostname: " + hostname + " type/component: " + component);
                return blackout;
            }

        } catch (Exception e) {
            TFACLogger.handlerlogger.error("isValidBlackout exception has been reached: " + e.getMessage(), e);
            blackout = false;
        }

        if (blackout) {
            TFACLogger.handlerlogger.info("isValidBlackout is set for event string : " + ev.getStr());
        } else {
            TFACLogger.handlerlogger.debug("isValidBlackout not set for event string : " + ev.getStr());
        }

        return blackout;
    }

    public static BlackoutInformation getNonExpiredEventByEventName(String targetType, String target,
            String eventString, String hostname) {
        BlackoutInformation retVal = null;
        String pTargetType;
        String pTarget;
        String pEventString;
        BlackoutEntityDA da = new BlackoutEntityDA();

        if (targetType != null) {
            pTargetType = targetType.toUpperCase();
        } else {
            pTargetType = "HOST";
        }

        if (target != null) {
            pTarget = target.toUpperCase();
        } else {
            pTarget = "ALL";
        }

        if (eventString != null) {
            pEventString = eventString.toUpperCase();
        } else {
            pEventString = "";
        }

        if (hostname == null) {
            hostname = Global.myhostname;
            TFACLogger.handlerlogger.info("getNonExpiredEventByEventName hostname can't be Null, setting by default as localhost."
                    + "type: " + pTargetType
                    + " target: " + pTarget
                    + "eventStr: " + pEventString
                    + " hostname: " + hostname
            );
        }

        try {
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                BlackoutTargetType btyType = tfaBlackoutEntity.getTargetTypes().get(pTargetType);
                if (btyType != null) {
                    BlackoutTarget btTarget = btyType.getTargets().get(pTarget);
                    if (btTarget != null) {
                        for (String key : btTarget.getEvents().keySet()) {
                            BlackoutEvent bEvent = btTarget.getEvents().get(key);
                            // Matching is substring-based: the stored event name must occur in the
                            // event string, or be ALL.
                            if (pEventString.indexOf(bEvent.getEvent()) != -1 || bEvent.getEvent().equals("ALL")) {
                                //we have a match check if its not expired
                                if (!bEvent.isExpired()) {
                                    TFACLogger.handlerlogger.debug("getNonExpiredEventByEventName found blackout event: "
                                            + "type: " + pTargetType
                                            + " target: " + pTarget
                                            + " hostname: " + hostname
                                            + " event: " + bEvent.getEvent()
                                    );

                                    retVal = new BlackoutInformation(bEvent, pTarget, pTargetType);
                                    break;
                                }
                            }
                        }
                    }

                    //special case when ALL is blacked out ...
                    String PDBBlTarget = "ALL";
                    if (pTargetType.equals("PDB")) {
                        // For PDB targets the ALL form keeps the container, so "PDB1_CDBNAME_CDB1"
                        // checks "ALL_CDBNAME_CDB1". A PDB target without _CDBNAME_ throws here,
                        // and the catch below hands over to the virtual check.
                        PDBBlTarget = "ALL" + "_CDBNAME_" + pTarget.split("_CDBNAME_")[1]; //handle ALL
                    }
                    // This check runs even when the exact target matched, and a match here
                    // replaces retVal with the ALL target's event.
                    BlackoutTarget btTargetPDB = btyType.getTargets().get(PDBBlTarget);
                    if (btTargetPDB != null) {
                        for (String key : btTargetPDB.getEvents().keySet()) {
                            BlackoutEvent bEvent = btTargetPDB.getEvents().get(key);
                            if (pEventString.indexOf(bEvent.getEvent()) != -1 || bEvent.getEvent().equals("ALL")) {
                                //we have a match check if its not expired
                                if (!bEvent.isExpired()) {
                                    TFACLogger.handlerlogger.debug("getNonExpiredEventByEventName found blackout event: "
                                            + "type: " + pTargetType
                                            + " target: " + PDBBlTarget
                                            + " hostname: " + hostname
                                            + " event: " + bEvent.getEvent()
                                    );
                                    retVal = new BlackoutInformation(bEvent, PDBBlTarget, pTargetType);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("getNonExpiredEventByEventName exception has been reached: " + e.getMessage(), e);
        }

        // check virtual blackouts
        if (null == retVal && virtualBlackouts.containsKey(pTargetType + "|" + pTarget)) {
            BlackoutEvent event = virtualBlackouts.get(pTargetType + "|" + pTarget);

            if (pEventString.indexOf(event.getEvent()) != -1 || event.getEvent().equals("ALL")) {
                //we have a match check if its not expired
                if (!event.isExpired()) {
                    retVal = new BlackoutInformation(event, pTarget, pTargetType);
                }
            }
        }
        return retVal;
    }

    public static BlackoutInformation getNonExpiredAvailabilityEventByTarget(String targetType, String target, String hostname) {
        // Finds a non-expired blackout with event ALL or AVAILABILITY, trying in turn the exact
        // target, a tablespace target without its PDB part, the ALL target for the type, and
        // finally virtual blackouts. Null arguments default to HOST, ALL and the local host.
        BlackoutInformation retVal = null;
        String pTargetType;
        String pTarget;
        BlackoutEntityDA da = new BlackoutEntityDA();

        if (targetType != null) {
            pTargetType = targetType.toUpperCase();
        } else {
            pTargetType = "HOST";
        }

        if (target != null) {
            pTarget = target.toUpperCase();
        } else {
            pTarget = "ALL";
        }

        if (hostname == null) {
            hostname = Global.myhostname;
            TFACLogger.handlerlogger.info("getNonExpiredAvailabilityEvent hostname can't be null, setting by default as localhost."
                    + "type: " + pTargetType
                    + " target: " + pTarget
                    + " hostname: " + hostname
            );
        }

        try {
            BlackoutEntity tfaBlackoutEntity = da.pIdx.get(hostname);

            if (tfaBlackoutEntity != null) {
                BlackoutTargetType btyType = tfaBlackoutEntity.getTargetTypes().get(pTargetType);
                if (btyType != null) {
                    //check for the requested target
                    BlackoutTarget btTarget = btyType.getTargets().get(pTarget);

                    //check for pdb tablespace
                    if (null == btTarget && pTargetType.equals("PDB_TABLESPACE")) {
                        // A PDB tablespace target falls back to its container-level form, so
                        // "TBS1_CDBNAME_CDB1_PDBNAME_PDB1" also matches a blackout set on
                        // "TBS1_CDBNAME_CDB1". When found, pTarget takes that form, for the result
                        // and the virtual key too.
                        String pdbTbsTarget = pTarget.split("_PDBNAME_")[0];
                        btTarget = btyType.getTargets().get(pdbTbsTarget);

                        //found
                        if (null != btTarget) {
                            pTarget = pdbTbsTarget;
                        }
                    }

                    if (btTarget != null) {
                        for (BlackoutEvent bEvent : btTarget.getEvents().values()) {
                            if (!bEvent.isExpired() && (bEvent.getEvent().equals("ALL") || bEvent.getEvent().equals("AVAILABILITY"))) {
                                TFACLogger.handlerlogger.debug("getNonExpiredAvailabilityEvent found availability event:  "
                                        + "type: " + pTargetType
                                        + " target: " + pTarget
                                        + " hostname: " + hostname
                                        + " event: " + bEvent.getEvent()
                                );
                                retVal = new BlackoutInformation(bEvent, pTarget, pTargetType);
                                break;
                            }
                        }
                    }
                }
            }
            // The ALL fallback runs only when no exact or tablespace match was found.
            if (null == retVal) {

                //special case when ALL is blacked out...
                String PDBBlTarget = "ALL";
                if (pTargetType.equals("PDB") || pTargetType.equals("PDB_TABLESPACE") || pTargetType.equals("DB_TABLESPACE")) {
                    // PDB and tablespace targets must contain _CDBNAME_ or the split throws into
                    // the catch. "TBS1_CDBNAME_CDB1_PDBNAME_PDB1" gives
                    // "ALL_CDBNAME_CDB1_PDBNAME_PDB1", trimmed below to "ALL_CDBNAME_CDB1".
                    PDBBlTarget = "ALL" + "_CDBNAME_" + pTarget.split("_CDBNAME_")[1]; //handle ALL
                }

                //check for target = ALL
                tfaBlackoutEntity = da.pIdx.get(hostname);

                if (tfaBlackoutEntity != null) {
                    BlackoutTargetType btyType = tfaBlackoutEntity.getTargetTypes().get(pTargetType);

                    if (btyType != null) {
                        BlackoutTarget btTargetPDB = btyType.getTargets().get(PDBBlTarget);

                        //check for pdb tablespace
                        if (null == btTargetPDB && pTargetType.equals("PDB_TABLESPACE")) {
                            String pdbTbsTarget = PDBBlTarget.split("_PDBNAME_")[0];
                            btTargetPDB = btyType.getTargets().get(pdbTbsTarget);
                            if (null != btTargetPDB) {
                                PDBBlTarget = pdbTbsTarget;
                            }
                        }

                        if (btTargetPDB != null) {
                            for (BlackoutEvent bEvent : btTargetPDB.getEvents().values()) {
                                if (!bEvent.isExpired() && (bEvent.getEvent().equals("ALL") || bEvent.getEvent().equals("AVAILABILITY"))) {
                                    TFACLogger.handlerlogger.debug("getNonExpiredAvailabilityEvent found availability event:  "
                                            + "type: " + pTargetType
                                            + " target: " + PDBBlTarget
                                            + " hostname: " + hostname
                                            + " event: " + bEvent.getEvent()
                                    );
                                    retVal = new BlackoutInformation(bEvent, PDBBlTarget, pTargetType);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TFACLogger.handlerlogger.error("getNonExpiredAvailabilityEvent exception has been reached: " + e.getMessage(), e);
        }

        // check virtual blackouts
        if (null == retVal && virtualBlackouts.containsKey(pTargetType + "|" + pTarget)) {
            BlackoutEvent event = virtualBlackouts.get(pTargetType + "|" + pTarget);

            if (!event.isExpired() && (event.getEvent().equals("ALL") || event.getEvent().equals("AVAILABILITY"))) {
                retVal = new BlackoutInformation(event, pTarget, pTargetType);
            }
        }

        return retVal;
    }

    /**
     * A blackout event together with the type and target under which it was found, which can be
     * ALL or a shortened tablespace target rather than the one requested.
     */
    public static class BlackoutInformation extends BlackoutEvent {

        private String targetType;
        private String target;

        BlackoutInformation(BlackoutEvent be,
                String target, String targetType) {

            // Copies the event's name, dates, reason and docollection flag into this object.
            super(be.getEvent(), be.getStartDate(), be.getEndDate(),
                    be.getReason(), be.doCollection());

            this.target = target;
            this.targetType = targetType;
        }

        BlackoutInformation(String event, Date startDate, Date endDate,
                String reason, boolean docollection, String target, String targetType) {
            super(event, startDate, endDate, reason, docollection);
            this.target = target;
            this.targetType = targetType;
        }

        public String getTargetType() {
            return targetType;
        }

        public String getTarget() {
            return target;
        }

        /**
         * Active until the end date has passed; the start date is not checked, and an end equal to
         * now still counts as active.
         */
        public boolean isActive() {
            Date currDate = new Date();
            if (currDate.after(this.getEndDate())) {
                return false;
            }
            return true;
        }
    }
}
