/*
 * Gathers diagnostic files for one alert category into a folder named after that category under a
 * given location, on its own thread. The caller passes in the incidents, the target location, the
 * category name and a set of already-processed paths, fills the category's inputs through the
 * setters, and then starts the thread. run looks up the category's settings (time window, line
 * count, maximum log size) and calls one collect method. Each collect method finds its source
 * directories from the directory mappings and sends every file through addFileToCollection, which
 * skips missing, empty or already-seen files and then either copies a file or keeps only its tail.
 * Some categories also run helper scripts or SQL and write the output into the same folder.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.MiniCollection;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.MiniCollectionXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Each instance handles one category. The fields that the constructor does not set are read by the
 * collect methods, so the setters a category needs must be called before start().
 */
public class TFAMiniCollector extends Thread {

    /**
     * Entries map keys such as source_path, tracefile and incidentfile to file paths;
     * collectDynamicEvents treats source_path as a comma-separated list.
     */
    private List<HashMap<String, String>> incidents;
    private String location;
    /**
     * Set by run from the category name; the collect methods and addFileToCollection read its time
     * window, line count and maximum log size, so they must only run after run has set it.
     */
    private MiniCollection collectionType;
    private String type;
    private Set<String> osAlerts;
    private Set<String> fileSystems;
    private Set<String> backupAlerts;
    /**
     * Stored by reference, not copied. Every path that addFileToCollection accepts is added here,
     * so any collectors sharing this set copy a given file at most once between them.
     */
    private Set<String> processedFiles;
    private Set<String> listeners;
    private Set<String> cstateLogs;
    private String database;
    private String dbUniqueName;
    private String pdbName;
    private String oracleSid;
    private String oracleHome;
    private String dbOwner;
    private String oracleSidInst;
    /**
     * Regexes matched with find() against absolute paths; a match forces a full copy even when the
     * file is larger than the maximum log size.
     */
    private static List<String> noTrimPatterns = new ArrayList<>();
    /**
     * Quoting the separator makes it a literal in regexes, which matters where the separator is a
     * backslash.
     */
    private static String fileSep = java.util.regex.Pattern.quote(File.separator);
    /**
     * Read once at construction; used as the home for the "sysasm" query in
     * collectDiskgroupUsedPct.
     */
    private String crsHome = Properties.getCRSHome();
    /**
     * Rows keyed by diskgroup column names (group_number, name, total_mb and so on); formatOutput
     * turns them into the DG_ALLOCATION table.
     */
    private List<HashMap<String, String>> diskgroupsList;

    static {
        // Matches any path containing /var/opt/oracle/log/<some dir>/obkup, for example
        // /var/opt/oracle/log/DB1/obkup/x.log, so the backup logs that collectDbBackup picks up
        // are never trimmed.
        noTrimPatterns.add(fileSep + "var" + fileSep + "opt" + fileSep + "oracle" + fileSep + "log" + fileSep + ".*?" + fileSep + "obkup");
    }

    public TFAMiniCollector(List<HashMap<String, String>> incidents, String location, String type, Set<String> processedFiles) {
        // The incidents are copied into a new list, so later changes to the caller's list do not
        // reach this thread; a null list gives an empty list.
        this.incidents = new ArrayList<>();
        if (incidents != null) {
            this.incidents.addAll(incidents);
        }
        this.location = location;
        this.type = type;
        this.database = "";
        this.oracleSidInst = "";
        this.processedFiles = processedFiles;
        HsJvmHeapDumper.installDumper(this);
    }

    @Override
    public void run() {
        // A category name missing from the mini-collection configuration is logged and the thread
        // ends without creating any folder.
        collectionType = MiniCollectionXMLReader.getInstance().getMiniCollections().get(this.type);

        if (collectionType == null) {
            TFACLogger.isalogger.error("MiniCollector '" + this.type + "' does not exist!");
            return;
        }
        // Dispatches on the exact, case-sensitive category name. A name present in the
        // configuration but absent from this chain passes the null check and then does nothing.
        if (this.type.equals("ERRORS")) {
            collectErrors();
        } else if (this.type.equals("OS")) {
            collectOS();
        } else if (this.type.equals("CRS") || this.type.equals("ASM") || this.type.equals("RDBMS")) {
            collectAvailability();
        } else if (this.type.equals("DYNAMIC")) {
            collectDynamicEvents();
        } else if (this.type.equals("DBBACKUP")) {
            collectDbBackup();
        } else if (this.type.equals("SERVICE")) {
            collectService();
        } else if (this.type.equals("LISTENER")) {
            collectListener();
        } else if (this.type.equals("DISKGROUP")) {
            collectDiskgroup();
        } else if(this.type.equals("CSTATE")) {
            collectCstate();
        } else if (this.type.equals("CRSERRORS")) {
            collectCrsErrors();
        } else if(this.type.equals("DISKGROUP_USED")) {
            collectDiskgroupUsedPct();
        }
    }

    /**
     * Overload chain: String paths become File objects, and trimming defaults to on.
     */
    private void addFileToCollection(String filePath, String locationPath) {
        addFileToCollection(filePath, locationPath, true);
    }

    private void addFileToCollection(String filePath, String locationPath, boolean trim) {
        File file = new File(filePath);
        addFileToCollection(file, locationPath, trim);
    }

    private void addFileToCollection(File file, String locationPath) {
        addFileToCollection(file, locationPath, true);
    }

    private void addFileToCollection(File file, String locationPath, boolean trim) {
        // Ends up as the destination file name and as the key in processedFiles, so the same file
        // reached through different relative paths is still detected as a duplicate.
        String filePath = file.getAbsolutePath();
        TFACLogger.isalogger.info("Adding File: " + filePath);
        if (file == null || !file.exists() || file.isDirectory()) {
            TFACLogger.isalogger.error("File: " + filePath + " does not exist");
            return;
        }
        // Empty files are skipped, so they never take a slot in processedFiles.
        if (file.length() == 0) {
            TFACLogger.isalogger.error("File: " + filePath + " is zero length");
            return;
        }
        // Set.add returns false when the path is already present. This makes the order of calls
        // matter: the first collector to add a path copies it, and later attempts only log a
        // warning.
        if (!processedFiles.add(filePath)) {
            TFACLogger.isalogger.warn("File: " + filePath + " was already processed");
            return;
        }
        // The first division is integer and the second is floating point. For example, 13,000,000
        // bytes becomes 12695 KB and then 12.397 MB.
        double fileSizeMB = file.length() / 1024 / 1024.0;

        TFACLogger.isalogger.debug("SizeMB: " + fileSizeMB + " against " + collectionType.getMaxLogSize() + " MB");

        // Clears trim when any no-trim pattern matches. A pattern that fails to compile is printed
        // and the loop continues with the next one.
        for (String file_regex : noTrimPatterns) {
            try {
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(file_regex);
                if (pattern.matcher(file.getAbsolutePath()).find()) {
                    trim = false;
                    break;
                }
            } catch (java.util.regex.PatternSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Copies whole when trimming is off, when the maximum is zero or negative (no limit), or
        // when the size is within the limit. For example, with a maximum of 10 MB a 9.5 MB file is
        // copied and a 12.4 MB file is trimmed.
        if (!trim || collectionType.getMaxLogSize() <= 0 || Double.compare(fileSizeMB, collectionType.getMaxLogSize()) <= 0)
        {
            // Just copy the file
            TFACLogger.isalogger.info("Copying file" + filePath + " to " + locationPath);
            FileHelper.copy(filePath, locationPath + File.separator + file.getName(), "1");

        } else {
            // file greater than max allowed size, trim the size
            if (!new File(locationPath).exists()) {
                TFACLogger.isalogger.error("TFAMiniCollector addFileToCollection, path " + locationPath +  "does not exist");
                return;
            }
            trimFile(file, locationPath);
        }
    }

    /**
     * Writes only the end of the file into the destination: it seeks back a fixed number of bytes
     * per requested line and copies every remaining line. Errors are printed and both streams are
     * always closed.
     */
    private void trimFile(File file, String locationPath) {
        TFACLogger.isalogger.info("Triming file :" + file.getAbsolutePath());

        RandomAccessFile fileReader = null;
        PrintWriter writer = null;
        try {
            fileReader = new RandomAccessFile(file, "r");
            String name = file.getName();
            // The argument is a regex, so for a file named alert_db1.trc the output is
            // alert_db1.trim; names without that text keep their name.
            name = name.replaceAll(".trc", ".trim");
            writer = new PrintWriter(new FileWriter(locationPath + File.separator + name));
            long filePointerSize = 0;

            // Fixed byte allowance per requested line, used only to choose the seek position; the
            // actual number of lines written depends on the real line lengths.
            int LastBytesSize = 150;

            String  line = null;

            // For example, with 1000 lines requested the start is 150,000 bytes before the end, so
            // a 2,000,000-byte file is read from offset 1,850,000. A file shorter than that is
            // read from the start.
            long startIndex = file.length() - (collectionType.getLines() * LastBytesSize);
            if (startIndex < 0) {
                startIndex = 0;
            }

            fileReader.seek(startIndex);
            // Discards the text from the seek point to the next line break, so the output starts
            // on a line boundary rather than in the middle of a line.
            fileReader.readLine();

            while((line = fileReader.readLine()) != null) {

                // RandomAccessFile.readLine maps each byte to one char, and every line is written
                // back with a "\n" ending regardless of the original line ending.
                writer.write(line + "\n");

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader and writer are both closed here, whether or not the copy loop failed part
            // way.
            try {
                if(fileReader != null) {
                    fileReader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overload without a name filter, so every recent file in the directory qualifies.
     */
    private void addFilesInDirectory(String path, String location) {
        addFilesInDirectory(path, location, "");
    }

    /**
     * Adds each regular file in the directory (not its subdirectories) that was modified within
     * the category's time window, skipping names ending in ".trm" and names starting with
     * "crsctl".
     */
    private void addFilesInDirectory(String path, String location, String filter) {
        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus getTime() minutes; for example, with a 30-minute window at 10:00
        // only files modified at or after 09:30 qualify.
        calendar.add(Calendar.MINUTE, -collectionType.getTime());
        long lastModifiedValue = calendar.getTime().getTime();

        File[] files;

        // A non-empty filter also requires the name to contain it; for example, "messages" picks
        // up messages and messages-20240101 style rotated names.
        if (filter != null && filter.length() > 0) {
            files = directory.listFiles(
                    (File pathname) -> pathname.lastModified() >= lastModifiedValue && !pathname.getName().endsWith(".trm") && !pathname.getName().startsWith("crsctl") && pathname.getName().contains(filter));
        } else {
            files = directory.listFiles(
                    (File pathname) -> pathname.lastModified() >= lastModifiedValue && !pathname.getName().endsWith(".trm") && !pathname.getName().startsWith("crsctl"));

        }
        // Directories that the name filters let through are skipped here, so only regular files
        // reach addFileToCollection.
        for (File file : files) {
            if (!file.exists() || !file.isFile()) {
                continue;
            }
            addFileToCollection(file, location);
        }
    }

    /**
     * Picks the first mapped directory that ends in "trace", contains diag/<type in lower case>
     * and belongs to the current database. For example, "ASM" searches for diag/asm. The result
     * depends on the order of the mapping list.
     */
    private Optional<DirectoryMappingType> getTraceDirectory(String type) {

        Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();

        String search = "diag" + File.separator + type.toLowerCase();
        Optional<DirectoryMappingType> icmd;
        // RDBMS trace directories are per instance, so this branch also requires the mapping's
        // instance to equal oracleSidInst, ignoring case.
        if (type.equalsIgnoreCase("rdbms")) {
            icmd = directories.stream()
                    .filter(p -> (p.directoryPath.endsWith("trace")
                    && p.directoryPath.contains(search)
                    && p.database.equalsIgnoreCase(this.database)
                    && p.instance.equalsIgnoreCase(this.oracleSidInst)))
                    .findFirst();
        } else {
            icmd = directories.stream()
                    .filter(p -> (p.directoryPath.endsWith("trace") && p.directoryPath.contains(search) && p.database.equalsIgnoreCase(this.database)))
                    .findFirst();
        }
        return icmd;
    }

    // Generalized get directory mapping
    private Optional<DirectoryMappingType> getDirectory(String directoryName) {
        // Matches on the path suffix only, so the first mapping whose directoryPath ends with the
        // given text wins, whatever database or instance it belongs to.
        Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();

        Optional<DirectoryMappingType> icmd = directories.stream()
                .filter(p -> (p.directoryPath.endsWith(directoryName)))
                .findFirst();
        return icmd;
    }

    /**
     * Collects the ASM alert log into an asm subfolder and recent messages files from /var/log
     * into a messages subfolder, then adds watcher output through getExawatcherInfo.
     */
    private void collectDiskgroup() {

        TFACLogger.isalogger.info("Processing Mini Collection for Diskgroup Availability issue");
        // Ends with a separator, so the subfolder names "asm" and "messages" can be appended
        // directly.
        String collectLocation = this.location + File.separator + this.type + File.separator;

        // asm log
        Optional<DirectoryMappingType> icmdASM = getTraceDirectory("ASM");
        if (icmdASM.isPresent()){
            TFACLogger.isalogger.info("DiskGroup Availability Issue - ASM alert logs");
            File asmFolder = new File(icmdASM.get().directoryPath);
            if(asmFolder.exists() && asmFolder.isDirectory()) {
                // Built from the mapping's instance name; for example, instance +ASM1 gives
                // alert_+ASM1.log in the trace folder.
                String alert_asm_log = asmFolder.getAbsolutePath()+ File.separator + "alert" + "_"+ icmdASM.get().instance+ ".log";
                new File(collectLocation+"asm").mkdirs();
                addFileToCollection(alert_asm_log, collectLocation+"asm");
            }
        }

        // /var/log/messages
        Optional<DirectoryMappingType> icmdVar = getDirectory("/var/log");
        // The mapping only confirms that /var/log is known; the files are then listed from the
        // literal "/var/log" path, filtered to names containing "messages".
        if (icmdVar.isPresent()){
            TFACLogger.isalogger.info("DiskGroup Availability Issue - Logs Messages");
            File varLog = new File(icmdVar.get().directoryPath);
            if(varLog.exists() && varLog.isDirectory()) {
                new File(collectLocation+"messages").mkdirs();
                addFilesInDirectory("/var/log", collectLocation+"messages", "messages");
            }
        }
        // Runs whether or not either of the two sources above was found.
        getExawatcherInfo(collectLocation);
    }

    /**
     * Looks for the listener's trace folder by name; for example, host node1 and listener LISTENER
     * give the search text diag/tnslsnr/node1/listener. It returns the first mapping that contains
     * it and ends in "trace".
     */
    private Optional<DirectoryMappingType> getTNSLSNRDirectory(String listener) {

        Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();
        String search = "diag" + File.separator + "tnslsnr" + File.separator + Global.myhostname + File.separator + listener.toLowerCase();

        Optional<DirectoryMappingType> icmd = directories.stream().filter(p -> p.directoryPath.contains(search)
                && p.directoryPath.endsWith("trace")).findFirst();

        return icmd;
    }

    /**
     * Runs backup-history SQL for the requested alert kinds, copies the dcs agent and admin logs
     * and the database's obkup logs, and then hands the remaining work to the backup Perl script.
     */
    private void collectDbBackup() {

        TFACLogger.isalogger.info("Processing Mini Collection for DbBackup DB:" + this.database);
        // Does nothing, not even create the folder, when setBackupAlerts was not called or the set
        // is empty.
        if (backupAlerts == null || backupAlerts.size() <= 0) {
            return;
        }

        // Absolute directory of the dcs logs, ending with a separator so that file names can be
        // appended.
        String DCSDIR = File.separator + "opt" + File.separator
                + "oracle" + File.separator + "dcs" + File.separator + "log" + File.separator;

        // Per-database directory; for database DB1 it is /var/opt/oracle/log/DB1/obkup. Its files
        // match noTrimPatterns and are therefore always copied whole.
        String OBKUP_DIR = File.separator+"var"+File.separator+"opt"+ File.separator + "oracle" + File.separator + "log" +
                File.separator + this.database + File.separator + "obkup";
        TFACLogger.isalogger.debug("DCSDIR: " + DCSDIR + " OBKUP_DIR: " + OBKUP_DIR);

        File bkupDir = new File(location + File.separator + this.type);
        // mkdir creates a single level, so location must already exist for this folder to be
        // created.
        bkupDir.mkdir();

        String query = "";

        if (backupAlerts.contains("arc_backup_missing")) {
            TFACLogger.isalogger.debug("Processing arc_backup_missing");

            String fileName = location + File.separator + this.type + File.separator + this.database + "_ARC_BACKUP_HISTORY";
            // Lists every step of the backup sessions that backed up archive logs and started
            // within the last 2 days, ordered by session and stamp. The escaped sequences are
            // passed to runSql exactly as written.
            query = "set linesize 145;\\n" +
                    "rem\\n" +
                    "break on session_recid skip 1\\n" +
                    "col session_recid heading 'SESSION|RECID';\\n" +
                    "col days_since format 99.99 heading 'DAYS|SINCE';\\n" +
                    "col elapsed format 9,999 heading 'TIME|TAKEN';\\n" +
                    "col operation format a38;\\n" +
                    "set heading on;\\n" +
                    "rem\\n" +
                    "select a.session_recid,\\n" +
                    "LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n" +
                    "object_type,\\n" +
                    " sysdate-start_time days_since,\\n" +
                    "to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n" +
                    "to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n" +
                    "(end_time - start_time)*60*60*24 elapsed,\\n" +
                    "status\\n" +
                    "from v\\$rman_status a,(select distinct session_recid \\n" +
                    "from v\\$rman_status \\n" +
                    "where operation = 'BACKUP'\\n" +
                    " and object_type = 'ARCHIVELOG' ) b \\n" +
                    "where a.session_recid = b.session_recid\\n" +
                    "and a.start_time > sysdate-2\\n" +
                    "order by a.session_recid,a.stamp;\\n";
            TFACLogger.isalogger.debug("SQL Query: " + query);
            try {
                // Runs as "sysdba" using the home, SID and owner supplied through the setters.
                // Unlike the CDB case below, the result is written even when it is empty.
                String result = TFADbUtlHelper.runSql(this.getOracleHome(), this.getOracleSid(), query, "sysdba", this.getDbOwner());
                Files.write(Paths.get(fileName), result.getBytes());
            } catch (IOException e) {
                TFACLogger.isalogger.error("Unable to create file " + fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (backupAlerts.contains("cdb_backup_missing")) {
            TFACLogger.isalogger.debug("Processing cdb_backup_missing");
            String fileName = location + File.separator + this.type + File.separator + this.database + "_CDB_BACKUP_HISTORY";
            // Same layout as the archive-log query, but selects sessions whose object type starts
            // with DB and widens the window to 3 days.
            query = "set linesize 145;\\n" +
                    "rem\\n" +
                    "break on session_recid skip 1\\n" +
                    "col session_recid heading 'SESSION|RECID';\\n" +
                    "col days_since format 99.99 heading 'DAYS|SINCE';\\n" +
                    "col elapsed format 9,999 heading 'TIME|TAKEN';\\n" +
                    "col operation format a38;\\n" +
                    "set heading on;\\n" +
                    "rem\\n" +
                    "select a.session_recid,\\n" +
                    "LPAD(' ', 2 *row_LEVEL - 1)||operation operation,\\n" +
                    "object_type,\\n" +
                    " sysdate-start_time days_since,\\n" +
                    "to_char(start_time,'yyyy-mm-dd hh24:mi:ss') start_time,\\n" +
                    "to_char(end_time,'yyyy-mm-dd hh24:mi:ss') end_time,\\n" +
                    "(end_time - start_time)*60*60*24 elapsed,\\n" +
                    "status\\n" +
                    "from v\\$rman_status a,(select distinct session_recid \\n" +
                    "from v\\$rman_status \\n" +
                    "where operation = 'BACKUP'\\n" +
                    " and object_type like 'DB%' ) b \\n" +
                    "where a.session_recid = b.session_recid\\n" +
                    "and a.start_time > sysdate-3\\n" +
                    "order by a.session_recid,a.stamp;\\n";
            TFACLogger.isalogger.debug("SQL Query: " + query);
            try {
                String result = TFADbUtlHelper.runSql(this.getOracleHome(), this.getOracleSid(), query, "sysdba", this.getDbOwner());
                // An empty result leaves no history file behind.
                if(!result.equals("") ){
                    Files.write(Paths.get(fileName), result.getBytes());
                }
            } catch (IOException e) {
                TFACLogger.isalogger.error("Unable to create file " + fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String destDir = location + File.separator + this.type;
        // Added without an existence check; addFileToCollection logs and skips any that are
        // missing.
        addFileToCollection(DCSDIR + "dcs-agent-0.log", destDir);
        addFileToCollection(DCSDIR + "dcs-admin-0.log", destDir);
        addFileToCollection(DCSDIR + "dcsagent-stderr.log", destDir);
        addFileToCollection(DCSDIR + "dcsagent-stdout.log", destDir);

        // The rotated ".1" logs are checked first, so their absence is not logged as an error.
        File dcsFile = new File(DCSDIR + "dcs-agent-1.log");
        if (dcsFile.exists()) {
            addFileToCollection(dcsFile, destDir);
        }
        dcsFile = new File(DCSDIR + "dcs-admin-1.log");
        if (dcsFile.exists()) {
            addFileToCollection(dcsFile, destDir);
        }

        // Uses the category's time window, so only recently modified backup logs are added.
        addFilesInDirectory(OBKUP_DIR, destDir);

        // The Perl script runs only for these five alert kinds; other alert names still get the
        // SQL and log copies above.
        if (backupAlerts.contains("cdb_backup_missing") || backupAlerts.contains("cdb_backup_status")
                || backupAlerts.contains("arc_backup_missing") || backupAlerts.contains("arc_backup_status")
                || backupAlerts.contains("pdb_backup_status")) {
            // HashSet order is not defined, so {"cdb_backup_missing","pdb_backup_status"} may be
            // joined in either order, for example "pdb_backup_status,cdb_backup_missing".
            String alerts = String.join(",", backupAlerts);
            String pdbName = "";

            // The PDB name is passed only for PDB status alerts; otherwise it stays empty and
            // executeDBBackupMiniCollect leaves out -pdb.
            if (backupAlerts.contains("pdb_backup_status")) {
                pdbName = this.getPdbName();
            }
            executeDBBackupMiniCollect(this.getDbUniqueName(), this.getDatabase(), alerts, pdbName, destDir);
        }
    }

    /**
     * Builds the dbbackupminicollect.pl command line and runs it with a 40-second limit, logging
     * the command together with its output.
     */
    private void executeDBBackupMiniCollect(String dbUniqueName, String dbName, String alerts, String pdbName, String collectionDir) {
        String perlString = Properties.getPerlPath();
        String bkupexe = Properties.getTFAHome()+File.separator+"bin"+File.separator+"scripts"+File.separator+"dbbackupminicollect.pl";

        // Values are appended as they are, separated by single spaces, for example "... -db_name
        // DB1 -db_unique_name DB1_A -alerts cdb_backup_missing -collectiondir <dir>".
        String command = perlString+" "+ bkupexe+ " -db_name "+ dbName + " -db_unique_name " + dbUniqueName
                + " -alerts " + alerts + " -collectiondir " + collectionDir;
        if (pdbName != null && !pdbName.isEmpty()) {
            command = command + " -pdb " + pdbName;
        }
        String outStr = ExecUtil.execCommand(command,40, TimeUnit.SECONDS);
        TFACLogger.isalogger.info("executeDBBackupMiniCollect executed cmd: " + command + " response: " + outStr);
    }

    /**
     * For each incident, copies its source_path, tracefile and incidentfile into the ERRORS folder
     * when the file exists. The incident file is always copied whole.
     */
    private void collectErrors() {

        TFACLogger.isalogger.info("Processing Mini Collection for Errors DB:" + this.database);
        // Removes duplicates within this run before addFileToCollection's own check against
        // processedFiles, so repeated paths across incidents cause no warnings.
        HashSet<String> sourcePaths =  new HashSet<>();

        // With no incidents the folder is not created at all.
        if(incidents.size() > 0 ) {
            File errDir  = new File(location + File.separator + this.type);
            errDir.mkdir();
            incidents.forEach(incident -> {

                if (incident.get("source_path") != null) {
                    File node = new File(incident.get("source_path"));
                    if (node.exists() && sourcePaths.add(incident.get("source_path"))) {
                        addFileToCollection(incident.get("source_path"), location + File.separator + this.type);
                    }
                }

                if (incident.get("tracefile") != null) {
                    File node = new File(incident.get("tracefile"));
                    if (node.exists() && sourcePaths.add(incident.get("tracefile"))) {
                        addFileToCollection(incident.get("tracefile"), location + File.separator + this.type);
                    }
                }

                // Passes trim=false, so incident files are copied in full even when they exceed
                // the maximum log size.
                if (incident.get("incidentfile") != null) {
                    File node = new File(incident.get("incidentfile"));
                    if (node.exists() && sourcePaths.add(incident.get("incidentfile"))) {
                        addFileToCollection(incident.get("incidentfile"), location + File.separator + this.type, false);
                    }
                }
            });
        }
    }

    /**
     * Builds one osminicollect.pl command from the OS alert kinds and runs it into the OS folder.
     * osAlerts must be set, and fileSystems too when "disk" is present, or a NullPointerException
     * occurs.
     */
    private void collectOS() {
        String collectDirectory = location + File.separator + this.type;
        new File(collectDirectory).mkdirs();

        StringBuilder builder = new StringBuilder();
        // The builder is changed inside the forEach lambdas below, which works because the
        // reference itself stays final.
        builder.append(Properties.getPerlPath()+" "+Properties.getTFAHome()+File.separator+"bin"+File.separator+"scripts"+File.separator+"osminicollect.pl");

        // Only "disk", "memory" and "cpu" add flags; any other alert name is ignored.
        osAlerts.forEach(alert -> {
            if (alert.equals("disk")) {
                builder.append(" -disks ");
                if (fileSystems.size() > 0 ) {
                    fileSystems.forEach(fs -> {
                        builder.append(fs).append(",");
                    });
                    // Removes the trailing comma; for example, {"/u01","/u02"} gives " -disks
                    // /u01,/u02". With no file systems the flag is left with no value.
                    builder.deleteCharAt(builder.length() - 1);
                }
            } else if (alert.equals("memory")) {
                builder.append(" -memory");
            } else if (alert.equals("cpu")) {
                builder.append(" -cpu");
            }
        });

        builder.append(" -collectiondir ").append(collectDirectory);
        builder.append(" -hostname ").append(Global.myhostname);
        // The script receives the same time window and line count used for trimming and file
        // selection in this class.
        builder.append(" -minutes ").append(collectionType.getTime());
        builder.append(" -lines ").append(collectionType.getLines());

        TFACLogger.isalogger.debug("Executing command " + builder.toString());
        // The script's output is ignored; the 30-second limit bounds the wait.
        ExecUtil.execCommand(builder.toString(),30, TimeUnit.SECONDS);

        // Watcher data is collected only for CPU or memory alerts, not for disk.
        if(osAlerts.contains("cpu") || osAlerts.contains("memory")){
            getExawatcherInfo(collectDirectory);
        }

    }

    /**
     * Like collectErrors, but each source_path may list several files.
     */
    private void collectDynamicEvents() {
        TFACLogger.isalogger.info("Processing Mini Collection for DYNAMIC Incident");
        HashSet<String> sourcePaths =  new HashSet<>();

        if(incidents.size() > 0 ) {
            File dynamicDir  = new File(location + File.separator + this.type);
            dynamicDir.mkdir();
            incidents.forEach(incident -> {
                if (incident.get("source_path") != null) {
                    // Splits on commas without trimming, so "a.log, b.log" yields the path "
                    // b.log" with a leading space, which then fails the exists check.
                    Arrays.asList(incident.get("source_path").split(",")).forEach(path -> {
                        File node = new File(path);
                        if (node.exists() && sourcePaths.add(path)) {
                            addFileToCollection(path, location + File.separator + this.type);
                        }
                    });
                }
            });
        }
    }

    /**
     * Adds the category's alert log and then every recent file from the same trace folder into the
     * folder for that category ("CRS", "ASM" or "RDBMS").
     */
    private void collectAvailability() {

        TFACLogger.isalogger.info("Processing Mini Collection for Availability: " + this.type);
        Optional<DirectoryMappingType> icmd = getTraceDirectory(this.type);

        if (icmd.isPresent()) {
            TFACLogger.isalogger.info("Mini Collection for Dir: " + icmd.get().directoryPath);
            File traceDirectory = new File(icmd.get().directoryPath);
            if(!traceDirectory.exists() || !traceDirectory.isDirectory()) {
                return;
            }
            File avlDir  = new File(location + File.separator + this.type);
            avlDir.mkdir();


            String alert = traceDirectory.getAbsolutePath()+File.separator+"alert";
            // CRS uses a plain alert.log and also gathers watcher data; ASM and RDBMS alert logs
            // carry the instance name.
            if (this.type.equals("CRS")) {
                alert = alert + ".log";
                getExawatcherInfo(location + File.separator + this.type);
            } else if( this.type.equals("ASM") || this.type.equals("RDBMS")) {
                alert = alert + "_"+ icmd.get().instance+ ".log";
            }
            // Adding the alert log first records it in processedFiles, so the directory scan that
            // follows skips it with a warning instead of copying it twice.
            addFileToCollection(alert, location + File.separator + this.type);
            addFilesInDirectory(traceDirectory.getAbsolutePath(), location + File.separator + this.type);
        } else {
            TFACLogger.isalogger.error("No Trace dir for Mini Collector Availability: " + this.type);
        }

    }

    /**
     * Gathers listener traces and then the RDBMS alert log. Both go under the SERVICE folder, with
     * a subfolder per listener.
     */
    private void collectService() {
        // Runs first, so a missing RDBMS trace directory still leaves the listener files
        // collected.
        collectListener();

        Optional<DirectoryMappingType> icmdRDBMS = getTraceDirectory("RDBMS");
        if (icmdRDBMS.isPresent()){
            TFACLogger.isalogger.info("Mini Collection for Dir: " + icmdRDBMS.get().directoryPath);
            File traceDirectory = new File(icmdRDBMS.get().directoryPath);
            if(!traceDirectory.exists() || !traceDirectory.isDirectory()) {
                return;
            }
            File avlDir  = new File(location + File.separator + this.type);
            avlDir.mkdir();

            // Unlike collectAvailability, only the alert log is taken here, not the other recent
            // trace files.
            String alert = traceDirectory.getAbsolutePath()+File.separator+"alert";
            alert = alert + "_"+ icmdRDBMS.get().instance+ ".log";
            addFileToCollection(alert, location + File.separator + this.type);
        }

    }

    /**
     * For each listener name, copies recent files from its trace folder into a subfolder named
     * after the listener. listeners must be set, or a NullPointerException occurs.
     */
    private void collectListener() {

        TFACLogger.isalogger.info("Mini Collection for Listeners "+ listeners.toString());
        listeners.forEach(listener -> {
            Optional<DirectoryMappingType> icmd = getTNSLSNRDirectory(listener);

            if (icmd.isPresent()) {
                String listenerDir = icmd.get().directoryPath;
                TFACLogger.isalogger.debug("Listener path: " + listenerDir);
                File traceDirectory = new File(listenerDir);
                if(!traceDirectory.exists() || !traceDirectory.isDirectory()) {
                    // Inside the forEach lambda this return only skips the current listener; the
                    // remaining listeners are still processed.
                    return;
                }
                // The folder uses the listener name as given, while the directory lookup
                // lowercases it.
                String collectDir = location + File.separator + this.type + File.separator+listener;
                new File(collectDir).mkdirs();
                addFilesInDirectory(listenerDir, collectDir);
            }
        });
    }

    /**
     * Copies each configured cstate log path that exists as a regular file; there is no time
     * window or directory scan here.
     */
    private void collectCstate() {
        String collectDir = location + File.separator + this.type + File.separator;
        new File(collectDir).mkdirs();
        cstateLogs.forEach(log -> {
            TFACLogger.isalogger.debug("Cstate log path: " + log);
            File cstatefile = new File(log);
            if(cstatefile.exists() && cstatefile.isFile()) {
                addFileToCollection(cstatefile, collectDir);
            }
        });
    }

    /**
     * Same steps as the CRS branch of collectAvailability, without watcher data, writing into the
     * CRS folder rather than one named after this category.
     */
    private void collectCrsErrors(){
        TFACLogger.isalogger.info("Mini Collection for CRSERRORS ");
        Optional<DirectoryMappingType> icmd = getTraceDirectory("CRS");

        if (icmd.isPresent()){
            TFACLogger.isalogger.info("Mini Collection for Dir: " + icmd.get().directoryPath);
            File traceDirectory = new File(icmd.get().directoryPath);
            if(!traceDirectory.exists() || !traceDirectory.isDirectory()) {
                return;
            }
            // A CRS availability collector sharing processedFiles with this one would write to the
            // same folder, and each file would be copied only once.
            new File(location + File.separator + "CRS").mkdir();

            String alert = traceDirectory.getAbsolutePath() + File.separator + "alert.log";
            addFileToCollection(alert,location + File.separator + "CRS");
            addFilesInDirectory(traceDirectory.getAbsolutePath(), location + File.separator + "CRS");

        } else {
            TFACLogger.isalogger.error("No Trace dir for Mini Collector CRSERRORS: ");
        }
    }

    /**
     * Collects the ASM alert log, writes the diskgroup rows given by setDiskgroupsList as a
     * DG_ALLOCATION table, and writes per-database ASM space usage from SQL as DB_ALLOCATION.
     */
    private void collectDiskgroupUsedPct() {
        TFACLogger.isalogger.info("Processing Mini Collection for Diskgroup Used Pct");
        String collectLocation = this.location + File.separator + this.type;
        File diskgroupUsedDir = new File(location + File.separator + this.type);
        diskgroupUsedDir.mkdir();

        Optional<DirectoryMappingType> icmdASM = getTraceDirectory("ASM");
        if (icmdASM.isPresent()){
            TFACLogger.isalogger.info("Getting alert log under directory: " + icmdASM.get().directoryPath);
            File asmFolder = new File(icmdASM.get().directoryPath);
            if(asmFolder.exists() && asmFolder.isDirectory()) {
                String alert_asm_log = asmFolder.getAbsolutePath()+ File.separator + "alert" + "_"+ icmdASM.get().instance+ ".log";
                addFileToCollection(alert_asm_log, collectLocation);
            }
        } else {
            TFACLogger.isalogger.error("No Trace dir for Mini Collector Availability: " + this.type);
        }

        String destFile = "";
        String outStr = "";
        String query = "";
        String filePath = collectLocation + File.separator + "DG_ALLOCATION";

        // A missing list becomes empty, so formatOutput still produces the header line.
        if (diskgroupsList == null) {
            diskgroupsList = new ArrayList<>();
        }

        outStr = formatOutput(new String[]{"group_number", "name" , "state",
                         "type", "total_mb", "free_mb", "required_mirror_free_mb", "usable_file_mb",
                        "voting_files", "pct_used"}, diskgroupsList);

        try {
            // formatOutput always returns at least the header, so DG_ALLOCATION is written even
            // when there are no diskgroup rows.
            if(!outStr.equals("") ){
                Files.write(Paths.get(filePath), outStr.getBytes());
            }
        } catch (Exception e) {
            TFACLogger.isalogger.error("Failed proccessing DG_ALLOCATIO, Exception: " + e.getMessage());
        }

        try {
            outStr = "";
            filePath = collectLocation + File.separator + "DB_ALLOCATION";
            // Walks the ASM alias tree from each top-level alias and takes the fourth alphanumeric
            // token of the full path as the database name. It then sums system-created file space
            // per diskgroup, database and file type, in MB and GB, with a file count.
            query = "set linesize 300;\\n" +
                    " set heading on;\\n" +
                    "col gname form a20;\\n" +
                    " col dbname form a50;\\n" +
                    " col file_type form a20;\\n" +
                    "SELECT gname, dbname, file_type, round(SUM(space)/1024/1024) mb, round(SUM(space)/1024/1024/1024) gb, COUNT(*) \\\"#FILES\\\" \\n" +
                    "FROM (SELECT gname, regexp_substr(full_alias_path, '[[:alnum:]_]*',1,4) dbname, file_type, space \\n" +
                    " FROM (SELECT concat('+'||gname, sys_connect_by_path(aname, '/'))  full_alias_path, system_created, file_type, space, gname \\n" +
                    " FROM (SELECT b.name gname, a.parent_index pindex, a.name aname, a.reference_index rindex, a.system_created, c.type file_type, c.space \\n" +
                    "FROM v\\$asm_alias a, v\\$asm_diskgroup b, v\\$asm_file c \\n" +
                    " WHERE a.group_number = b.group_number AND a.group_number = c.group_number(+) AND a.file_number = c.file_number(+) AND a.file_incarnation = c.incarnation(+) ) START WITH (mod(pindex, power(2, 24))) = 0 AND rindex IN \\n" +
                    "(SELECT a.reference_index FROM   v\\$asm_alias a, v\\$asm_diskgroup b WHERE  a.group_number = b.group_number AND mod(a.parent_index, power(2, 24)) = 0 )  CONNECT BY prior rindex = pindex)\\n" +
                    " WHERE NOT file_type IS NULL  and system_created = 'Y') GROUP BY gname, dbname, file_type \\n" +
                    "ORDER BY gname, round(SUM(space)/1024/1024/1024), dbname, file_type;";

            // Uses the CRS home and the "sysasm" role, unlike the backup queries, which use the
            // database home and "sysdba".
            outStr = TFADbUtlHelper.runSql(crsHome, this.getOracleSid(), query, "sysasm", this.getDbOwner());
            if (!outStr.equals("")) {
                Files.write(Paths.get(filePath), outStr.getBytes());
            }
        } catch (Exception e) {
            TFACLogger.isalogger.error("Failed proccessing DB_ALLOCATION, Exception: " + e.getMessage());
        }
    }

    /**
     * Renders rows as a left-aligned text table with an upper-cased header row. Each column is as
     * wide as its longest value or header, plus two spaces. Missing values show as empty, and rows
     * are separated by "\n" with no final newline.
     */
    public static String formatOutput(String[] keys , List<HashMap<String, String>> output) {
        // First pass: the widest value per column across all rows, with null counted as an empty
        // string.
        int[] columnMax = new int[keys.length];
        output.forEach(row -> {
            for (int i = 0; i < keys.length ; i++) {
                String value = row.get(keys[i]);
                if (value == null) {
                    value="";
                }
                columnMax[i] = Math.max(columnMax[i],value.length());
            }
        });

        StringBuilder st=new StringBuilder("");
        for (int i = 0 ; i < keys.length ; i++) {
            String key = keys[i];
            // The header length also counts toward the width, so a column of short values is still
            // as wide as its header.
            columnMax[i] = Math.max(columnMax[i],key.length());
            // The padding is width minus length plus 2 spaces. For example, header "name" with
            // longest value "RECO" gets 2 spaces, and value "1" under "group_number" (width 12)
            // gets 13.
            st.append(
                    String.format("%s%"+(columnMax[i]-key.length()+2)+"s", key.toUpperCase(), " ")
            );
        }
        // Each row begins with "\n", which places it after the header line without leaving a
        // trailing newline.
        output.forEach(row -> {
            st.append("\n");
            for (int i = 0 ; i < keys.length ; i++) {
                String value = row.get(keys[i]);
                if (value == null) {
                    value="";
                }
                st.append(
                        String.format("%s%"+(columnMax[i]-value.length()+2)+"s", value, " ")
                );
            }
        });
        return st.toString();
    }

    /**
     * Tries to gather watcher output for the category's time window by running the results script
     * as its owner and copying the newest matching extract. If that fails, it copies recent raw
     * files from the archive subfolders instead.
     */
    private void getExawatcherInfo(String location) {

        File locationFile  = new File(location);
        if(!locationFile.exists()) {
            locationFile.mkdirs();
        }

        // Suffix searched in the directory mappings. Its parent directory holds the results
        // script, and the same suffix is recreated under location for raw-data copies.
        String extraPath = File.separator + "oracle.ExaWatcher" + File.separator + "archive";
        Optional<DirectoryMappingType> icmd = getDirectory(extraPath);
        // Set to 1 on any failure after the archive is found, and this switches on the raw-data
        // copy below. It stays 0 if the archive has no parent directory.
        int rawData = 0;

        if (icmd.isPresent()){

            File exawatcherTFADir = new File(icmd.get().directoryPath);
            String goExawatcher = exawatcherTFADir.getParent();
            if (goExawatcher != null) {
                String exawatcherPath = "";
                if (goExawatcher.endsWith(File.separator)) {
                    exawatcherPath = goExawatcher + "GetExaWatcherResults.sh";
                } else {
                    exawatcherPath = goExawatcher + File.separator + "GetExaWatcherResults.sh";
                }
                File exawatcherFile = new File(exawatcherPath);
                if (exawatcherFile.exists()) {

                    String exawatcherUser = "";

                    try {
                        // The script is run as the user that owns it, so ownership must be
                        // readable; an IOException leaves the user empty.
                        UserPrincipal owner = Files.getOwner(exawatcherFile.toPath());
                        exawatcherUser = owner.getName();
                    } catch (IOException ei) {
                        TFACLogger.isalogger.error("getExawatcherInfo() - Failed to get file owner for: " + exawatcherFile.toString());
                    }

                    if(exawatcherUser ==null || exawatcherUser.isEmpty()) {
                        // Grab raw data
                        rawData = 1;
                        TFACLogger.isalogger.error("TFAC couldn't get file owner for: " + exawatcherFile.toString());
                    } else {

                        String enginePath = HandlersUtil.getCommandLocation("sh");
                        // The first format is used for the script's --from/--to arguments, and the
                        // second matches the timestamp in the extract's file name.
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy_HH:mm:ss");
                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
                        Calendar calendarNow = Calendar.getInstance();
                        String endTime = formatter.format(calendarNow.getTime()); // to

                        Calendar calendar = Calendar.getInstance();
                        // The start of the window is getTime() minutes before now; for example, a
                        // 30-minute window at 10:00:00 gives --from <date>_09:30:00.
                        calendar.add(Calendar.MINUTE, -collectionType.getTime());

                        String startTime = formatter.format(calendar.getTime());
                        String fileTime = formatter2.format(calendar.getTime());

                        Calendar calendar2 = Calendar.getInstance();
                        // Only extracts modified in the last 5 minutes count, so old extracts with
                        // a matching name are ignored.
                        calendar2.add(Calendar.MINUTE, -5);
                        long lastModifiedValue = calendar2.getTime().getTime();

                        String exawatcherCommand = enginePath + " " + exawatcherPath + " --from " + startTime + " --to " +endTime;
                        TFACLogger.isalogger.debug("Executing command :" + exawatcherCommand);
                        // Runs the script with sh as the file's owner, with a 30-second limit; its
                        // output is not checked.
                        ExecUtil.execCommand(exawatcherUser, exawatcherCommand, 30, TimeUnit.SECONDS);
                        String exawatcherDir = "";
                        if (exawatcherTFADir.getAbsolutePath().endsWith(File.separator)) {
                            exawatcherDir = exawatcherTFADir.getAbsolutePath() + "ExtractedResults";
                        } else {
                            exawatcherDir = exawatcherTFADir.getAbsolutePath() + File.separator + "ExtractedResults";
                        }

                        File exaDir = new File(exawatcherDir);
                        if (exaDir.exists()) {
                            // The expected name starts with the tool prefix, host name and window
                            // start; for example, host node1 and a 09:30:00 start give
                            // ..._node1_<date>_09_30_00.
                            String filePrefix = "ExaWatcher_" + Global.myhostname + "_" + fileTime;
                            File[] files = exaDir.listFiles(
                                    (File pathname) -> pathname.lastModified() >= lastModifiedValue && pathname.isFile() && pathname.getName().startsWith(filePrefix));

                            if (files.length > 0) {
                                // listFiles returns files in no guaranteed order, so when several
                                // extracts match, whichever comes first is used.
                                addFileToCollection(files[0], location);
                            } else {
                                rawData = 1;
                                TFACLogger.isalogger.info("TFAC couldn't find file: " + filePrefix);
                            }
                        } else {
                            rawData = 1;
                            TFACLogger.isalogger.info("TFAC couldn't find directory: " + exawatcherPath);
                        }
                    }
                } else {
                    rawData = 1;
                    TFACLogger.isalogger.info("TFAC couldn't find script: " + exawatcherPath + " - getting only raw data.");
                }

            }
            // The fallback copies recent files from each archive subdirectory whose name ends in
            // ".ExaWatcher".
            if(exawatcherTFADir.exists() && exawatcherTFADir.isDirectory() && rawData != 0) {
                File[] rawDirs = new File(exawatcherTFADir.getAbsolutePath()).listFiles(
                        (File pathname) -> pathname.isDirectory() &&
                                pathname.getName().endsWith(".ExaWatcher")
                );
                for (File dir: rawDirs) {
                    // Keeps the archive layout under location, so each source subfolder gets a
                    // folder of the same name.
                    new File(location + extraPath + File.separator + dir.getName()).mkdirs();
                    addFilesInDirectory(dir.getAbsolutePath(), location + extraPath + File.separator + dir.getName() );
                }
            }
        }else {
            TFACLogger.isalogger.error("TFAC couldn't find the ExaWatcher directories.");
        }
    }

    public Set<String> getOsAlerts() {
        return osAlerts;
    }

    /**
     * Read only by collectOS, which needs it for the OS category.
     */
    public void setOsAlerts(Set<String> osAlerts) {
        this.osAlerts = osAlerts;
    }

    public Set<String> getFileSystems() {
        return fileSystems;
    }

    /**
     * Read only by collectOS, for the " -disks" list when "disk" is among the OS alerts.
     */
    public void setFileSystems(Set<String> fileSystems) {
        this.fileSystems = fileSystems;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Used in the trace directory lookups, the obkup path and the script's -db_name; the
     * constructor defaults it to an empty string.
     */
    public void setDatabase(String database) {
        this.database = database;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    /**
     * Passed to the backup script as -db_unique_name.
     */
    public void setDbUniqueName(String name) {
        this.dbUniqueName = name;
    }

    public String getPdbName() {
        return pdbName;
    }

    /**
     * Passed to the backup script only when pdb_backup_status is among the backup alerts.
     */
    public void setPdbName(String name) {
        this.pdbName = name;
    }

    public Set<String> getBackupAlerts() {
        return backupAlerts;
    }

    /**
     * Unlike the other setters, this one copies the set, so later changes by the caller are not
     * seen; a null argument throws.
     */
    public void setBackupAlerts(Set<String> alerts) {
        this.backupAlerts = new HashSet<>(alerts);
    }

    public String getOracleSid() {
        return oracleSid;
    }

    /**
     * The SID for both SQL runs: the backup history queries and the ASM allocation query.
     */
    public void setOracleSid(String oracleSid) {
        this.oracleSid = oracleSid;
    }


    public String getDbOwner() {
        return dbOwner;
    }

    /**
     * Passed to runSql as the owning user for all SQL in this class.
     */
    public void setDbOwner(String dbOwner) {
        this.dbOwner = dbOwner;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    /**
     * Home used only for the "sysdba" backup history queries.
     */
    public void setOracleHome(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public Set<String> getListeners() {
        return listeners;
    }

    /**
     * Read by collectListener, which both the LISTENER and SERVICE categories call.
     */
    public void setListeners(Set<String> listeners) {
        this.listeners = listeners;
    }

    public Set<String> getCstateLogs() {
        return cstateLogs;
    }

    /**
     * Full file paths read only by collectCstate.
     */
    public void setCstateLogs(Set<String> cstateLogs) {
        this.cstateLogs = cstateLogs;
    }

    public String getOracleSidInst() {
        return oracleSidInst;
    }

    /**
     * Compared with the mapping instance when looking up RDBMS trace directories; the constructor
     * defaults it to an empty string.
     */
    public void setOracleSidInst(String oracleSidInst) {
        this.oracleSidInst = oracleSidInst;
    }

    public List<HashMap<String, String>> getDiskgroupsList() {
        return diskgroupsList;
    }

    /**
     * Stored by reference; collectDiskgroupUsedPct replaces a null list with an empty one.
     */
    public void setDiskgroupsList(List<HashMap<String, String>> result) {
        this.diskgroupsList = result;
    }

}
