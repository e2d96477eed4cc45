/*
 * Collects ASM disk group space figures for the local host and stores them as in-memory telemetry
 * records. execute first requires an "asm_diskgroup" entry in Global.dbUtlCrsResourceHash. It then
 * finds the ASM instance SID and owner, either reused from Global or read from the local
 * "asm_instance" list, and saves them back to Global once both are valid. getDgSpaceInfo runs a
 * query as sysasm and turns each comma-separated output row into a map keyed
 * "host|ora.diskgroup.type|<resource name>". updateASMDgSpace upserts each of those maps under
 * every loop key of the disk group resource type.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class ASMDgSpaceHandler extends TFAQueryLucene implements TFAHandler {

    /**
     * Returns one map per parsed disk group row. Any exception from running or parsing the query
     * is swallowed, so a failed query gives an empty map, or the rows stored before the failure.
     */
    public static HashMap<String, HashMap<String,String>> getDgSpaceInfo(String crsHome, String sid, String oracleOwner) {
        HashMap<String, HashMap<String, String>> dgSpaceMap = new HashMap<String, HashMap<String, String>>();

        String hostname = Global.myhostname;
        String resTypeKey = "ora.diskgroup.type";
        // The settings turn off headings and paging and set a comma column separator, so each disk
        // group comes back as one comma-separated line. The second column is built as 'ora.' ||
        // name || '.dg' so it reads like a CRS resource name. nullif gives a null pct_used instead
        // of a division error when total_mb is 0.
        String sql = "set heading off;\\n" +
                "set tab off;\\n" +
                "set colsep ',';\\n" +
                "set pagesize 0;\\n" +
                "set linesize 32767;\n\n" +
                "set trimout on;\\n" +
                "select group_number, 'ora.' || name || '.dg' , state, type, total_mb, free_mb, required_mirror_free_mb, usable_file_mb, voting_files, round((1- (free_mb / nullif(total_mb, 0)))*100, 2) pct_used from v\\$asm_diskgroup order by 1;";
        // Ten capture groups, in the same order as the select list. Numeric columns accept a
        // leading minus sign. The last group accepts a decimal or nothing, so a null pct_used
        // still matches. For example, "1, ora.DATA.dg, MOUNTED, NORMAL, 10240, 5120, 0, 2560, N,
        // 50" yields groups "1", "ora.DATA.dg", … "50".
        String dgSpaceRegex = "(-?\\d+)\\s*,\\s*" +
                "([\\w\\.]+)\\s*,\\s*" +
                "(\\w+)\\s*,\\s*" +
                "(\\w+)\\s*,\\s*" +
                "(-?\\d+)\\s*,\\s*" +
                "(-?\\d+)\\s*,\\s*" +
                "(-?\\d+)\\s*,\\s*" +
                "(-?\\d+)\\s*,\\s*" +
                "(\\w+)\\s*,\\s*" +
                "(-?\\d*\\.?\\d*)";
        try {
            HashMap<String, String> map = null;
            String retval = TFADbUtlHelper.runSql(crsHome, sid, sql, "sysasm", oracleOwner);
            TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, retVal = "+retval);
            // The 10 passed here matches the number of capture groups in dgSpaceRegex.
            ArrayList<ArrayList<String>> groups =  TFADbUtlHelper.getNGroups(dgSpaceRegex, retval, 10);
            for ( ArrayList<String> group : groups ) {
                map = new HashMap<String, String>();
                map.put("group_number", group.get(0));
                map.put("state", group.get(2));
                map.put("type", group.get(3));
                map.put("total_mb", group.get(4));
                map.put("free_mb", group.get(5));
                map.put("required_mirror_free_mb", group.get(6));
                map.put("usable_file_mb", group.get(7));
                map.put("voting_files", group.get(8));
                map.put("used_percent", group.get(9));
                map.put("name", group.get(1));
                // The name already carries the "ora." prefix and ".dg" suffix, giving keys such as
                // "host1|ora.diskgroup.type|ora.DATA.dg".
                String key = hostname + "|" + resTypeKey + "|" + map.get("name");
                TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, dg = "+map.get("name") + " = " + map.entrySet());
                dgSpaceMap.put(key, map);
            }
        } catch (Exception e) {
        }
        return dgSpaceMap;
    }

    public static void execute(String handlerName) {
        TFACLogger.handlerlogger.debug("Entering handler: " + handlerName);
        TFAHandler.setHandlerLastHealthyRun(handlerName, true);

        // Returns before the handler is marked running and before its resource flag is set, so
        // nothing is recorded for this run.
        if(!Global.dbUtlCrsResourceHash.containsKey("asm_diskgroup")) {
            TFACLogger.handlerlogger.debug("No ASM Diskgroup data to consume yet. Exiting: " + handlerName);
            return;
        }

        HashMap<String, HashMap<String,String>>  dgSpaceMap = new HashMap<String, HashMap<String,String>> ();
        Global.dbUtlHandlerHash.put(handlerName, "running");

        String hostname = Global.myhostname;
        String oracleSid = "", oracleOwner = "";
        boolean isDiskGroupDataPresent = false;
        String crsHome = Properties.getCRSHome();

        // Reuses the SID and owner saved by an earlier run. Null, empty or "error" values count as
        // unset and force a new lookup.
        if(Global.dbUtlAsmDiskgroupSetup) {
            oracleOwner = Global.dbUtlOracleOwnerAsm;
            oracleSid = Global.dbUtlOracleSidAsm;
            if(oracleOwner != null && !oracleOwner.isEmpty() && !oracleOwner.equalsIgnoreCase("error") && oracleSid != null && !oracleSid.isEmpty() && !oracleSid.equalsIgnoreCase("error")) {
                isDiskGroupDataPresent = true;
            }
        }

        if(!isDiskGroupDataPresent){
            // Takes the first ASM instance record whose last_server is this host. If none matches,
            // asmRecord stays an empty map: the SID becomes "error", and the null acl makes the
            // matcher throw, which turns the owner into "error".
            List<HashMap<String,String>> asmList = TelemetryHandler.popLocalList("asm_instance");
            Iterator<HashMap<String,String>> iter = asmList.iterator();
            TFACLogger.handlerlogger.debug("Fetched asmList :"+asmList.size());
            HashMap<String, String> asmRecord = new HashMap<String, String>();
            while(iter.hasNext()) {
                HashMap<String, String> asmInst = iter.next();

                if (asmInst.get("last_server").equals(hostname)) {
                    asmRecord = asmInst;
                    break;
                }
            }

            boolean isCrsHome = false;
            // The CRS home must be an existing directory. Otherwise the SID and owner stay empty
            // and fail the check below.
            File f = new File(crsHome);
            if (f.isDirectory()){
                isCrsHome = true;
            }

            try {
                if (isCrsHome && asmRecord != null) {
                    TFACLogger.handlerlogger.debug("Processing ASMDiskgroupHandler, asmRecords = "+asmRecord.toString());
                    oracleSid = asmRecord.get("oracle_sid");
                    if (oracleSid == null) {
                        oracleSid = "error";
                    } else if (oracleSid != null && oracleSid.length() == 0) {
                        oracleSid = "error";
                    }

                    oracleOwner=asmRecord.get("acl");
                    try {
                        // An acl such as "owner:grid:rwx,pgrp:asmdba:r--" gives "grid". When
                        // nothing matches, oracleOwner keeps the whole acl string.
                        Pattern p = Pattern.compile("owner:(\\w+):.*");
                        Matcher m = p.matcher(oracleOwner);
                        if (m.find()) {
                            oracleOwner = m.group(1);
                        }
                    } catch(Exception e){
                        oracleOwner="error";
                    }
                }
            } catch(Exception e) {
                oracleSid = "error";
                oracleOwner = "error";
            }
            isDiskGroupDataPresent = true;
            // Saves the pair in Global only when both are usable, so later runs skip this lookup.
            // Otherwise no query runs this time.
            if(oracleOwner != null && !oracleOwner.isEmpty() && !oracleOwner.equalsIgnoreCase("error") && oracleSid != null && !oracleSid.isEmpty() && !oracleSid.equalsIgnoreCase("error")) {
                Global.dbUtlOracleOwnerAsm = oracleOwner;
                Global.dbUtlOracleSidAsm = oracleSid;
                Global.dbUtlAsmDiskgroupSetup = true;
            } else {
                isDiskGroupDataPresent = false;
            }
        }
        TFACLogger.handlerlogger.debug("ASM - oracle_sid : " + oracleSid + " asm_owner : " + oracleOwner);
        if(isDiskGroupDataPresent) {
            dgSpaceMap = getDgSpaceInfo(crsHome, oracleSid, oracleOwner);
        }

        // Called even when the map is empty, in which case nothing is upserted.
        updateASMDgSpace(dgSpaceMap);

        // mark resource property as true to indicate that it has got data and the data has been put
        Global.dbUtlCrsResourceHash.put(handlerName, "true");
        Global.dbUtlHandlerHash.put(handlerName, "");
    }

    //<record ora.<dg_name>.dg, diskgroup, space_percent, state, type, total, free> ...</record>
    public static void updateASMDgSpace(HashMap<String, HashMap<String,String>> dgSpaceMap) {
        // Each disk group record is upserted once for every loop key of "ora.diskgroup.type". A
        // failed upsert is only logged.
        for (String k : dgSpaceMap.keySet()) {
            for ( String l : CrsResource.getLoopKeys("ora.diskgroup.type") ) {
                HashMap<String,String> doc = dgSpaceMap.get(k);
                boolean isIndexOK = TelemetryHandler.upsertInMem(l, k,doc);

                if(isIndexOK){
                    TFACLogger.handlerlogger.debug("ASMDgSpaceHandler Record indexed. loopKey = " + l + ". recordKey =  " + k + ".entrySet() : " + doc.entrySet());
                } else {
                    TFACLogger.handlerlogger.debug("ASMDgSpaceHandler Record not indexed. loopKey = " + l + ". recordKey = " + k + ".entrySet() : " + doc.entrySet());
                }

            }
        }
    }
}
