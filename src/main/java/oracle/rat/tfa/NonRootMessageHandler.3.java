package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventQueryRequest;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable {
    String myhostname = Properties.getHostName();

    private void dumpRemoteInventoryLocation(final PrintWriter writer, final String hostname) {
        String requestCommand = this.myhostname + ":" + "getInventoryLocation" + ":" + hostname;
        if (!hostname.equals(this.myhostname)) {
            final List<String> hosts = new ArrayList<String>();
            hosts.add(hostname);
            this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
        }
    }

    private void dumpRemoteRepositoryLocation(final PrintWriter writer, final String hostname) {
        String requestCommand = this.myhostname + ":" + "getRepositoryLocation" + ":" + hostname;
        if (!hostname.equals(this.myhostname)) {
            final List<String> hosts = new ArrayList<String>();
            hosts.add(hostname);
            this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
        }
    }

    private void dumpInventoryRunStatsInAllNodes(final PrintWriter writer) {
        final String requestCommand = this.myhostname + ":" + "printinvrunstat";
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    private void setConfigInAllNodes(final PrintWriter writer, final String configParams) {
        final String requestCommand = this.myhostname + ":" + "setconfig" + ":" + configParams;
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    private void printLogInAllNodes(final PrintWriter writer) {
        final String requestCommand = this.myhostname + ":" + "printlog";
        this.processRequestOnRemoteNodes(writer, requestCommand);
    }

    private void doSearchInAllNodes(final PrintWriter writer, final String host_tnt) {
        String requestCommand = this.myhostname + ":" + "searchusingtnt";
        String srchWithHost = null;
        if (host_tnt != null) {
            requestCommand = requestCommand + ":" + host_tnt;
            // the eighth '~'-separated field restricts the search to the hosts it names
            srchWithHost = host_tnt.split("~", -1)[7].trim();
        }
        final List<String> hostList = TFAHost.getHostsInTFA();
        final List<String> hosts = new ArrayList<String>();
        for (final String hi : hostList) {
            if (srchWithHost == null || srchWithHost.equals("")) {
                hosts.add(hi);
            }
            else if (srchWithHost.indexOf(hi) >= 0) {
                hosts.add(hi);
            }
        }
        this.processRequestOnRemoteNodes(writer, requestCommand, hosts);
    }

    public String getTFAHome(final String hostname) {
        final String requestCommand = this.myhostname + ":" + "printtfahome";
        String ret_tfa_home;
        ret_tfa_home = this.processRequestOnRemoteNode(hostname, requestCommand);
        TFACLogger.logger.debug("TFA HOME in getTFAHome : " + ret_tfa_home);
        return ret_tfa_home;
    }

    private void initiateZipTransferUsingTag(final String hostname, final String tag, final PrintWriter outputWriter) {
        final String srcFile = this.getCommandFromTag(tag);
        if (srcFile == null) {
            return;
        }
        final long size = new File(srcFile).length();
        final String requestCommand = this.myhostname + ":" + "zipreadyfortransferusingtag" + ":" + tag + ":" + size;
        TFACLogger.logger.debug("Making secure socket connection to " + hostname);
        TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
        try (final SSLSocket sslsocket = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);) {
            if (sslsocket == null) {
                outputWriter.println("Connection refused!" + hostname);
                return;
            }
            try (final PrintWriter remoteWriter = new PrintWriter(sslsocket.getOutputStream(), true);) {
                remoteWriter.println(requestCommand);
            }
            catch (IOException e) {
                TFACLogger.logger.error("IOException while sending request : " + e.getMessage(), e);
            }
        }
        catch (IOException e2) {
            TFACLogger.logger.error("IOException in sending message that file is ready for transfer");
        }
    }

    private boolean checkDbExistence(final String dbNodeName, final String client) {
        final String[] dbNodeNameSplit = dbNodeName.trim().split(":");
        final String database = dbNodeNameSplit[0];
        String[] hosts = null;
        if (dbNodeNameSplit.length > 1 && dbNodeNameSplit[1] != null && !dbNodeNameSplit[1].equals("")) {
            hosts = dbNodeNameSplit[1].split(",");
            for (final String h : hosts) {
                TFACLogger.logger.debug("checkDbExistence : " + h);
            }
        }
        TFACLogger.logger.debug("Checking for existence of database : " + database + " in nodes : " + hosts);
        boolean found = false;
        List<String> hostsList = null;
        if (hosts != null && hosts.length > 0) {
            hostsList = Arrays.asList(hosts);
        }
        if (hosts == null || (hostsList != null && (hostsList.contains("local") || hostsList.contains(this.myhostname)))) {
            final Vector<DirectoryMappingType> vDirMap = DirectoryMappings.getInstance().getDirectories();
            final Set<String> dbSet = new HashSet<String>();
            for (final DirectoryMappingType dirMap : vDirMap) {
                dbSet.add(dirMap.database);
            }
            if (dbSet.contains(database.toLowerCase()) || dbSet.contains(database.toUpperCase())) {
                found = true;
            }
            TFACLogger.logger.debug("Database in DirectoryMappings exists : " + found);
        }
        if (found) {
            return found;
        }
        String arg = "";
        if (hosts != null) {
            String hostnameToCheck = "";
            for (final String h2 : hosts) {
                if (!h2.equals("local")) {
                    hostnameToCheck = h2;
                    arg = database;
                    final String status = RemoteUtil.performActionsInNode(arg, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, hostnameToCheck);
                    TFACLogger.logger.debug("Database exists STATUS for " + database + " : " + status);
                    if (status.equals("DB EXISTS")) {
                        return true;
                    }
                }
            }
        }
        else if (client.equalsIgnoreCase(this.myhostname)) {
            EntityCursor<TFAHost> tfaHosts = null;
            final CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);
            try {
                tfaHosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
                for (final TFAHost h2 : tfaHosts) {
                    arg = database;
                    final String status = this.performActionsInNode(arg, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, h2.getHostname());
                    TFACLogger.logger.debug("Database exists STATUS: " + status);
                    if (status.equals("DB EXISTS")) {
                        found = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
                TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
            }
            finally {
                try {
                    tfaHosts.close();
                }
                catch (Exception ex) {
                    TFACLogger.logger.error("MessageHandler : Exception while closing the cursor in checkDbExistence");
                }
            }
        }
        return found;
    }

    private void sendCommandToRemoteHostPrint(final String hostname, final String command, final PrintWriter outputWriter, final String output, final String user) {
        TFACLogger.logger.debug("Sending command " + command + " to remote host : " + hostname);
        final String remoteCmmand = this.myhostname + ":" + "runcommandinhost" + ":" + "su " + user + " -c " + command + ":" + output;
        this.processRequestOnRemoteNode(hostname, outputWriter, remoteCmmand);
    }

    private void checkTagExistsInNodes(final PrintWriter writer, final String hosts, final String tag) {
        final String requestCommand = this.myhostname + ":" + "checktagexists" + ":" + tag;
        final List<String> hostList = Arrays.asList(hosts.split(" "));
        this.processRequestOnRemoteNodes(writer, requestCommand, hostList);
    }

    private String getInventoryRunStatus() {
        final String status = InventoryRun.getInventoryStatus();
        TFACLogger.logger.debug("Status of Inventory Run : " + status);
        return status;
    }

    private void addDirectoryInNodes(final String input, final PrintWriter outputWriter, final String nodeList) {
        final String requestCommand = this.myhostname + ":" + "adddirectory" + ":" + input;
        boolean thisHostAdded = false;
        final List<String> hostList = new ArrayList<String>();
        if (nodeList.equals("all")) {
            final List<String> hosts = TFAHost.getHostsInTFA();
            for (final String h : hosts) {
                hostList.add(h);
            }
        }
        else {
            final String[] hosts2 = nodeList.split(",");
            for (final String h2 : hosts2) {
                hostList.add(h2.trim());
            }
            if (!nodeList.contains(this.myhostname)) {
                thisHostAdded = true;
            }
        }
        this.processRequestOnRemoteNodes(outputWriter, requestCommand, hostList, thisHostAdded);
    }

    private void modifyDirectoryInNodes(final String input, final PrintWriter outputWriter, final String nodeList) {
        boolean thisHostAdded = false;
        final String requestCommand = this.myhostname + ":" + "modifydirectorypermission" + ":" + input;
        final List<String> hostList = new ArrayList<String>();
        if (nodeList.equals("all")) {
            final List<String> hosts = TFAHost.getHostsInTFA();
            for (final String h : hosts) {
                hostList.add(h);
            }
        }
        else {
            final String[] hosts2 = nodeList.split(",");
            for (final String h2 : hosts2) {
                hostList.add(h2.trim());
            }
            if (!nodeList.contains(this.myhostname)) {
                thisHostAdded = true;
            }
        }
        this.processRequestOnRemoteNodes(outputWriter, requestCommand, hostList, thisHostAdded);
    }

    private void writeErrorForHost(final String eventJsonInput, final String host, final PrintWriter outputWriter) {
        TFACLogger.alertlogger.info("Request  writeErrorForHost: " + eventJsonInput);
        final JsonReader jreader = Json.createReader(new StringReader(eventJsonInput));
        final JsonArray jeventlist = jreader.readArray();
        jreader.close();
        for (final JsonValue jeventobject : jeventlist) {
            final JsonObject jeventreqobj = (JsonObject)jeventobject;
            final String event_name = jeventreqobj.getString("name");
            TFACLogger.alertlogger.info("event_name writeErrorForHost : " + event_name);
            outputWriter.println(event_name + "_SEP_" + host + "_SEP_-1");
        }
    }

    private String createJsonResponse(final String output, final String eventJson) {
        TFACLogger.logger.info("Output from all nodes : " + output);
        String jsonReport = "";
        final String[] outLineList = output.split(",");
        final Map<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
        for (final String outLine : outLineList) {
            String str = outLine.replace("]", "");
            str = str.replace("[", "");
            if (str.indexOf("_SEP_") != -1) {
                final String name = str.split("_SEP_")[0].trim();
                final String host = '\"' + str.split("_SEP_")[1].trim() + '\"';
                final String eventResponse = host + ":" + '\"' + str.split("_SEP_")[2] + '\"';
                hashMap.putIfAbsent(name, new ArrayList<String>());
                hashMap.get(name).add(eventResponse);
            }
        }
        try {
            JsonReader jreader = null;
            jreader = Json.createReader(new StringReader(eventJson));
            final JsonArray jsonList = jreader.readArray();
            jreader.close();
            TFACLogger.alertlogger.info("jsonlist object createjson response: " + jsonList);
            for (final JsonValue value : jsonList) {
                final JsonObject jsonobj = (JsonObject)value;
                if (!jsonobj.containsKey("event_name") || !jsonobj.containsKey("hostname")) {
                    continue;
                }
                final String eventName = jsonobj.getString("event_name");
                final String jsonobjStr = jsonobj.toString();
                final ArrayList<String> input = hashMap.get(eventName);
                String outputJson = ",\"result\" : [";
                for (final String inp : input) {
                    outputJson += "{";
                    outputJson += inp;
                    outputJson += "},";
                }
                outputJson = outputJson.substring(0, outputJson.length() - 1);
                outputJson += "]}";
                String temp = jsonobjStr.substring(0, jsonobjStr.length() - 1);
                outputJson = temp + outputJson;
                jsonReport = jsonReport + outputJson + ",";
            }
            jsonReport = jsonReport.substring(0, jsonReport.length() - 1);
            jsonReport = "[" + jsonReport + "]";
        }
        catch (Exception e) {
            TFACLogger.logger.info("Exception in creating json response " + e.getMessage());
        }
        return jsonReport;
    }

    private ArrayList<EventQueryRequest> getRequestPerNode(final String eventJson, final String localHostname) {
        final ArrayList<EventQueryRequest> reqList = new ArrayList<EventQueryRequest>();
        final Map<String, Object> nodeRequestMap = new HashMap<String, Object>();
        if (null != eventJson) {
            if (JSONUtil.isJSONValid(eventJson)) {
                TFACLogger.alertlogger.debug("valid eventMapString");
                final JsonReader jreader = Json.createReader(new StringReader(eventJson));
                final JsonArray jsonlist = jreader.readArray();
                jreader.close();
                TFACLogger.alertlogger.debug("jsonlist object  : " + jsonlist);
                for (final JsonValue value : jsonlist) {
                    final JsonObject jsonobj = (JsonObject)value;
                    final SimpleDateFormat sdf_query = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    try {
                        String to = null;
                        if (jsonobj.containsKey("to")) {
                            to = sdf.format(sdf_query.parse(jsonobj.getString("to")));
                        }
                        String from = null;
                        if (jsonobj.containsKey("from")) {
                            from = sdf.format(sdf_query.parse(jsonobj.getString("from")));
                        }
                        String jsonrequest = "{\"data_type\":\"event\",\"name\":\"" + jsonobj.getString("event_name") + "\"";
                        if (jsonobj.containsKey("component") && (!jsonobj.getString("component").equalsIgnoreCase("rdbms") || jsonobj.containsKey("database"))) {
                            jsonrequest = jsonrequest + ",\"component\":\"" + jsonobj.getString("component") + "\"";
                        }
                        if (jsonobj.containsKey("database")) {
                            jsonrequest = jsonrequest + ",\"database\":\"" + jsonobj.getString("database") + "\"";
                        }
                        if (jsonobj.containsKey("instance")) {
                            jsonrequest = jsonrequest + ",\"instance\":\"" + jsonobj.getString("instance") + "\"";
                        }
                        if (null != to) {
                            jsonrequest = jsonrequest + ",\"to\":\"" + to + "\"";
                        }
                        if (null != from) {
                            jsonrequest = jsonrequest + ",\"from\":\"" + from + "\"";
                        }
                        jsonrequest += "}";
                        final Set<String> nodeSet = new HashSet<String>();
                        if (jsonobj.containsKey("hostname")) {
                            if (jsonobj.getString("hostname").equals("all")) {
                                nodeSet.addAll(TFAHost.getHostsInTFA());
                            }
                            else if (jsonobj.getString("hostname").equals("local") || jsonobj.getString("hostname").equals(localHostname)) {
                                nodeSet.add(localHostname);
                            }
                            else if (jsonobj.getString("hostname").indexOf(",") != -1) {
                                final String[] hostHolder = jsonobj.getString("hostname").split(",");
                                nodeSet.addAll(Arrays.asList(hostHolder));
                            }
                            else {
                                nodeSet.add(jsonobj.getString("hostname"));
                            }
                            final List<String> nodeList = new ArrayList<String>();
                            nodeList.addAll(nodeSet);
                            final EventQueryRequest eventQueryReq = new EventQueryRequest(nodeList, jsonrequest);
                            reqList.add(eventQueryReq);
                            TFACLogger.alertlogger.info("nodeSet " + nodeSet + "reqList " + eventQueryReq.toString() + "from getRequestPerNode");
                        }
                    }
                    catch (Exception e) {
                        TFACLogger.alertlogger.error("Exception in  getting request per node  : " + e.getMessage());
                    }
                }
            }
            else {
                TFACLogger.alertlogger.error("Invalid event json " + eventJson);
            }
        }
        return reqList;
    }
}
