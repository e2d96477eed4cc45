/*
 * Builds health records for the TFA collector processes and for the telemetry health of the other
 * nodes. The local process writes its own "CheckOK!"-prefixed, "!"-separated line, and
 * checkTFAMainInAllNodes writes further lines into the same writer. Each line becomes a RUNNING or
 * NOT RUNNING record keyed by host plus "CollectorHealth", and all of these are indexed in memory
 * after the remote loop. For every other host in TFA, a "dumpcache" action fetches its tfa_health
 * JSON, and one record per host is upserted, filled with -1 defaults whenever the reply cannot be
 * used.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class CollectorHealthHandler extends TFAQueryLucene implements  TFAHandler {
    public static void execute(String handler) {
        Global.dbUtlHandlerHash.put(handler,"running");

        // format date to store unique timestamp.
        String nowAsISO = dateFormat.get().format(new java.util.Date());
        List<HashMap> recordList = new ArrayList<HashMap>();
        HashMap<String, HashMap<String, String>> recordMap = new HashMap<String, HashMap<String, String>>();
        String pid = Utilities.getPidOfTFAMain();
        // Port of this host, looked up by host name in the global port mapping.
        int port = (Integer) Global.getPortMapping().get(Global.myhostname);
        String portStr = Integer.toString(port);
        String buildid = Properties.getTFABuildID();
        String inventoryStatus = InventoryRun.getInventoryStatus();
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // Line layout is CheckOK!host!pid!port!version!buildid!inventoryStatus. The record below
        // reads fields 1 to 5 of each line.
        printWriter.println("CheckOK!"+Global.myhostname+"!"+ pid +"!"+ portStr + "!" + Properties.tfaVersion+ "!" + buildid + "!" + inventoryStatus);
        Utilities.checkTFAMainInAllNodes(printWriter);

        String result = stringWriter.toString();
        TFACLogger.handlerlogger.debug("CollectorHealth: Result remote query: " + result);

        if(result != null) {
            HashMap<String, String> map = null;
            // Each output line becomes one record. A line whose first field is not "checkok" (in
            // any case) gives a NOT RUNNING record that keeps only field 1 as the host name.
            for (String i : result.split("\n")) {
                map = new HashMap<String, String>();
                String[] record = i.split("!");

                if (record[0].equalsIgnoreCase("checkok")) {
                    // formats the record
                    map.put("data_type", handler);
                    map.put("hostname", record[1]);
                    map.put("status", "RUNNING");
                    map.put("pid", record[2]);
                    map.put("port", record[3]);
                    map.put("version", record[4]);
                    map.put("buildid", record[5]);
                    map.put("timestamp", nowAsISO);
                } else {
                    // formats the record
                    map.put("data_type", handler);
                    map.put("hostname", record[1]);
                    map.put("status", "NOT RUNNING");
                    map.put("timestamp", nowAsISO);
                }

                // add formatted record to document for indexing.
                recordList.add(map);
                // A second line for the same host replaces the earlier record under this key.
                String key = record[1] + "CollectorHealth";
                recordMap.put(key, map);
            }
        }

        // Adds the TFA Telemetry Health data of the remote nodes
        String flag = "tfa_health";
        String action = "dumpcache";
        String done = "DONE";
        String fail = "FAIL";
        for(String tmpHost : TFAHost.getHostsInTFA()) {
            // The local node is skipped; only remote hosts are asked for their telemetry health.
            if(!tmpHost.equals(Global.myhostname)) {
                boolean errorOccured = false;
                HashMap<String, String> tempRow = new HashMap<String, String>();
                StringWriter newStringWriter = new StringWriter();
                PrintWriter newPrintWriter = new PrintWriter(newStringWriter);
                RemoteUtil.performActionsInNode(flag,
                        newPrintWriter, action, done, fail, true, tmpHost);
                String returnPayload = newStringWriter.toString();
                TFACLogger.handlerlogger.debug("TFA_Health: Result remote query: " + returnPayload);
                // Only a payload that begins with "{" is parsed. Empty or other replies take the
                // error path and get default values.
                if (!returnPayload.isEmpty() && returnPayload.startsWith("{")) {
                    try {
                        JsonReader jsonReader = Json.createReader(new StringReader(returnPayload));
                        JsonObject jsonObj = jsonReader.readObject();

                        jsonReader.close();
                        // An empty array makes getJsonObject(0) throw. That is caught below and
                        // leads to the -1 defaults.
                        if (jsonObj.getJsonArray(flag) != null && jsonObj.getJsonArray(flag).getJsonObject(0) != null) {
                            JsonArray dataArray = jsonObj.getJsonArray(flag);
                            for (int i = 0; i < dataArray.size(); i++) {
                                JsonObject data = dataArray.getJsonObject(i);
                                // Uses the first entry for this host. The -1 defaults are written
                                // first and then overwritten by every key the entry carries. A
                                // non-string value makes getString throw, which sends the row to
                                // the error path. If no entry names this host, tempRow stays empty
                                // and is upserted that way.
                                if (data.getString("hostname").equals(tmpHost)) {
                                    tempRow.put("data_type", flag);
                                    tempRow.put("hostname", tmpHost);
                                    tempRow.put("repository_status", "-1");
                                    tempRow.put("repository_pct_used", "-1");
                                    tempRow.put("scanner_status", "-1");
                                    tempRow.put("dduHandler", "-1");
                                    tempRow.put("exceptions_status", "-1");
                                    tempRow.put("timestamp", nowAsISO);

                                    data.keySet().forEach(k -> tempRow.put(k, data.getString(k)));
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        TFACLogger.handlerlogger.error("TFA_Health: Node " + tmpHost + " Response: "
                                + returnPayload + " is not a valid json. Setting record as unsuccessful one.");
                        StringWriter exceptionWriter = new StringWriter();
                        PrintWriter newPrintWrite = new PrintWriter(exceptionWriter);
                        e.printStackTrace(newPrintWrite);
                        TFACLogger.handlerlogger.error("Unknown status for Collector Health in node: " + tmpHost
                                + " StackTrace: " + exceptionWriter.toString());
                        errorOccured = true;
                    }
                } else {
                    TFACLogger.handlerlogger.error("Response from remote host: " + returnPayload);
                    errorOccured = true;
                }

                // If above code in try block failed for any reason then tempRow
                // will never get populated, hence calling it again for any such case.
                if(errorOccured) {
                    tempRow.put("data_type", flag);
                    tempRow.put("hostname", tmpHost);
                    tempRow.put("repository_status", "-1");
                    tempRow.put("repository_pct_used", "-1");
                    tempRow.put("scanner_status", "-1");
                    tempRow.put("dduHandler", "-1");
                    tempRow.put("exceptions_status", "-1");
                    tempRow.put("timestamp", nowAsISO);
                }
                // One record per remote host, stored under loop key "tfa_health" with key host
                // plus "TFATelemetryHealthData". A new run replaces the earlier record.
                TelemetryHandler.upsertInMem(flag, tmpHost + "TFATelemetryHealthData", tempRow);
            }
        }
        // Only recordMap is indexed here; the same maps also sit in recordList.
        TFAHandler.indexInMem("CollectorHealthHandler",handler, recordMap);
        Global.dbUtlHandlerHash.put(handler,"");
    }
}
