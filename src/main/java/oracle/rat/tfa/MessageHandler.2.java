package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable {

    String myhostname = Properties.getHostName();

    /**
     * @param nodes comma-separated node names, "local" or "all"
     */
    private void dumpInventoryInNodes(PrintWriter out, String nodes) {
        String request = myhostname + ":printinventory";
        List<String> nodeList = new ArrayList<>();

        // Either a list of nodes or cluster wide
        // For cluster wide, inventory is dumped in local node as well
        if (!nodes.equals("") && !nodes.equals("local")) {
            if (nodes.equals("all")) {
                nodeList.addAll(TFAHost.getHostsInTFA());
            } else {
                String[] nodesArr = nodes.split(",");
                for (String nodeName : nodesArr) {
                    nodeList.add(nodeName.trim());
                }
            }
        }

        if (nodeList.contains(this.myhostname)) {
            TFAInventoryManager.printInventory(out);
        }
        this.processRequestOnRemoteNodes(out, request, nodeList);

        if (nodes.equals("all")) {
                List<String> cellNames = new ArrayList<>();
                String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
                File fCellNamesFile = new File(cellNamesFile);
                if (fCellNamesFile.exists()) {
                    try (BufferedReader br = new BufferedReader(new FileReader(cellNamesFile))) {
                        String currentLine;
                        while ((currentLine = br.readLine()) != null) {
                            cellNames.add(currentLine.trim());
                        }
                        br.close();
                        if (cellNames.size() > 0) {
                            TFACLogger.logger.debug("No of cells : " + cellNames.size());
                            for (String cellName : cellNames) {
                                if (new File(Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml").exists()) {
                                    TFACLogger.logger.debug("Inventory File exists : " + Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml");
                                    List<FileEntity> fileEntities = new CreateFileEntitiesFromXml(Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml").getFileEntities();
                                    for (FileEntity fileEntity : fileEntities) {
                                        fileEntity.printFileDetails(out, cellName);
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException fe) {
                        TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
                    } catch (IOException ie) {
                        TFACLogger.logger.error("IOException encountered in printinventory");
                    }
                }

            }
    }

    private void dumpOngoingCollectionsInAllNodes(PrintWriter out) {
        String request = myhostname + ":printOngoingCollections";
        this.processRequestOnRemoteNodes(out, request);
    }

    private void dumpActionsInAllNodes(PrintWriter out, String tag) {
        String request = myhostname + ":printactions";

        if ( tag!=null ) {
            request += ":" + tag;
        }

        this.processRequestOnRemoteNodes(out, request);
    }

    private void dumpRepositoryInAllNodes(PrintWriter out, String dateFiler) {
        String request = myhostname + ":printrepository";
        this.processRequestOnRemoteNodes(out, request);
    }

    private void dumpRemoteInventoryLocation(PrintWriter out, String nodeName) {
        String request = myhostname + ":getInventoryLocation:" + nodeName;
        if (!nodeName.equals(myhostname)) {
            List<String> nodeList = new ArrayList<>();
            nodeList.add(nodeName);
            this.processRequestOnRemoteNodes(out, request, nodeList);
        }
    }

    private void dumpRemoteRepositoryLocation(PrintWriter out, String nodeName) {
        String request = myhostname + ":getRepositoryLocation:" + nodeName;
        if (!nodeName.equals(myhostname)) {
            List<String> nodeList = new ArrayList<>();
            nodeList.add(nodeName);
            this.processRequestOnRemoteNodes(out, request, nodeList);
        }
    }

    private void dumpInventoryRunStatsInAllNodes(PrintWriter out) {
        String request = myhostname + ":printinvrunstat";
        this.processRequestOnRemoteNodes(out, request);
    }

    private void setConfigInAllNodes(PrintWriter out, String arg) {
        String request = myhostname + ":setconfig:" + arg;
        this.processRequestOnRemoteNodes(out, request);
    }

    private void printLogInAllNodes(PrintWriter out) {
        String request = myhostname + ":printlog";
        this.processRequestOnRemoteNodes(out, request);
    }

    /**
     * @param srchString tilde-separated search arguments, the eighth of which is the node list
     */
    private void doSearchInAllNodes(PrintWriter out, String srchString) {
        String request = myhostname + ":searchusingtnt";
        String nodeList = null;

        if (srchString != null) {
            request += ":" + srchString;
            String[] splitVal = srchString.split("~", -1);
            nodeList = splitVal[7].trim();
        }

        List<String> hosts = TFAHost.getHostsInTFA();
        List<String> searchableNodes = new ArrayList<String>();

        for (String host : hosts) {
            if (nodeList == null || nodeList.equals("") || nodeList.indexOf(host) >= 0) {
                searchableNodes.add(host);
            }
        }

        this.processRequestOnRemoteNodes(out, request, searchableNodes);
    }

    private void updateCookieFile() {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(Properties.cookiesFile));
            bw.write(Properties.getTFACookie());
        } catch (IOException e) {
            TFACLogger.logger.error("MessageHandler : IOException while updating cookie file");
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("MessageHandler : Exception in updateCookieFile while closing resources: " + e.getMessage());
            }
        }
    }

    /**
     * Updates cookie information in bdb
     */
    private void updateCookieInBdb() {
        TFACookie cookie = new TFACookie(this.myhostname);
        cookie.setCookie(Properties.getTFACookie());
        TFACookieDA tfaCookieDa = new TFACookieDA();
        tfaCookieDa.pIdx.put(cookie);
    }

    private void updateBuildFile(String buildId) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(Properties.internalDir + File.separator + ".buildid"))) {
            bw.write(buildId);
            bw.close();
        } catch (IOException e) {
            TFACLogger.logger.error("IOException in updateBuildFile() : " + e.getMessage(), e);
        }
    }

    private void writeSslConfig(String[] splitVal) {

        String configFile = Properties.internalDir + File.separator + "ssl.properties";

        File file = new File(configFile);

        String serverCert = splitVal[2];
        String serverKeyStorePass = splitVal[3];
        String serverTrustStorePass = splitVal[4];
        String clientrCert = splitVal[5];
        String clientKeyStorePass = splitVal[6];
        String clientTrustStorePass = splitVal[7];

        try {
            serverKeyStorePass = EncryptionUtil.encrypt(serverKeyStorePass);
            serverTrustStorePass = EncryptionUtil.encrypt(serverTrustStorePass);
            clientKeyStorePass = EncryptionUtil.encrypt(clientKeyStorePass);
            clientTrustStorePass = EncryptionUtil.encrypt(clientTrustStorePass);
        } catch (Exception e) {
            TFACLogger.logger.error("Exception in writeSslConfig : " + e.getMessage(), e);
        }
        //update ssl config file
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                java.util.Properties prop = new java.util.Properties();
                prop.load(fis);
                fis.close();
                prop.setProperty("serverCert", serverCert);
                prop.setProperty("serverKeyStorePass", serverKeyStorePass);
                prop.setProperty("serverTrustStorePass", serverTrustStorePass);
                prop.setProperty("clientCert", clientrCert);
                prop.setProperty("clientKeyStorePass", clientKeyStorePass);
                prop.setProperty("clientTrustStorePass", clientTrustStorePass);
                prop.setProperty("encryptCipher", "AESCBC");
                prop.setProperty("userCert", "1");
                // opened only after loading, since opening truncates the file
                try (FileOutputStream fos = new FileOutputStream(configFile)) {
                    prop.store(fos, null);
                    fos.close();
                }
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while updating sslconfig file: " + ioe.getMessage(), ioe);
            } catch (Exception e) {
                TFACLogger.logger.error("Exception while updating sslconfig file " + e.getMessage(), e);
            }
        } else {
            try {
                file.createNewFile();
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while creating " + file + " : " + ioe.getMessage(), ioe);
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
                bw.write("serverCert=" + serverCert + "\n");
                bw.write("serverKeyStorePass=" + serverKeyStorePass + "\n");
                bw.write("serverTrustStorePass=" + serverTrustStorePass + "\n");
                bw.write("clientCert=" + clientrCert + "\n");
                bw.write("clientKeyStorePass=" + clientKeyStorePass + "\n");
                bw.write("clientTrustStorePass=" + clientTrustStorePass + "\n");
                bw.write("userCert=1");
                bw.close();
            } catch (IOException ioe) {
                TFACLogger.logger.error("IOException while writing to " + file + " : " + ioe.getMessage(), ioe);
            }
        }
        FileHelper.setPermission(serverCert, "rwx------");
        FileHelper.setPermission(clientrCert, "rwx------");
    }

    private boolean checkForValidity(String path) {
        boolean valid = false;
        String tfaHome = Properties.getTFAHome();
        String parentDir = null;

        Set<String> validDirs = new HashSet<>();

        EntityCursor<ZipEntity> curZip = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
        try {
            for (ZipEntity zipEntity : curZip) {
                String zipFileName = zipEntity.getFileNameFull();
                TFACLogger.logger.debug("ZipFileName : " + zipFileName);
                if (zipFileName.contains(File.separator)) {
                    String zipDir = zipFileName.substring(0, zipFileName.lastIndexOf(File.separator));
                    String diagDirectory = zipDir.substring(0, zipDir.substring(0, zipFileName.lastIndexOf(File.separator)).lastIndexOf(File.separator));
                    validDirs.add(diagDirectory);
                    TFACLogger.logger.debug("baseDirectory : " + diagDirectory);
                }
            }
        } finally {
            curZip.close();
        }

        if (Properties.getInstallType().equals("GI")) {
            if (Properties.getOracleBase() != null) {
                parentDir = Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository";
                validDirs.add(parentDir);
            } else {
                parentDir = tfaHome.substring(0, tfaHome.substring(0, tfaHome.lastIndexOf(File.separator)).lastIndexOf(File.separator)) + File.separator + "repository";
                validDirs.add(parentDir);
            }
        } else {
            if (Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
                parentDir = tfaHome + File.separator + "repository";
                validDirs.add(parentDir);
            } else {
                if (tfaHome.contains(this.myhostname)) {
                    parentDir = tfaHome.substring(0, tfaHome.substring(0, tfaHome.lastIndexOf(File.separator)).lastIndexOf(File.separator)) + File.separator + "repository";
                } else {
                    parentDir = tfaHome + File.separator + "repository";
                }
                validDirs.add(parentDir);
            }
        }

        TFACLogger.logger.debug("Valid directories for repository : " + validDirs);

        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        if (validDirs.contains(path)) {
            valid = true;
        }

        TFACLogger.logger.debug("Output of validity : " + valid);

        return valid;
    }

    private boolean isDirectoryEmpty(String path) {
        // check if directory exist, then check if it contains files
        boolean isEmpty = false;
        File dir = Paths.get(path).toFile();
        if (dir.isDirectory() && dir.list().length == 0) {
            isEmpty = true;
        }
        return isEmpty;
    }

    /**
     * Check the presence of a database
     * Checking the presence of database in DirectoryMappings and on the other nodes
     * @param message dbname or dbname:node1,node2,...
     * @param node host name; when it is the local host, all TFA hosts are asked
     * @return true if database is found, else false
     */
    private boolean checkDbExistence(String message, String node) {
        boolean isFound = false;
        String[] split = message.trim().split(":");
        String dbname = split[0];
        String[] nodeList = null;

        if(split.length > 1 && split[1] != null && !split[1].equals("")) {
            nodeList = split[1].split(",");
            for(String s: nodeList)
                TFACLogger.logger.debug("checkDbExistence : "+s);
        }

        TFACLogger.logger.debug("Checking for existence of database : "+dbname+" in nodes : "+nodeList);
        List<String> nodes = null;
        if(nodeList != null && nodeList.length > 0)
            nodes = Arrays.asList(nodeList);

        // first try to check in the same node with help of DirectoryMappings
        if(nodeList == null || (nodes != null && (nodes.contains("local") || nodes.contains(myhostname)))) {
            Vector<DirectoryMappingType> directoryMappings = DirectoryMappings.getInstance().getDirectories();
            Set<String> databases = new HashSet<>();
            for (DirectoryMappingType dbMappings : directoryMappings) {
                databases.add(dbMappings.database);
            }
            if (databases.contains(dbname.toLowerCase()) || databases.contains(dbname.toUpperCase()))
                isFound = true;
            TFACLogger.logger.debug("Database in DirectoryMappings exists : "+isFound);
        }

        if(isFound)
            return isFound;

        // ask the other nodes
        String dbexistsStatus = "";
        if(nodeList != null){
            for(String node1 : nodeList){
                if(node1.equals("local"))
                    continue;
                dbexistsStatus = RemoteUtil.performActionsInNode(dbname, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, node1);
                TFACLogger.logger.debug("Database exists STATUS for " + dbname + " : " + dbexistsStatus);
                if(dbexistsStatus.equals("DB EXISTS"))
                    return true;
            }
        } else if(node.equalsIgnoreCase(this.myhostname)){
            List<String> tfaHosts = TFAHost.getHostsInTFA();
            for(String host : tfaHosts){
                dbexistsStatus = RemoteUtil.performActionsInNode(dbname, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, host);
                TFACLogger.logger.debug("Database exists STATUS: " + dbexistsStatus);
                if(dbexistsStatus.equals("DB EXISTS")) {
                    isFound = true;
                    break;
                }
            }
        }

        return isFound;
    }

    /**
     * Tells the given node that the zip file of the tag is ready for transfer.
     * @param newZipFileName the node to send the message to
     * @param zipname        the tag of the job
     * @param out            writer for the reply
     */
    private void initiateZipTransferUsingTag(String newZipFileName, String zipname, PrintWriter out) {
        String commandFromTag = getCommandFromTag(zipname);
        if ( commandFromTag == null ) {
            return;
        }
        long size = new File(commandFromTag).length();

        String message = this.myhostname + ":zipreadyfortransferusingtag:" + zipname + ":" + size;
        TFACLogger.logger.debug("Making secure socket connection to " + newZipFileName);
        TFACLogger.logger.debug("Sending message that file is ready for transfer " + zipname);
        try (SSLSocket requestSocket = SocketManager.getSecureSocketConnection(newZipFileName.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
            if (requestSocket == null) {
                out.println("Connection refused!" + newZipFileName);
            } else {
                try (PrintWriter requestOut = new PrintWriter(requestSocket.getOutputStream(), true)) {
                    requestOut.println(message);
                    requestOut.close();
                } catch (IOException e) {
                    TFACLogger.logger.error("IOException while sending request : " + e.getMessage(), e);
                }
            }
        } catch (IOException e) {
            TFACLogger.logger.error("IOException in sending message that file is ready for transfer");
        }
    }
}
