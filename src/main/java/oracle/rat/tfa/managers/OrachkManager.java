/*
 * Locates the orachk executable and data directory once, falling back to the exachk pair, and
 * keeps a map of launched check processes keyed by their decimal pid string. complianceRun is the
 * main path. It strips marker-delimited extras from the request arguments, checks the arguments
 * against an allowed character set, configures and starts an OrachkThread, polls for its pid, and
 * registers the process in the map. The stop and print methods later find that process by the same
 * pid string. Status files in the per-user data directory record each run's outcome, and the
 * validate methods gate file copies by reporting failures to a PrintWriter.
 */
package oracle.rat.tfa.managers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.model.OrachkProcess;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;

/**
 * The static methods all reach the shared state through getInstance(), so the first of them to run
 * triggers the executable lookup and validation in the constructor.
 */
public class OrachkManager {
    /**
     * Keyed by String.valueOf(pid); put replaces an earlier entry with the same key, and no method
     * here removes entries, so the map grows with every registered run. The capacity of 100 only
     * sizes the table and is not a limit.
     */
    private Map<String, OrachkProcess> processMap;
    /**
     * Holds the validated executable path, or null when validation failed in the constructor.
     */
    private String                     orachkExe    = null;
    private String                     orachkDataDir = null;
    private static OrachkManager       instance     = null;
    /**
     * Picks the orachk executable and ORACHK_DATA_DIR when that file exists; otherwise it switches
     * to the exachk executable and EXACHK_DATA_DIR without checking that exachk exists, leaving
     * the check to the validation below.
     */
    private                                 OrachkManager() {
        processMap = new HashMap<String, OrachkProcess>(100);
        orachkExe =
                Properties.getAHFHome() + File.separator + "orachk" + File.separator + "orachk";
        orachkDataDir = Properties.getAHFProperty(Properties.getAHFHome(), "ORACHK_DATA_DIR");
        if (!Files.exists(Paths.get(this.orachkExe))) {
            orachkExe =
                    Properties.getAHFHome() + File.separator + "exachk" + File.separator + "exachk";
            orachkDataDir = Properties.getAHFProperty(Properties.getAHFHome(), "EXACHK_DATA_DIR");
        }

        // Both values are validated in one block, so a failure of either sets both to null and
        // callers see the pair as unusable together.
        try {
            orachkExe = Security.validate(orachkExe, ValidateType.EXECUTABLE);
            orachkDataDir = Security.validate(orachkDataDir, ValidateType.DIRECTORY);
        } catch (TFAValidationException e) {
            orachkExe = null;
            orachkDataDir = null;
            TFACLogger.logger.error("Failed to validate Orachk Executable : " + e.getMessage(),
                                    e);
        }

        TFACLogger.logger.info("Orachk Executable : " + orachkExe);
        TFACLogger.logger.info("Orachk Data Dir : " + orachkDataDir);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers build only one instance and run the
     * constructor's lookup only once.
     */
    public static synchronized OrachkManager getInstance() {
        if (instance == null) {
            instance = new OrachkManager();
        }

        return instance;
    }

    public String getOrachkExe() {
        return orachkExe;
    }

    public String getOrachkDataDir() {
        return orachkDataDir;
    }

    public String getOrachkDataDir(String nonRootUser) {
        return getOrachkDataDir(nonRootUser, false);
    }

    /**
     * Appends a per-user subdirectory only for a non-empty user who is not running as root, e.g.
     * base "/d" with user "u1" gives "/d/user_u1", while runAsRoot=true, a null user or an empty
     * user returns "/d" unchanged.
     */
    public String getOrachkDataDir(String nonRootUser, boolean runAsRoot) {
        String orachkDataDir = this.orachkDataDir;
        if (nonRootUser != null && nonRootUser.length() > 0) {
            if (!runAsRoot)
                orachkDataDir += File.separator + "user_" + nonRootUser;
        }

        return orachkDataDir;
    }

    /**
     * Wraps the process with its argument string and stores it under the pid as text, so a pid of
     * -1 from a timed-out start is stored under "-1".
     */
    public static boolean addOrachkProcess(int pid, Process process, String args) {
        boolean status = true;
        try {
            String pidStr = String.valueOf(pid);
            OrachkProcess orachkProcess = new OrachkProcess(pidStr, process);
            orachkProcess.setArgs(args);
            getInstance().processMap.put(pidStr, orachkProcess);
        } catch (Exception e) {
            status = true;
            TFACLogger.logger.error("Exception in OrachkManager.addOrachkProcess() : " +
                                    e.getMessage(), e);
        }

        return status;
    }

    /**
     * Force-kills every tracked process that is still alive; each entry has its own try block, so
     * one failure is logged and the loop goes on. Entries stay in the map afterwards, so their
     * status can still be printed.
     */
    public static void stopOrachkProcesses() {
        getInstance().processMap.forEach((pidKey, process) -> {
            try {
                Process p = process.getProcess();
                if (p != null && p.isAlive()) {
                    TFACLogger.logger.info("Stopping Orachk Process : " + pidKey);
                    TFACLogger.logger.debug("Orachk Process Args : " + process.getArgs());
                    p.destroyForcibly();
                }
            } catch (Exception e) {
                TFACLogger.logger.error("Exception while stopping Process : " +
                                        e.getMessage(), e);
            }
        });
    }

    /**
     * The pid must be all digits and must also parse as an int, e.g. "12345678901" matches \d+ but
     * overflows int, so parseInt throws and the method returns without touching any process.
     */
    public static void stopOrachkProcess(String pid) {
        try {
            if (pid.matches("\\d+")) {
                Integer.parseInt(pid);
            } else {
                TFACLogger.logger.error("Invalid PID received in stopOrachkProcess : " + pid);
                return;
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Failed to validate PID in stopOrachkProcess : " + pid, e);
            return;
        }

        // Unlike stopOrachkProcesses, this path does not check isAlive before calling
        // destroyForcibly.
        if (getInstance().processMap.containsKey(pid)) {
            try {
                OrachkProcess process = getInstance().processMap.get(pid);
                Process p = process.getProcess();
                TFACLogger.logger.info("Stopping Orachk Process : " + pid);
                TFACLogger.logger.debug("Orachk Process Args : " + process.getArgs());
                p.destroyForcibly();
            } catch (Exception e) {
                TFACLogger.logger.error("Exception while stopping Process : " +
                                        e.getMessage(), e);
            }
        } else {
            TFACLogger.logger.error("Orachk PID not found in stopOrachkProcess : " + pid);
        }
    }

    public static OrachkProcess getOrachkProcess(String pid) {
        return getInstance().processMap.get(pid);
    }

    /**
     * Writes one labelled line per field for a tracked pid, or a single not-found line when the
     * key is absent; the lookup needs the exact decimal string used at registration.
     */
    public static void printOrachkProcess(String pid, PrintWriter pw) {
        OrachkProcess process = getInstance().processMap.get(pid);
        if (process != null) {
            pw.println("Process ID : " + process.getId());
            pw.println("Started At : " + process.getStartDate().toString());
            pw.println("Process Args : " + process.getArgs());
            pw.println("Live Status : " + process.getCurrentStatus());
            pw.println("Process Status : " + process.getStatus());
            pw.println("Ended At : " + process.getEndDate());
            pw.println("Exit Code : " + process.getExitCode());
        } else {
            pw.println("Process " + pid + " not found in TFA");
        }
    }

    public static void printOrachkProcessStats(PrintWriter pw) {
        pw.println("Number of Orachk Request " +
                   "Processed : " + getInstance().processMap.size());
    }

    // The process id, from Process.pid()
    public static int getProcessID(Process p) {
        // -1 means the pid could not be read; complianceRun uses the same value to mean the pid is
        // not known yet.
        int pid = -1;

        try {
            TFACLogger.logger.debug("Process Name : " +
                                    p.getClass().getName());
            // Process.pid() returns a long, narrowed here to int to match the int pids used
            // elsewhere in this class.
            pid = (int) p.pid();
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception in getProcessID : " +
                                    ex.getMessage(), ex);
        }

        TFACLogger.logger.debug("Process ID : " +
                                pid);

        return pid;
    }

    public static void runIBSwitches(PrintWriter pw, String nonRootUser, boolean runAsRoot) {
        String cmd = "/usr/sbin/ibswitches";
        // An empty argument string means runCommand appends nothing, so the validated command is
        // the bare path.
        runCommand(cmd, "", pw, nonRootUser, runAsRoot);
    }

    /**
     * Joins command and arguments, validates the whole string, and runs it through a shell. Merged
     * output is copied line by line to pw until the stream ends; the method does not wait for the
     * exit code. It returns the started Process, or null if validation or start failed before a
     * process existed.
     */
    private static Process runCommand(String cmd, String args, PrintWriter pw, String nonRootUser,
                                      boolean runAsRoot) {
        Process p = null;
        try {
            TFACLogger.logger.info("Orachk Command : " +
                                   cmd + ", Args : + " + args);
            TFACLogger.logger.info("Non-Root User : " +
                                   nonRootUser + ", runAsRoot : + " + runAsRoot);
            if (args != null && args.length() > 0) {
                cmd += " " + args;
            }

            cmd = Security.validate(cmd, ValidateType.ARGUMENT);
            ProcessBuilder pb =
                null;
            // A null user or runAsRoot runs "sh -c" directly; otherwise the command runs as that
            // user through "su user -c", which also applies to an empty user name because only
            // null is tested.
            if (nonRootUser == null || runAsRoot) {
                pb = new ProcessBuilder("sh", "-c", cmd);
            } else {
                pb = new ProcessBuilder("su", nonRootUser, "-c", cmd);
            }

            // Merging stderr into stdout lets the single reader below drain both streams, so the
            // child cannot stall on a full, unread error pipe.
            pb.redirectErrorStream(true);

            p = pb.start();

            try (BufferedReader in =
                    new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    pw.println(line);
                    TFACLogger.logger.debug("Orachk runCommand Line : " +
                                            line);
                }

                TFACLogger.logger.debug("Orachk runCommand Completed Input Stream");
            } catch (Exception e) {
                TFACLogger.logger.error("Exception while reading : " +
                                        e.getMessage(), e);
            }
        } catch (TFAValidationException e) {
            TFACLogger.logger.error("TFAValidationException in runCommand : " +
                                    e.getMessage(), e);
        } catch (Exception e) {
            TFACLogger.logger.error("Exception in runCommand : " +
                                    e.getMessage(), e);
        }

        return p;
    }

    /**
     * Writes one status line to <dataDir>[/user_<user>]/.tfa_<prefix>_<pid>.status, e.g. prefix
     * "orachk", pid "4242" and user "u1" give "/d/user_u1/.tfa_orachk_4242.status". The pid must
     * be digits that fit in an int, as in stopOrachkProcess.
     */
    public static void createStatusFile(String prefix, String pid, String status, String nonRootUser) {
        try {
            if (pid.matches("\\d+")) {
                Integer.parseInt(pid);
            } else {
                TFACLogger.logger.error("Invalid PID received in createStatusFile : " + pid);
                return;
            }
        } catch (Exception e) {
            TFACLogger.logger.error("Failed to validate Orachk PID : " + pid, e);
            return;
        }

        String statusFile = null;
        // statusFile stays null when the data directory is unset, which ends the method at the
        // null check below.
        if (getInstance().getOrachkDataDir() != null)
            statusFile =
                    getInstance().getOrachkDataDir(nonRootUser) + File.separator + ".tfa_" + prefix +
                    "_" + pid + ".status";

        try {
            statusFile = Security.validate(statusFile, ValidateType.ARGUMENT);
        } catch (TFAValidationException e) {
            TFACLogger.logger.error("Failed to validate name in createStatusFile : " +
                                    statusFile, e);
            return;
        }

        TFACLogger.logger.debug("Orachk Status File : " +
                                statusFile + ", Status : " + status);

        if (statusFile == null) {
            TFACLogger.logger.error("Orachk Status File is null : " + statusFile);
            return;
        }

        // A RUNNING status never replaces an existing file, so it cannot overwrite a COMPLETED or
        // FAILED result already written for that pid; any other status overwrites.
        if (status.equals("RUNNING") && new File(statusFile).exists()) {
            TFACLogger.logger.warn("Orachk Status File already exists. Not updating status to : " +
                                   status);
            return;
        }

        // FileWriter truncates any existing file, so the file always holds just the latest status
        // plus a newline.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(statusFile))) {
            bw.write(status);
            bw.newLine();
        } catch (Exception e) {
            TFACLogger.logger.error("Failed to create Orachk Status File : " + e.getMessage(),
                                    e);
        }
    }

    /**
     * Returns config/orachk.daemon.store under the common data directory, or exachk.daemon.store
     * on Exadata.
     */
    public static String getDaemonStore() {
        String daemonStore =
            Properties.commonDataDir + File.separator + "config" + File.separator + "orachk.daemon.store";
        if (Properties.isExadata()) {
            daemonStore =
                    Properties.commonDataDir + File.separator + "config" + File.separator + "exachk.daemon.store";
        }
        return daemonStore;
    }

    /**
     * Returns the root user's .orachk.env path under config/user_root, or the .exachk.env name on
     * Exadata.
     */
    public static String getEnvFile() {
        String envFile =
            Properties.commonDataDir + File.separator + "config" + File.separator + "user_root" +
            File.separator + ".orachk.env";
        if (Properties.isExadata()) {
            envFile =
                    Properties.commonDataDir + File.separator + "config" + File.separator + "user_root" +
                    File.separator + ".exachk.env";
        }

        return envFile;
    }

    /**
     * Builds the fixed cvupack.zip location under the AHF home's common/cvu directory; existence
     * is checked later by validateCvuZip.
     */
    public static String getCvuZip() {
        String cvuZip =
            Properties.getAHFHome() + File.separator + "common" + File.separator + "cvu" +
            File.separator + "cvupack.zip";

        return cvuZip;
    }

    /**
     * Runs the checks in order and stops at the first failure, printing its reason to pw and
     * returning false. A non-null user is accepted only with runAsRoot; the file must exist, must
     * not be a symbolic link, and must be owned by exactly "root". An owner lookup error leaves
     * owner null, which counts as not owned by root.
     */
    public static boolean validateFile(File file, String userName, boolean runAsRoot, PrintWriter pw) {
        boolean isValid = false;

        if (userName != null && !runAsRoot) {
            TFACLogger.logger.warn("User Not Authorized to Copy File : " + file.getName());
            pw.println("User Not Authorized to Copy File");
            return isValid;
        }

        if (!file.exists()) {
            TFACLogger.logger.warn("File [" + file.getName() + "] not found");
            pw.println("File [" + file.getName() + "] not found");
            return isValid;
        }

        if (Files.isSymbolicLink(file.toPath())) {
            TFACLogger.logger.warn("File [" + file.getName() + "] is Symbolic Link File");
            pw.println("File [" + file.getName() + "] is Symbolic Link File");
            return isValid;
        }

        String owner = null;
        try {
            owner = Files.getOwner(file.toPath()).getName();
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while getting File Owner : " +
                                    e.getMessage(), e);
        }

        TFACLogger.logger.debug("File [" + file.getName() + "] Owner : " + owner);
        if (owner == null || owner.length() == 0 || !owner.equals("root")) {
            pw.println("File [" + file.getName() + "] is not owned by root");
            return isValid;
        }

        return true;
    }

    /**
     * Stricter than validateFile: any non-null user is rejected whatever the root flag. After the
     * existence, symbolic-link and root-owner checks, the archive must hold exactly three entries
     * whose names end in exectask, taskplacement.xml or taskdefinition.xml.
     */
    public static boolean validateCvuZip(File file, String userName, PrintWriter pw) {
        boolean isValid = false;

        if (userName != null) {
            TFACLogger.logger.warn("User Not Authorized to Copy File : " + file.getName());
            pw.println("User Not Authorized to Copy CVU Zip");
            return isValid;
        }

        TFACLogger.logger.debug("CVU Zip : " + file.getAbsolutePath());

        if (!file.exists()) {
            TFACLogger.logger.warn("CVU Zip [" + file.getName() + "] not found");
            pw.println("CVU Zip [" + file.getName() + "] not found");
            return isValid;
        }

        if (Files.isSymbolicLink(file.toPath())) {
            TFACLogger.logger.warn("CVU Zip [" + file.getName() + "] is Symbolic Link File");
            pw.println("CVU Zip [" + file.getName() + "] is Symbolic Link File");
            return isValid;
        }

        String owner = null;
        try {
            owner = Files.getOwner(file.toPath()).getName();
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while getting CVU Zip Owner : " +
                                    e.getMessage(), e);
        }

        TFACLogger.logger.debug("CVU Zip [" + file.getName() + "] Owner : " + owner);

        if (owner == null || owner.length() == 0 || !owner.equals("root")) {
            pw.println("CVU Zip [" + file.getName() + "] is not owned by root");
            return isValid;
        }

        try {
            ZipFile zipFile = new ZipFile(file);
            List<ZipEntry> list = new ArrayList<ZipEntry>();
            // Counts matching entries anywhere in the archive by name suffix; other entries are
            // ignored, and the size test below compares this count with 3, e.g. one of each gives
            // 3 and passes.
            zipFile.stream().filter(e -> e.getName().endsWith("exectask") ||
                                         e.getName().endsWith("taskplacement.xml") ||
                                         e.getName().endsWith("taskdefinition.xml")).forEach(list::add);

            TFACLogger.logger.debug("CVU Zip Entry List Size : " + list.size());
            list.forEach((e) -> {
                TFACLogger.logger.debug("CVU Zip Entry Name : " + e.getName());
            });
            if (list.size() != 3) {
                TFACLogger.logger.debug("Failed to validate CVU Zip [" + file.getName() + "] contents");
                pw.println("Failed to validate CVU Zip [" + file.getName() + "] contents");
                return isValid;
            }
        } catch (Exception e) {
            isValid = false;
            TFACLogger.logger.error("Exception while validating CVU Zip Contents : " +
                                    e.getMessage(), e);
            return isValid;
        }

        return true;
    }

    /**
     * Expects "pid:exitCode". "4242:0" writes COMPLETED and "4242:3" writes "FAILED with Exit Code
     * : 3". "4242" or "1:2:3" only logs a warning, and a non-numeric code returns without writing.
     * Because the status is never RUNNING, an existing status file is overwritten.
     */
    public static void updateStatusFile(String prefix, String pidStatus, String nonRootUser) {
        String pid = null;
        Integer exitCode = -1;
        String status = "COMPLETED";

        TFACLogger.logger.debug("Orachk Status File Update : " +
            prefix + ", Status : " + pidStatus + ", Non Root User : " + nonRootUser);

        try {
            String statusArr[] = pidStatus.split(":");
            if (statusArr.length == 2) {
                pid = statusArr[0];
                String codeStr = statusArr[1];

                try {
                    // Only the exit code is checked here; the pid is checked inside
                    // createStatusFile.
                    exitCode = Integer.parseInt(codeStr);
                } catch (Exception e) {
                    TFACLogger.logger.error("Failed to validate Exit Code : " + codeStr, e);
                    return;
                }

                if (exitCode != 0) {
                    status = "FAILED with Exit Code : " + codeStr;
                }

                TFACLogger.logger.debug("UpdateStatus PID : " + pid + ", Code : " + exitCode +
                                        ", Status : " + status);
                createStatusFile(prefix, pid, status, nonRootUser);
            } else {
                TFACLogger.logger.warn("Failed to update Orachk Status File due to pid status : " +
                                       pidStatus);
            }

        } catch (Exception e) {
            TFACLogger.logger.warn("Exception in updateStatusFile : " +
                                   e.getMessage(), e);
        }

    }

    /**
     * Splits optional extras off the request arguments in a fixed order: _PAT_ (zip pattern), then
     * _PATH_ (zip path), then _ENV_ (env file). Each marker is tested on what the earlier splits
     * left, so text after _PAT_ stays entirely in the pattern. Example: "-profile
     * p_PATH_/d/nodeA/out_PAT_*.zip" gives pattern "*.zip", path "/d/nodeA/out" and args "-profile
     * p".
     */
    public static int complianceRun(OrachkMessageHandler msgHandler) {
        String actionArgs = msgHandler.getActionArgs();
        String zipPath = null;
        String zipPattern = null;
        String envFile = null;
        if (actionArgs.indexOf("_PAT_") != -1) {
            String arr[] = actionArgs.split("_PAT_");
            if (arr.length == 2) {
                actionArgs = arr[0];
                zipPattern = arr[1];
            } else {
                // When a marker appears more than once, or has nothing after it (split drops
                // trailing empty strings, so "abc_PAT_" yields one element), the markers are
                // removed and everything stays in the arguments.
                actionArgs = actionArgs.replace("_PAT_", "");
            }
        }

        if (actionArgs.indexOf("_PATH_") != -1) {
            String arr[] = actionArgs.split("_PATH_");
            if (arr.length == 2) {
                actionArgs = arr[0];
                zipPath = arr[1];
                // replaceAll treats the action host as a regular expression and replaces every
                // match with the local host name, e.g. "/d/nodeA/out" from host "nodeA" becomes
                // "/d/nodeB/out" on nodeB.
                if (zipPath.indexOf(msgHandler.getActionHost()) != -1) {
                    zipPath = zipPath.replaceAll(msgHandler.getActionHost(), Properties.getHostName());
                }

            } else {
                actionArgs = actionArgs.replace("_PATH_", "");
            }
        }

        if (actionArgs.indexOf("_ENV_") != -1) {
            String arr[] = actionArgs.split("_ENV_");
            if (arr.length == 2) {
                actionArgs = arr[0];
                // The env file name is resolved inside the requesting user's data directory, not
                // used as given.
                envFile = getInstance().getOrachkDataDir(msgHandler.getNonRootUser()) + File.separator + arr[1];
            } else {
                actionArgs = actionArgs.replace("_ENV_", "");
            }
        }
        // An env file set on the handler replaces any name taken from an _ENV_ marker.
        if (msgHandler.getEnvFile() != null)
            envFile =
                    getInstance().getOrachkDataDir(msgHandler.getNonRootUser()) + File.separator + msgHandler.getEnvFile();

        // With a non-root user running as root, output goes to that user's data directory, because
        // the one-argument getOrachkDataDir always appends the user subdirectory.
        if (msgHandler.getNonRootUser() != null && msgHandler.isRunAsRoot()) {
            actionArgs += " -output " + getInstance().getOrachkDataDir(msgHandler.getNonRootUser());
        }

        TFACLogger.logger.debug("Compliance Run Args : " +
                                actionArgs);
        TFACLogger.logger.debug("Compliance Run Zip Path : " +
                                zipPath);
        TFACLogger.logger.debug("Compliance Run Zip Pattern : " +
                                zipPattern);
        TFACLogger.logger.debug("Compliance Run Env File : " +
                                envFile);
        TFACLogger.logger.debug("Compliance Run User : " +
                                msgHandler.getNonRootUser());
        TFACLogger.logger.debug("Compliance Run As Root : " +
                                msgHandler.isRunAsRoot());

        // The whole remaining argument string must use only the listed characters; an empty string
        // passes because of the *. Failure returns -2, distinct from the -1 that means no pid.
        if (!Pattern.matches("[A-Za-z0-9-_ /%:,@*=.\\\\\"+']*", actionArgs)) {
            TFACLogger.logger.warn("Failed to validate Orachk Arguments : " + actionArgs);
            return -2;
        }

        // All settings are applied before start() so the thread reads a complete configuration
        // when it runs.
        OrachkThread orachkThread = new OrachkThread(getInstance().orachkExe, actionArgs);
        orachkThread.setInitNode(msgHandler.getActionHost());
        orachkThread.setZipPath(zipPath);
        orachkThread.setZipPattern(zipPattern);
        orachkThread.setEnvFileName(envFile);
        orachkThread.setNonRootUser(msgHandler.getNonRootUser());
        orachkThread.setTimeout(msgHandler.getTimeout());
        if (msgHandler.isRunAsRoot()) {
            orachkThread.setRunAsRoot(true);
        }
        // Existing files at the thread's zip locations are deleted before the run, so any file
        // found there afterwards was not left from an earlier run.
        orachkThread.setZipFiles();
        if (orachkThread.getZipFiles() != null) {
            for (File zip : orachkThread.getZipFiles()) {
                if (zip.exists()) {
                    TFACLogger.logger.debug("File found before Orachk run : " +
                                            zip.getAbsolutePath());
                    TFACLogger.logger.debug("File Last modified on : " +
                                            new Date(zip.lastModified()));
                    try {
                        boolean status = zip.delete();
                        TFACLogger.logger.warn("Removing existing File : " + zip.getName() +
                                               ", Status : " + status);
                    } catch (Exception e) {
                        TFACLogger.logger.error("Exception while removing Zip Files : " +
                                                e.getMessage(), e);
                    }
                }
            }
        }

        orachkThread.start();

        // Wait up to 10 seconds for the thread to report the process id
        int sleep = 0;
        // Checks once a second for at most ten iterations; an interrupt is logged and still counts
        // as one iteration, so the wait stays bounded at about ten seconds.
        while (sleep < 10) {
            if (orachkThread.getPid() != -1) {
                break;
            }
            TFACLogger.logger.debug("Sleep Count : " +
                                    sleep);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                TFACLogger.logger.error("InterruptedException in complianceRun : " +
                                        e.getMessage(), e);
            }
            sleep++;
        }

        // Still -1 here if the thread did not report a pid in time; the caller receives that
        // value.
        int pid = orachkThread.getPid();

        // Registers the raw handler arguments, markers included, rather than the trimmed
        // actionArgs passed to the thread.
        addOrachkProcess(pid, orachkThread.getProcess(), msgHandler.getActionArgs());

        return pid;
    }
}
