/*
 * Queries the clusterware installed under Properties.getCRSHome(): the cluster node list from
 * olsnodes, the install owner from crsconfig_params, and whether the stack is up from crsctl check
 * crs. The node list is cached in a static field; getOLSNodeList fills it only when the stack is
 * running, and each queryOLSNodeList call replaces it. Failures are logged and give an empty set,
 * a null owner or false instead of exceptions.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import oracle.rat.tfa.exceptions.TFAValidationException;

public class CRSUtil {

    /**
     * Null until a query has run.
     */
    private static Set<String> olsNodeList = null;

    /**
     * Returns null if never queried and CRS is not running. Once any set is cached, even an empty
     * one, it is returned without checking the stack again.
     */
    public static Set<String> getOLSNodeList() {

        if ((olsNodeList == null) && isCRSRunning())
            queryOLSNodeList();
        return olsNodeList;
    }

    public static Set<String> queryOLSNodeList() {

        return queryOLSNodeList(null);
    }

    /**
     * Runs olsnodes, with node as an optional argument, and adds each trimmed output line as a
     * node name; repeated names collapse in the HashSet. If the executable is absent or fails, the
     * result is an empty set, not null. On Windows the tool name gets ".exe".
     */
    public static Set<String> queryOLSNodeList(String node) {

        Set<String> nodeList = new HashSet<String>();

        String crsHome = Properties.getCRSHome();
        String olsnodesPath = crsHome + File.separator + "bin" + File.separator + "olsnodes";
        if (Properties.isWindows())
            olsnodesPath = olsnodesPath + ".exe";

        if (Files.exists(Paths.get(olsnodesPath))) {

            try {
                Process process = ExecUtil.execute(olsnodesPath, node);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        TFACLogger.logger.info("OLSNode : " + line);
                        nodeList.add(line.trim());
                    }

                } catch (IOException e) {
                    TFACLogger.logger.error("IOException while executing olsnodes : " + e.getMessage(), e);
                }
            } catch (TFAValidationException | IOException e) {
                TFACLogger.logger.error("TFAValidationException while executing olsnodes : " + e.getMessage(), e);
            }
        }

        // The cache is overwritten even when the query produced nothing.
        olsNodeList = nodeList;
        return nodeList;
    }

    /**
     * Reads crsconfig_params line by line and returns the trimmed text after the first line
     * starting with "ORACLE_OWNER="; 13 is that prefix's length. Example: "ORACLE_OWNER= grid "
     * gives "grid". Null when the CRS home is unset, the file is missing, no line matches or
     * reading fails.
     */
    public static String getCRSOwner() {
        String crsOwner = null;

        if (Properties.getCRSHome() != null && !Properties.getCRSHome().isEmpty()) {

            String crsConfigParamsFilePath = Properties.getCRSHome() + File.separator + "crs" + File.separator + "install" + File.separator
                    + "crsconfig_params";

            if (Files.exists(Paths.get(crsConfigParamsFilePath))) {
                try (BufferedReader reader = new BufferedReader(new FileReader(crsConfigParamsFilePath))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("ORACLE_OWNER=")) {
                            crsOwner = line.substring(13).trim();
                            break;
                        }
                    }

                } catch (IOException e) {
                    TFACLogger.logger.error("IOException in getCRSOwner : " + e.getMessage());
                }
            }

            return crsOwner;
        }

        return crsOwner;
    }

    /**
     * Counts output lines of crsctl check crs that contain "online". An exception leaves the count
     * at what was read so far, which then cannot be trusted to reach four.
     */
    public static boolean isCRSRunning() {
        boolean isCRSRunning = false;
        if (Properties.getCRSHome() != null && !Properties.getCRSHome().isEmpty()) {

            String crsctl = Properties.getCRSHome() + File.separator + "bin" + File.separator + "crsctl";
            if (Properties.isWindows())
                crsctl = crsctl + ".exe";

            int onlineCount = 0;

            try {
                String[] crsCTLCommand = { "check", "crs" };
                TFACLogger.logger.debug("isCRSRunning Command : " + crsctl + " " + String.join(" ", crsCTLCommand));
                Process process = ExecUtil.execute(crsctl, crsCTLCommand);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        TFACLogger.logger.debug("Output Line : " + line);
                        if (line.contains("online")) {
                            onlineCount++;
                        }
                    }
                }
            } catch (Exception e) {
                TFACLogger.logger.error("Exception in isCRSRunning : " + e.getMessage(), e);
            }

            // running only when exactly four output lines report online
            if (onlineCount == 4)
                isCRSRunning = true;

            // Logs the count alongside the result so a partial count can be seen.
            TFACLogger.logger.debug("isCRSRunning Count : " + onlineCount + ", Status : " + isCRSRunning);
        } else {
            TFACLogger.logger.debug("CRS_HOME is not set in isCRSRunning()");
        }

        return isCRSRunning;
    }

}
