package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable
{
    String myhostname = Properties.getHostName();
    private void receiveFileFromNodeUsingTag(String host, String tag, String size)
    {
        String fileToRcv = this.getCommandFromTag(tag);
        if (fileToRcv == null) {
            return;
        }
        String inpLine = null;
        final String msg = String.valueOf(myhostname) + ":startziptransferusingtag:" + tag;
        try {
            final SSLSocket remoteNodeSocketConn = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
            Throwable t = null;
            try {
                if (remoteNodeSocketConn != null) {
                    try {
                        final PrintWriter out = new PrintWriter(remoteNodeSocketConn.getOutputStream(), true);
                        Throwable t2 = null;
                        try {
                            final InputStream in = remoteNodeSocketConn.getInputStream();
                            Throwable t3 = null;
                            try {
                                final BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                Throwable t4 = null;
                                try {
                                    TFACLogger.logger.debug("Requesting " + host + " to start file transfer from " + fileToRcv);
                                    out.println(msg);
                                    inpLine = br.readLine();
                                    TFACLogger.logger.debug("Init String in receiveFileFromNodeUsingTag : " + inpLine);
                                    if ("INITIATING".equals(inpLine)) {
                                        TFACLogger.logger.debug("Reading from socket input stream of " + host + " to " + fileToRcv);
                                        try {
                                            final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileToRcv));
                                            Throwable t5 = null;
                                            try {
                                                final byte[] ar = new byte[8192];
                                                int totalBytes = 0;
                                                int length = 0;
                                                // copy at most the announced number of bytes into the target file
                                                while ((length = in.read(ar)) != -1 && Long.valueOf(size) > totalBytes) {
                                                    bos.write(ar, 0, length);
                                                    bos.flush();
                                                    totalBytes += length;
                                                    if (totalBytes == Long.valueOf(size)) {
                                                        break;
                                                    }
                                                }
                                                bos.close();
                                                TFACLogger.logger.debug("Total number of bytes written = " + totalBytes);
                                            }
                                            catch (Throwable t6) {
                                                t5 = t6;
                                                throw t6;
                                            }
                                            finally {
                                                if (bos != null) {
                                                    if (t5 != null) {
                                                        try {
                                                            bos.close();
                                                        }
                                                        catch (Throwable t7) {
                                                            t5.addSuppressed(t7);
                                                        }
                                                    }
                                                    else {
                                                        bos.close();
                                                    }
                                                }
                                            }
                                        }
                                        catch (IOException ex) {
                                            TFACLogger.logger.error("IOException while writing to file : " + ex.getMessage(), ex);
                                        }
                                        try {
                                            if (tag.equals("server.jks") || tag.equals("client.jks") || tag.equals("ssl.properties") || tag.startsWith("walletfile-") || tag.equals("smtp.properties") || tag.startsWith("cellnames") || tag.equals("ewallet.p12") || tag.equals(".walletpass") || tag.startsWith("orachkzip-")) {
                                                FileHelper.setPermission(fileToRcv, "rwx------");
                                                TFACLogger.logger.info("Changing permissions to 600 on " + fileToRcv);
                                            }
                                            if (tag.equals("cellips")) {
                                                FileHelper.setPermission(fileToRcv, "rw-r--r--");
                                                TFACLogger.logger.info("Changing permissions to 644 on " + fileToRcv);
                                            }
                                            if (tag.startsWith("orachkzip-") && !Properties.isWindows() && tag.indexOf("_USER_") != -1) {
                                                final String orachkNonRootUser = tag.substring(tag.indexOf("_USER_") + "_USER_".length()).trim();
                                                TFACLogger.logger.debug("Orachk Non Root User : " + orachkNonRootUser);
                                                if (orachkNonRootUser != null && orachkNonRootUser.length() > 0) {
                                                    FileHelper.setOwner(fileToRcv, orachkNonRootUser);
                                                }
                                            }
                                        }
                                        catch (Exception ex2) {
                                            TFACLogger.logger.error("Exception in receiving file from remote node : " + ex2.getMessage(), ex2);
                                        }
                                    }
                                    else {
                                        TFACLogger.logger.error("Failed to Read Remote File : " + inpLine);
                                    }
                                }
                                catch (Throwable t8) {
                                    t4 = t8;
                                    throw t8;
                                }
                                finally {
                                    if (br != null) {
                                        if (t4 != null) {
                                            try {
                                                br.close();
                                            }
                                            catch (Throwable t9) {
                                                t4.addSuppressed(t9);
                                            }
                                        }
                                        else {
                                            br.close();
                                        }
                                    }
                                }
                            }
                            catch (Throwable t10) {
                                t3 = t10;
                                throw t10;
                            }
                            finally {
                                if (in != null) {
                                    if (t3 != null) {
                                        try {
                                            in.close();
                                        }
                                        catch (Throwable t11) {
                                            t3.addSuppressed(t11);
                                        }
                                    }
                                    else {
                                        in.close();
                                    }
                                }
                            }
                        }
                        catch (Throwable t12) {
                            t2 = t12;
                            throw t12;
                        }
                        finally {
                            if (out != null) {
                                if (t2 != null) {
                                    try {
                                        out.close();
                                    }
                                    catch (Throwable t13) {
                                        t2.addSuppressed(t13);
                                    }
                                }
                                else {
                                    out.close();
                                }
                            }
                        }
                    }
                    catch (IOException ioe) {
                        TFACLogger.logger.error("IOException while reading Socket Streams : " + ioe.getMessage(), ioe);
                    }
                    if (!remoteNodeSocketConn.isClosed()) {
                        remoteNodeSocketConn.close();
                    }
                }
                else {
                    TFACLogger.logger.error("Unable to connect to " + host);
                }
            }
            catch (Throwable t14) {
                t = t14;
                throw t14;
            }
            finally {
                if (remoteNodeSocketConn != null) {
                    if (t != null) {
                        try {
                            remoteNodeSocketConn.close();
                        }
                        catch (Throwable t15) {
                            t.addSuppressed(t15);
                        }
                    }
                    else {
                        remoteNodeSocketConn.close();
                    }
                }
            }
        }
        catch (IOException ioe2) {
            TFACLogger.logger.error("IOException in receiveFileFromNodeUsingTag : " + ioe2.getMessage(), ioe2);
        }
    }
    private void sendCommandToRemoteHostPrint(final String remoteNode, final String remoteCommand, final PrintWriter outStream, final String prefix) {
        TFACLogger.logger.debug("Sending command " + remoteCommand + " to remote host : " + remoteNode);
        this.processRequestOnRemoteNode(remoteNode, outStream, String.valueOf(this.myhostname) + ":runcommandinhost:" + remoteCommand + ":" + prefix);
    }
    private void sendCommandToRemoteHost(final String remoteNode, final String remoteCommand, final PrintWriter outStream) {
        TFACLogger.logger.debug("Sending command " + remoteCommand + " to remote host : " + remoteNode);
        this.processRequestOnRemoteNode(remoteNode, outStream, String.valueOf(this.myhostname) + ":runcommandinhost:" + remoteCommand);
    }
    private void sendSelfUninstallToHosts(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":deletehostfromnode:" + this.myhostname;
        if (Global.master_node != null && Global.master_node.equals(this.myhostname)) {
            TFAHostManager.setMasterNode(true);
            final String masternodemsg = String.valueOf(this.myhostname) + ":setmaster:" + Global.master_node;
            new BroadcastMessage(masternodemsg).broadcast();
        }
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkAutoPatchingInAllNodes(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":checkautopatchingenabled:";
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkKeyStoresUpdatedInAllNodes(final PrintWriter outStream) {
        final String msg = String.valueOf(this.myhostname) + ":checkkeystoresupdated:";
        this.processRequestOnRemoteNodes(outStream, msg);
    }
    private void checkTagExistsInNodes(final PrintWriter outStream, final String nodes, final String tag) {
        final String msg = String.valueOf(this.myhostname) + ":checktagexists:" + tag;
        final List<String> hosts = Arrays.asList(nodes.split(" "));
        this.processRequestOnRemoteNodes(outStream, msg, hosts);
    }
    private void updateWalletPasswordInBdb() {
        final TFAWallet wallet = new TFAWallet(this.myhostname);
        wallet.setWalletPass(Properties.getInstance().getWalletPass());
        final TFAWalletDA tfaWalletdA = new TFAWalletDA();
        tfaWalletdA.pIdx.put(wallet);
    }
    private String getInventoryRunStatus() {
        final String inventoryRunStatus = InventoryRun.getInventoryStatus();
        TFACLogger.logger.debug("Status of Inventory Run : " + inventoryRunStatus);
        return inventoryRunStatus;
    }
    private void addDirectoryInNodes(final String directory, final PrintWriter outStream, final String nodes) {
        final String msg = String.valueOf(this.myhostname) + ":adddirectory:" + directory;
        boolean sendToRemote = false;
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
            if (!nodes.contains(this.myhostname)) {
                sendToRemote = true;
            }
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts, sendToRemote);
    }
    private void modifyDirectoryInNodes(final String directory, final PrintWriter outStream, final String nodes, final String path) {
        boolean sendToRemote = false;
        String msg = null;
        if (path.equalsIgnoreCase("component")) {
            msg = String.valueOf(this.myhostname) + ":modifydirectorycomponent:" + directory;
        }
        else {
            msg = String.valueOf(this.myhostname) + ":modifydirectorypermission:" + directory;
        }
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
            if (!nodes.contains(this.myhostname)) {
                sendToRemote = true;
            }
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts, sendToRemote);
    }
    private String removeDirectoryInNodes(final PrintWriter outStream, final String directory, final String nodes) {
        String result = "DONE";
        TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : " + nodes);
        final String msg = String.valueOf(this.myhostname) + ":removedirectory:" + directory;
        final List<String> hosts = new ArrayList<String>();
        if (nodes.equals("all")) {
            for (final String host : TFAHost.getHostsInTFA()) {
                hosts.add(host);
            }
        }
        else {
            final String[] nodeArr = nodes.split(",");
            for (final String host2 : nodeArr) {
                hosts.add(host2.trim());
            }
        }
        if (hosts.contains(this.myhostname)) {
            result = TFADirectoryManager.removeDirectory(directory, outStream, false);
        }
        this.processRequestOnRemoteNodes(outStream, msg, hosts);
        return result;
    }
    private String getRemoteTFAHome(final String hostname) {
        String homePath = Properties.getTFAHome().trim().replace(this.myhostname, hostname);
        if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
            homePath = Properties.getInstance().getRemoteTFAHome(hostname);
        }
        return homePath;
    }
    private String getCommandFromTag(String tag) {
        String fileToRcv = null;
        String tfaCtl = null;
        tfaCtl = Properties.getTFACtl();
        if (tag.startsWith(tfaCtl)) {
            final String runcmd = tag.split(";")[0];
            fileToRcv = runcmd;
        }
        else if (tag.equals("removewallet")) {
            final String rmcmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
            fileToRcv = rmcmd;
        }
        else if (tag.equals("removecellnames")) {
            final String rmcmd2 = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
            fileToRcv = rmcmd2;
        }
        else if (tag.equals("removecellips")) {
            final String rmcmd2 = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
            fileToRcv = rmcmd2;
        }
        else if (tag.equals("envfile")) {
            fileToRcv = OrachkManager.getEnvFile();
        }
        else if (tag.equals("daemonstore")) {
            fileToRcv = OrachkManager.getDaemonStore();
        }
        else if (tag.equals("cvuzip")) {
            fileToRcv = OrachkManager.getCvuZip();
        }
        else if (tag.startsWith("orachkzip-")) {
            String orachkZipFileName = tag.replace("orachkzip-", "");
            String orachkuser = null;
            final int orachkuserIndex = orachkZipFileName.indexOf("_USER_");
            if (orachkuserIndex != -1) {
                orachkuser = orachkZipFileName.substring(orachkuserIndex + "_USER_".length()).trim();
                orachkZipFileName = orachkZipFileName.substring(0, orachkuserIndex).trim();
            }
            final String orachkDataDir = OrachkManager.getInstance().getOrachkDataDir(orachkuser);
            fileToRcv = orachkDataDir + File.separator + orachkZipFileName;
        }
        else if (tag.equals("maketfawallet")) {
            final String mkdircmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
            fileToRcv = mkdircmd;
        }
        else if (tag.startsWith("cellnames")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "cellnames.txt";
        }
        else if (tag.startsWith("cellips")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "cellips.txt";
        }
        else if (tag.startsWith("walletfile-")) {
            final String walletFile = tag.split("-")[1];
            if (walletFile != null && !walletFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(Properties.internalDir).getCanonicalPath()) + File.separator + "tfawallet" + File.separator + walletFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("repofile-")) {
            String repoFile = tag.split("-TAG-")[1];
            repoFile = repoFile.replace("-FILE-", File.separator);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + repoFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e2) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("ipsfile-")) {
            String repoFile = tag.split("-USER-")[1];
            repoFile = repoFile.replace("-FILE-", File.separator);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + "suptools" + File.separator + "ips" + File.separator + repoFile;
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e2) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("srdcfile-")) {
            final String repoFile = tag.split("-TAG-")[1];
            String srdcuser;
            if (tag.split("-TAG-")[0].contains("-USER-")) {
                srdcuser = tag.split("-TAG-")[0].replace("srdcfile-USER-", "");
            }
            else {
                srdcuser = "root";
            }
            TFACLogger.logger.info("getCommandFromTag srdc tag: " + repoFile);
            TFACLogger.logger.info("getCommandFromTag srdcuser: " + srdcuser);
            if (repoFile != null && !repoFile.contains("..")) {
                try {
                    final String relePath = "tfa_" + repoFile + ".xml";
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + srdcuser + File.separator + relePath;
                    TFACLogger.logger.info("getCommandFromTag srdc command: " + fileToRcv);
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e3) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.startsWith("summaryfile-")) {
            String summaryTime = "";
            String summaryUser = "";
            String summaryfile = "";
            String summaryPath = "suptools" + File.separator + this.myhostname + File.separator + "summary";
            if (tag.contains("-TIME-")) {
                summaryTime = tag.split("-TIME-")[1];
                tag = tag.replace("-TIME-" + summaryTime, "");
            }
            if (tag.contains("-USER-")) {
                summaryUser = tag.split("-USER-")[1];
                tag = tag.replace("-USER-" + summaryUser, "");
            }
            else {
                summaryUser = "root";
            }
            if (tag.contains("-FILE-")) {
                summaryfile = tag.split("-FILE-")[1];
                tag.replace("-FILE-" + summaryfile, "");
                summaryPath = String.valueOf(summaryPath) + File.separator + summaryUser + File.separator + summaryTime + File.separator + "summaryfile-" + summaryfile;
            }
            TFACLogger.logger.info("getCommandFromTag summaryUser: " + summaryUser);
            TFACLogger.logger.info("getCommandFromTag summaryTime: " + summaryTime);
            TFACLogger.logger.info("getCommandFromTag myhostname : " + this.myhostname);
            if (summaryPath != null && !summaryPath.contains("..")) {
                try {
                    fileToRcv = String.valueOf(new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()) + File.separator + summaryPath;
                    TFACLogger.logger.info("getCommandFromTag summary command: " + fileToRcv);
                    if (this.isSymbolicLink(new File(fileToRcv))) {
                        fileToRcv = null;
                    }
                }
                catch (IOException e3) {
                    fileToRcv = null;
                }
            }
        }
        else if (tag.equals("server.jks")) {
            fileToRcv = String.valueOf(Properties.dataDir) + File.separator + "server.jks";
        }
        else if (tag.equals("client.jks")) {
            fileToRcv = String.valueOf(Properties.dataDir) + File.separator + "client.jks";
        }
        else if (tag.equals("ssl.properties")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "ssl.properties";
        }
        else if (tag.equals("smtp.properties")) {
            fileToRcv = String.valueOf(Properties.internalDir) + File.separator + "smtp.properties";
        }
        else if (tag.equals("ewallet.p12")) {
            fileToRcv = String.valueOf(Properties.commonDataDir) + File.separator + "wallet" + File.separator + "ewallet.p12";
        }
        else if (tag.equals(".walletpass")) {
            fileToRcv = String.valueOf(Properties.commonDataDir) + File.separator + "wallet" + File.separator + ".walletpass";
        }
        else if (tag.equals("tfactloratop")) {
            fileToRcv = String.valueOf(tfaCtl) + " analyze -comp oratop ";
        }
        else if (tag.equals("tfactlruntool")) {
            fileToRcv = String.valueOf(tfaCtl) + " run ";
        }
        else if (tag.contains("tfactlruntool")) {
            fileToRcv = String.valueOf(tfaCtl) + " run ";
        }
        else if (tag.contains("tfactlips")) {
            fileToRcv = String.valueOf(tfaCtl) + " local ips ";
        }
        else if (tag.contains("tfactltoolstatus")) {
            fileToRcv = String.valueOf(tfaCtl) + " local toolstatus ";
        }
        TFACLogger.logger.debug("Command in getCommandFromTag : " + fileToRcv);
        return fileToRcv;
    }
}
