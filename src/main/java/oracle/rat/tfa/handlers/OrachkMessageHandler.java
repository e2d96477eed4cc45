/*
 * Handles one orachk request message for TFA. It parses the argument string into an action, its
 * arguments, a target node list, a user, a timeout and an environment file, then forwards the
 * request to the other targeted hosts and finally acts on this host. process() runs preProcess
 * (parsing), processCommand (forwarding, then local work) and postProcess in that order, and each
 * later step reads the fields parseArgs fills. Remote hosts get the same arguments re-tagged
 * _NODE_LOCAL over an SSL socket, so they act only on themselves, and their reply lines are
 * relayed to printWriter until DONE. The file-copy and stop actions announce files or PIDs to
 * other TFA hosts through sendRequestToRemoteNode.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class OrachkMessageHandler extends TFAMessageHandler {
    
    /**
     * Stays null whenever parsing fails or the argument string is empty; processCommand treats
     * null or empty as "do nothing".
     */
    private String actionName = null;
    /**
     * Holds the raw argument string while it is being parsed, then only the part after _ARG_, or
     * "" for the bare actions.
     */
    private String actionArgs;
    /**
     * Defaults to "local", so a request without _NODE_ is handled only on this host; "ALL" or a
     * comma-separated host list widen it.
     */
    private String nodes = "local";
    /**
     * Built by processNodeList from nodes. It stays null if parsing returns early, which makes
     * processOnLocalNode's contains call throw into its own catch.
     */
    private List<String> nodeList;
    /**
     * -1 means no _TIME_ value was given.
     */
    private int timeout = -1;
    /**
     * User from the _USER_ tag with any _RUN_AS_ROOT_ marker removed. It selects the orachk data
     * directory and is passed on to OrachkManager calls.
     */
    private String nonRootUser = null;
    /**
     * Private and set only in parseArgs, after TFAAccessManager.checkRunAsRootUser approves
     * nonRootUser; no setter exists.
     */
    private boolean runAsRoot = false;
    /**
     * File name relative to the user's orachk data directory, from the _ENV_ tag; copyEnvFile
     * ships it to remote nodes.
     */
    private String envFile = null;
    
    /**
     * Captured once per handler instance. It is compared against node names to tell this host from
     * remote ones.
     */
    String myhostname = Properties.getHostName();
    
    
    public OrachkMessageHandler() {
        super();
    }
    
    
    public OrachkMessageHandler(String fromHost, String message, PrintWriter printWriter) {
        super(fromHost, message, printWriter);
    }
    

    /**
     * The three phases must run in this order because processCommand depends on the fields that
     * preProcess fills through parseArgs.
     */
    public void process() {
        TFACLogger.logger.debug("process");
        preProcess();
        processCommand();
        postProcess();
    }

    
    /**
     * The base class preprocessing runs before parseArgs, so any state it prepares, such as the
     * argument string that getArgs returns, exists first.
     */
    void preProcess() {
        super.preProcess();
        TFACLogger.logger.debug("preProcess");
        
        // Parse the Arguments
        parseArgs();

    }

    
    /**
     * Remote work runs before local work, and each remote node is handled one after another until
     * it replies DONE, so the local action starts only after every remote reply has been relayed.
     */
    void processCommand() {
        super.processCommand();
        TFACLogger.logger.debug("processCommand");
       
        if (actionName != null && actionName.length() != 0) {
            
            // Copy Environment File before processing on Remote Nodes
            copyEnvFile();
            
            // Process on Remote Nodes
            processRemoteNodes();
            
            // Process on Local Nodes
            processOnLocalNode();
        } else {
            // Reached when parsing failed or returned early; the reason has already been logged or
            // printed by parseArgs.
            TFACLogger.logger.warn("Action Name is not set due to issues while parsing Arguments");
        }
    }


    void postProcess() {
        super.postProcess();
        TFACLogger.logger.debug("postProcess");
    }
    
    
    /**
     * Strips the tags off the end of the argument string one at a time: _NODE_, then _USER_, then
     * _TIME_, then _ENV_, then _ARG_. Each split keeps the left part for the next step, so the
     * tags must appear in reverse order, e.g.
     * COMPLIANCE_RUN_ARG_-a_ENV_e.env_TIME_600_USER_oracle_NODE_ALL yields nodes ALL, user oracle,
     * timeout 600, envFile e.env, action COMPLIANCE_RUN, args -a. Any malformed tag sets
     * actionName to null and returns without building nodeList.
     */
    private void parseArgs() {
        try {
            actionArgs = getArgs();
            if (actionArgs != null && actionArgs.length() != 0) {
                // Do Not Process Anything After ';'
                if (actionArgs.indexOf(";") != -1) {
                    // For example, "getstats_ARG_x;rest" keeps only "getstats_ARG_x", so anything
                    // after the first semicolon is never parsed or forwarded as part of the
                    // action.
                    actionArgs = actionArgs.split(";")[0];
                }
                // Parse Node Argument
                if (actionArgs.indexOf("_NODE_") != -1) {
                    // split treats the tag as a regular expression; these tags contain no
                    // metacharacters, so they match literally. A trailing empty value such as
                    // "x_NODE_" is dropped by split, so the length is 1 and the string is
                    // rejected.
                    String[] temp = actionArgs.split("_NODE_");
                    // A tag that appears twice also gives more than two parts and is rejected.
                    if (temp.length == 2) {
                        actionArgs = temp[0];
                        nodes = temp[1];
                    } else {
                        printWriter.println("Issue while parsing arguments. Please check.");
                        TFACLogger.logger.warn("Issue with Arguments at _NODE_");
                        actionName = null;
                        return;
                    }
                }
                // Parse User Argument
                if (actionArgs.indexOf("_USER_") != -1) {
                    String[] temp = actionArgs.split("_USER_");
                    if (temp.length == 2) {
                        actionArgs = temp[0];
                        nonRootUser = temp[1].toString();
                        // Check if orachk has to be run as root
                        if (nonRootUser != null && nonRootUser.indexOf("_RUN_AS_ROOT_") != -1) {
                            // For example, "oracle_RUN_AS_ROOT_" becomes "oracle". That cleaned
                            // name is both the one checked for upgrade access and the one stored.
                            nonRootUser = nonRootUser.replaceAll("_RUN_AS_ROOT_", "");
                            if (TFAAccessManager.checkRunAsRootUser(nonRootUser)) {
                                runAsRoot = true;
                            } else {
                                printWriter.println(nonRootUser + " is not authorized to run with upgrade access.");
                                TFACLogger.logger.error(nonRootUser + " is not authorized to run with upgrade access.");
                                actionName = null;
                                return;
                            }
                        }
                    } else {
                        printWriter.println("Issue while parsing arguments. Please check.");
                        TFACLogger.logger.warn("Issue with Arguments at _USER_");
                        actionName = null;
                        return;
                    }
                }
                // Parse Timeout Argument
                if (actionArgs.indexOf("_TIME_") != -1) {
                    String[] temp = actionArgs.split("_TIME_");
                    if (temp.length == 2) {
                        actionArgs = temp[0];
                        // A non-numeric value throws NumberFormatException, which the outer catch
                        // swallows. actionName is still unset at that point, so processCommand
                        // only logs its warning.
                        timeout = Integer.parseInt(temp[1]);
                    } else {
                        printWriter.println("Issue while parsing arguments. Please check.");
                        TFACLogger.logger.warn("Issue with Arguments at _TIME_");
                        actionName = null;
                        return;
                    }
                }
                // Parse Environment Argument
                if (actionArgs.indexOf("_ENV_") != -1) {
                    String[] temp = actionArgs.split("_ENV_");
                    if (temp.length == 2) {
                        actionArgs = temp[0];
                        envFile = temp[1];
                    } else {
                        printWriter.println("Issue while parsing arguments. Please check.");
                        TFACLogger.logger.warn("Issue with Arguments at _ENV_");
                        actionName = null;
                        return;
                    }
                }
                // Parse Action Name Argument
                if (actionArgs.indexOf("_ARG_") != -1) {
                    String[] temp = actionArgs.split("_ARG_");
                    if (temp.length == 2) {
                        // The action name is whatever precedes _ARG_, with no check against a
                        // known list here; unknown names are rejected later in processOnLocalNode.
                        actionName = temp[0];
                        actionArgs = temp[1];
                    } else {
                        printWriter.println("Issue while parsing arguments. Please check.");
                        TFACLogger.logger.warn("Issue with Arguments at _ARG_");
                        actionName = null;
                        return;
                    }
                } else {
                    // Without _ARG_, only these four argument-less actions are accepted, compared
                    // after trimming.
                    actionArgs = actionArgs.trim();
                    // Check for valid Action Message
                    if (actionArgs.equals("IBSWITCHES") || actionArgs.equals("copycvuzip") || 
                        actionArgs.equals("copyenv") || actionArgs.equals("copydaemonstore")) {
                        actionName = actionArgs;
                        actionArgs = "";
                    } else {
                        printWriter.println("Invalid Action Message to Process : " + actionArgs);
                        TFACLogger.logger.warn("Invalid Action Message to Process : " + actionArgs);
                        actionName = null;
                        return;
                    }
                }
            } else {
                // An empty argument string leaves actionName null and skips both the node list and
                // the debug dump below.
                return;
            }
            
            // Create Node List
            processNodeList();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        TFACLogger.logger.debug("Action Name : " + this.actionName);
        TFACLogger.logger.debug("Action Args : " + this.actionArgs);
        TFACLogger.logger.debug("Orachk User : " + this.nonRootUser);
        TFACLogger.logger.debug("Node List : " + this.nodes);
        TFACLogger.logger.debug("Timeout : " + this.timeout);
        TFACLogger.logger.debug("Environment File : " + this.envFile);
    }

    
    /**
     * Dispatches actionName to its handler only when this host is in nodeList. Otherwise it does
     * nothing, for example when a forwarded request names only other hosts.
     */
    public void processOnLocalNode() {
        try {
            // Process on Local Node if present in Node List
            if (nodeList.contains(myhostname)) {
                if (actionName != null && actionName.length() != 0) {
                    if (actionName.equals("COMPLIANCE_RUN")) {
                        // Trigger new Orachk Run
                        int orachkPID = OrachkManager.complianceRun(this);
                        // complianceRun signals failure by returning -2.
                        if (orachkPID != -2 ) {
                            // actionHost comes from the base class. When the request started on
                            // this host, the user gets a readable message. Otherwise the
                            // host:PID_STATUS:pid line is what processRemoteNodes on the sending
                            // host parses into a status file.
                            if (actionHost.equals(myhostname)) {
                                printWriter.println("Started Orachk Process with ID : " + orachkPID);
                            } else {
                                printWriter.println(myhostname + ":PID_STATUS:" + orachkPID);
                            }
                        } else {
                            printWriter.println("FAILED to start Compliance Run. Please check Arguments");
                        }
                        
                    } else if (actionName.equals("getpid")) {
                        // Check if Orachk is Running
                        OrachkManager.printOrachkProcess(actionArgs, printWriter);
                        
                    } else if (actionName.equals("getstats")) {
                        // Print the Orachk Stats on TFA Server Side
                        OrachkManager.printOrachkProcessStats(printWriter);
                        
                    } else if (actionName.equals("runstatus")) {
                        // Orachk Run Status from Remote Node
                        TFACLogger.logger.debug("Status of Orachk Run on " + actionHost + " : " + actionArgs);
                        // Remote nodes use runstatus to report progress; the status is recorded
                        // under the reporting host's name, not this one.
                        OrachkManager.updateStatusFile(actionHost, actionArgs, nonRootUser);
                        
                    } else if (actionName.equals("IBSWITCHES")) {
                        // Run IBSWITCHES
                        OrachkManager.runIBSwitches(printWriter, nonRootUser, runAsRoot);
                        
                    } else if (actionName.equals("copycvuzip")) {
                        // Copy CVU Zip
                        copyCvuZip();
                        
                    } else if (actionName.equals("copyenv")) {
                        // Copy Environment File
                        copyEnvironmentFile();
                        
                    } else if (actionName.equals("copydaemonstore")) {
                        // Copy Daemon Store
                        copyDaemonStore();
                        
                    }  else if (actionName.equals("stoprun")) {
                        // Stop Orachk Run
                        stopOrachkRun();
                        
                    } else if (actionName.equals("stoppid")) {
                        // Stop Orachk Process
                        OrachkManager.stopOrachkProcess(actionArgs);
                    } else {
                        // Catches any action name given with _ARG_ that matches none of the
                        // branches above.
                        printWriter.println("Invalid Action Message to Process : " + actionName);
                    }
                } else {
                    printWriter.println("No Action Message to Process");
                }
            } else {
                TFACLogger.logger.debug("Not Processing Orachk Request on Local Host");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Turns the nodes string into nodeList. LOCAL (any case) returns early and never queries TFA
     * for its hosts. ALL takes every TFA host. A single name or a comma-separated list keeps only
     * names that TFA knows, logging the rest. If nothing matches, nodeList is empty, so neither
     * remote nor local processing happens.
     */
    public void processNodeList() {
        if (nodes == null || nodes.length() == 0) {
            return;
        }
        try {
            // The list is created before TFAHost is queried, so an exception there leaves an empty
            // list rather than null.
            nodeList = new ArrayList<>();
            // Only on Local Node
            if (nodes.equalsIgnoreCase("LOCAL")) {
                nodeList.add(myhostname);
                return;
            }
            // Get Node List in TFA
            List<String> tfaNodeList = TFAHost.getHostsInTFA();
            TFACLogger.logger.debug("Node List in TFA : " + tfaNodeList);
            // Create Node List for All Hosts in TFA
            if (nodes.equalsIgnoreCase("ALL")) {
                // The TFA host list itself becomes nodeList, and it includes this host, which
                // processRemoteNodes then skips.
                nodeList = tfaNodeList;
            }
            // Create Node List as per given Input
            else if (nodes.indexOf(",") != -1) {
                // Names are compared as given, without trimming, so "n1, n2" looks up " n2" with
                // its leading space.
                Arrays.asList(nodes.split(",")).forEach(node -> {
                    if (tfaNodeList.contains(node)) {
                        nodeList.add(node);
                    } else {
                        TFACLogger.logger.warn(node + " is not part of TFA Node List - " + tfaNodeList);
                    }
                });
            } else {
                if (tfaNodeList.contains(nodes)) {
                    nodeList.add(nodes);
                } else {
                    TFACLogger.logger.warn(nodes + " is not part of TFA Node List - " + tfaNodeList);
                }
            }
            TFACLogger.logger.debug("Node List : " + nodeList);
        } catch (Exception e) {
            TFACLogger.logger.warn("Exception in processNodeList : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    /**
     * Validates the daemon store file, then tells every TFA host, not just nodeList, that it is
     * ready for transfer under the tag daemonstore with its byte length. For example, a 2048-byte
     * file gives "<host>:zipreadyfortransferusingtag:daemonstore:2048".
     */
    public void copyDaemonStore() {
        try{
            File daemonStore = new File(OrachkManager.getDaemonStore());
            // Validate Daemon Store
            if (OrachkManager.validateFile(daemonStore, nonRootUser, runAsRoot, printWriter)) {
                // Process on Remote Nodes
                String remoteRequest = myhostname + ":zipreadyfortransferusingtag:daemonstore:" + daemonStore.length();
                TFACLogger.logger.debug("Daemon Store Remote Request : " + remoteRequest);
                List<String> tfaNodeList = TFAHost.getHostsInTFA();
                TFACLogger.logger.debug("Daemon Store - Node List in TFA : " + tfaNodeList);
                sendRequestToRemoteNode(remoteRequest, tfaNodeList);
                // Printed once sendRequestToRemoteNode returns without throwing; its outcome per
                // node is not checked here.
                printWriter.println("Successfully copied Daemon Store to Remote Nodes");
            } else {
                TFACLogger.logger.warn("Failed to validate Daemon Store File : " + daemonStore.getName());
            }
        } catch (Exception e){
            TFACLogger.logger.warn("Exception in copyDaemonStore : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    /**
     * Uses the environment file path from OrachkManager, not the _ENV_ value. The local File
     * variable shadows the envFile field, which is not read in this method.
     */
    public void copyEnvironmentFile() {
        try{
            File envFile = new File(OrachkManager.getEnvFile());
            // Validate Environment File
            if (OrachkManager.validateFile(envFile, nonRootUser, runAsRoot, printWriter)) {
                // Process on Remote Nodes
                String remoteRequest = myhostname + ":zipreadyfortransferusingtag:envfile:" + envFile.length();
                TFACLogger.logger.debug("Env File Remote Request : " + remoteRequest);
                List<String> tfaNodeList = TFAHost.getHostsInTFA();
                TFACLogger.logger.debug("Env File - Node List in TFA : " + tfaNodeList);
                sendRequestToRemoteNode(remoteRequest, tfaNodeList);
                printWriter.println("Successfully copied Env File to Remote Nodes");
            } else {
                TFACLogger.logger.warn("Failed to validate Env File File : " + envFile.getName());
            }
        } catch (Exception e){
            TFACLogger.logger.warn("Exception in copyEnvironmentFile : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    /**
     * Same flow as copyDaemonStore with the tag cvuzip, but validation uses validateCvuZip, which
     * is not given runAsRoot.
     */
    public void copyCvuZip() {
        try{
            File cvuZip = new File(OrachkManager.getCvuZip());
            // Validate CVU Zip
            if (OrachkManager.validateCvuZip(cvuZip, nonRootUser, printWriter)) {
                // Process on Remote Nodes
                String remoteRequest = myhostname + ":zipreadyfortransferusingtag:cvuzip:" + cvuZip.length();
                TFACLogger.logger.debug("CVU Zip Remote Request : " + remoteRequest);
                List<String> tfaNodeList = TFAHost.getHostsInTFA();
                TFACLogger.logger.debug("CVU Zip - Node List in TFA : " + tfaNodeList);
                sendRequestToRemoteNode(remoteRequest, tfaNodeList);
                printWriter.println("Successfully copied CVU Zip to Remote Nodes");
            } else {
                TFACLogger.logger.warn("Failed to validate CVU Zip File : " + cvuZip.getName());
            }
        } catch (Exception e){
            TFACLogger.logger.warn("Exception in copyCvuZip : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    
    // Stop Orachk Run
    public void stopOrachkRun() {
        
        // actionArgs holds the PID file name, taken from the text after _ARG_ in a stoprun
        // request.
        if (actionArgs == null || actionArgs.length() == 0) {
            TFACLogger.logger.warn("PID File is not set in stopOrachkRun : " + this.actionArgs);
            return;
        }
        String pidFileName = OrachkManager.getInstance().getOrachkDataDir(nonRootUser) + File.separator + actionArgs;
        File pidFile = new File(pidFileName);
        TFACLogger.logger.debug("PID File in stopOrachkRun : " + pidFile);
        // Both paths are made absolute and normalized before the prefix test, so a name such as
        // "../x" that resolves outside the user's orachk data directory is refused.
        if (!pidFile.toPath().toAbsolutePath().normalize().startsWith(
                new File(OrachkManager.getInstance().getOrachkDataDir(nonRootUser)).toPath().toAbsolutePath().normalize())) {
            TFACLogger.logger.warn("PID File is outside Orachk Data Directory in stopOrachkRun : " + this.actionArgs);
            return;
        }
        // An empty or absent PID file ends the method without deleting anything.
        if (pidFile.exists() && pidFile.length() != 0) {
            Map<String, String> pidMap = new HashMap<>();
            // Process the PID File
            try (BufferedReader br = new BufferedReader(new FileReader(pidFile))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    TFACLogger.logger.debug("PID Line : " + line);
                    // Lines must look like host:pid. A line with no colon, or one that starts with
                    // a colon, is skipped silently. "node2: 4711" maps node2 to 4711 after
                    // trimming. "node2:4711:x" has three parts and is only logged. A repeated host
                    // keeps its last PID.
                    if (line.indexOf(":") > 0) {
                        String[] pidArr = line.split(":");
                        if (pidArr.length == 2) {
                            if (pidArr[1].trim().matches("\\d+")) {
                                pidMap.put(pidArr[0].trim(), pidArr[1].trim());
                            } else {
                                TFACLogger.logger.warn("Invalid structure found in PID Line in stopOrachkRun : " + line);
                                TFACLogger.logger.warn("Expecting <HOST>:<PID>.");
                            }
                        } else {
                            TFACLogger.logger.warn("Issue with PID Line in stopOrachkRun : " + line);
                        }
                    }
                }
            } catch (Exception e) {
                TFACLogger.logger.warn("Exception while reading PID File : " + e.getMessage());
                e.printStackTrace();
            }
            TFACLogger.logger.debug("PID Map : " + pidMap);
            
            // Kill Orachk process on each Remote Node
            try {
                // Each stage has its own try, so a read failure still leads to the remote stop
                // requests for whatever was parsed and then to deleting the PID file.
                if (pidMap.size() > 0) {
                    // Node List in TFA
                    List<String> tfaNodeList = TFAHost.getHostsInTFA();
                    // Argument to be sent to remote nodes
                    String nodeArg = "_NODE_LOCAL";
                    // Loop through each Host in PID File
                    pidMap.forEach((remoteHost, orachkPID) -> {
                        TFACLogger.logger.debug("Remote Host : " + remoteHost + ", Orachk PID : " + orachkPID);
                        // Only on Remote Nodes from Node List in TFA
                        if (tfaNodeList.contains(remoteHost) && !remoteHost.equals(myhostname)) {
                            // Remote Request to stop Orachk Process 
                            String remoteRequest = myhostname + ":orachkmsg:stoppid_ARG_" + orachkPID + nodeArg;
                            TFACLogger.logger.debug("Remote Request : " + remoteRequest);
                            sendRequestToRemoteNode(remoteRequest, remoteHost);
                        } else {
                            TFACLogger.logger.warn(remoteHost + " is not part of TFA Cluster");
                        }
                    });
                }
            } catch (Exception e) {
                TFACLogger.logger.warn("Exception while processing PID Map : " + e.getMessage());
                e.printStackTrace();
            }
            
            // Delete PID File
            try {
                // The file is deleted whether or not any remote stop request was sent.
                boolean deletePID = pidFile.delete();
                TFACLogger.logger.info("Removing PID File : " + pidFile.getName() + ", Status : " + deletePID);
            } catch (Exception e) {
                TFACLogger.logger.warn("Exception while removing PID File : " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            TFACLogger.logger.warn("PID File not found or File length is 0 : " + pidFile.getName());
            return;
        }
    }
    
    
    // Copy Environment File from Local Node to Remote Node
    public void copyEnvFile() {
        // Environment File present ?
        if (envFile == null || envFile.length() == 0) {
            return;
        }
        // Process on Remote Nodes
        if (nodes.equalsIgnoreCase("LOCAL")) {
            return;
        }
        try {
            String envFileName = OrachkManager.getInstance().getOrachkDataDir(nonRootUser) + File.separator + envFile;
            File vEnvFile = new File(envFileName);
            TFACLogger.logger.debug("Env File Name : " + envFileName);
            if (vEnvFile.exists()) {
                String zipFileName = vEnvFile.getName();
                if (nonRootUser != null && nonRootUser.length() > 0) {
                    // The user is encoded into the transfer name, e.g. "env.txt_USER_oracle", so
                    // the receiving side can learn whose data directory the file belongs to.
                    zipFileName = zipFileName + "_USER_" + nonRootUser;
                }
                // An absent file sends nothing and logs nothing beyond the debug name above.
                String remoteRequest = myhostname + ":zipreadyfortransferusingtag:orachkzip-" + zipFileName + ":" + vEnvFile.length();
                TFACLogger.logger.debug("Env File Remote Request : " + remoteRequest);
                sendRequestToRemoteNode(remoteRequest, nodeList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Forwards the original request to each host in nodeList except this one, one host at a time.
     * It returns early when the list is empty or holds only this host.
     */
    public void processRemoteNodes() {
        
        if (nodeList == null || nodeList.size() == 0) {
            TFACLogger.logger.debug("Not Processing on Remote Nodes as Node List is not set");
            return;
        }
        // Only on Local Node
        if (nodeList.size() == 1 && nodeList.contains(myhostname)) {
            TFACLogger.logger.debug("Not Processing on Remote Nodes as Node List has only Local Node : " + nodeList);
            return;
        }
        // Rebuilds the forwarded arguments from the unparsed string rather than the parsed fields,
        // replacing any node selection with _NODE_LOCAL. For example "X_ARG_a_NODE_ALL" becomes
        // "X_ARG_a_NODE_LOCAL", so each remote node acts only on itself.
        String remoteArgs = getArgs();
        if (remoteArgs.indexOf("_NODE_") != -1) {
            remoteArgs = remoteArgs.split("_NODE_")[0];
        }
        remoteArgs = remoteArgs + "_NODE_LOCAL";
        TFACLogger.logger.debug("Orachk Remote Args : " + remoteArgs);
        String cmdToSend = myhostname + ":orachkmsg:" + remoteArgs;
        TFACLogger.logger.debug("Orachk Remote Request : " + cmdToSend);
        
        for (String node : nodeList) {
            // This host is skipped here because processOnLocalNode handles it after the loop.
            if (node.equalsIgnoreCase(myhostname)) {
                continue;
            }
            TFACLogger.logger.debug("Making Socket connection to : " + node);
            // Get SSL Socket
            try (SSLSocket socket = SocketManager.getSecureSocketConnection(node.trim(), 
                    Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
                // If unable to make SSL Socket Connection
                if (socket == null) {
                    // A failed connection is reported to the caller, and the loop moves on to the
                    // next node.
                    printWriter.println("Failed to Connect to " + node);
                    continue;
                }
                try {
                    try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                            // Send Request to Remote Node
                            String inputLine = null;
                            out.println(cmdToSend);

                            // Remote Info Header
                            String remoteInfo = "REMOTE_NODE_" + node + " : ";
                            // Read from Buffer Reader
                            while ((inputLine = in.readLine()) != null) {
                                if (inputLine.equals("DONE")) {
                                    TFACLogger.logger.debug("Status from " + node + " : " + inputLine);
                                    break;
                                } else if (inputLine.startsWith(node + ":PID_STATUS:")) {
                                    String[] pidArr = inputLine.split(":");
                                    if (pidArr.length == 3) {
                                        // The status file is written on a separate thread so
                                        // relaying the remote output is not held up by the file
                                        // write.
                                        new Thread(() -> OrachkManager.createStatusFile(node, pidArr[2], "RUNNING", nonRootUser)).start();
                                        printWriter.println(remoteInfo + "Process ID - " + pidArr[2]);
                                    }
                                } else {
                                    // Every other line is relayed, prefixed with
                                    // REMOTE_NODE_<node>, so output from several nodes stays
                                    // distinguishable.
                                    printWriter.println(remoteInfo + inputLine);
                                }
                            }
                            in.close();
                        }
                        out.close();
                    }
                } catch (IOException ex) { 
                    TFACLogger.logger.error("IOException while reading Socket Streams : " + ex.getMessage(), ex);
                }
                // try-with-resources also closes the socket; this explicit close runs first and
                // only when it is still open.
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (Exception e) {
                // Catches connection, close and any other failure for this node so the loop
                // continues with the next node.
                TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
            }
        }
    }
    
    
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    
    public String getActionName() {
        return this.actionName;
    }
    

    public void setActionArgs(String actionArgs) {
        this.actionArgs = actionArgs;
    }

    
    public String getActionArgs() {
        return this.actionArgs;
    }
    

    public void setNodes(String nodes) {
        this.nodes = nodes;
    }

    
    public String getNodes() {
        return this.nodes;
    }
    

    /**
     * Setting nodeList directly bypasses the TFA host filtering in processNodeList.
     */
    public void setNodeList(List<String> nodeList) {
        this.nodeList = nodeList;
    }

    
    public List<String> getNodeList() {
        return this.nodeList;
    }
        
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    
    public int getTimeout() {
        return this.timeout;
    }
    

    public void setNonRootUser(String userName) {
        this.nonRootUser = userName;
    }
    
    
    public String getNonRootUser() {
        return this.nonRootUser;
    }
    
    
    public void setEnvFile(String envFile) {
        this.envFile = envFile;
    }
    
    
    public String getEnvFile() {
        return this.envFile;
    }
    
    
    /**
     * True only when parseArgs found _RUN_AS_ROOT_ and the access check approved the user.
     */
    public boolean isRunAsRoot() {
        return runAsRoot;
    }

}
