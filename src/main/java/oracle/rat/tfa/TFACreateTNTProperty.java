/*
 * Generates the tnt.prop configuration that tells the log analysis which files to parse and with
 * which parser. It first copies tnt.prop.tmpl into tnt.prop.tmp, filling in placeholders, and then
 * appends a title and numbered fileset entries (directory, filename, parser class, timezone) for
 * system message, CRS alert and DB/ASM alert logs. Those logs come from index searches when
 * Global.indexInventory is set, and otherwise from a read-only scan of FileEntity records in the
 * database. Each log is also added to a combined "all" group whose counter is shared by every
 * source. OSW top and slabinfo directories are collected along the way, with a find-based
 * fallback, and are written last; the temp file then replaces tnt.prop.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;

/**
 * Used to create the tnt.prop file.
 *
 */
public class TFACreateTNTProperty {

    /**
     * Entry point for building tnt.prop; it takes no arguments, returns nothing and reports
     * failures only through the logger and stack traces. The writer stays open from the template
     * copy to the OSW section, so every append lands in one temp file, and the finally block
     * always tries to put that file in place.
     */
    public static void createPropertyFile() {

        // The OSW directories start as "" rather than null because later code tests them with
        // equals(""); an empty value means no directory was found yet.
        String tntPropFile = null, oslogDir = null, oswTopDir = "", oswSlabinfoDir = "";
        String hostName = Properties.getHostName();
        String timezone = Properties.timezone;
        // The reader and writer are declared outside the try so the outer finally can close them
        // whether or not writing succeeded.
        BufferedWriter bw = null;
        BufferedReader br = null;
        String tntPropertyTmpl = null, tntPropFileTmp=null, javahome = null, javabin = null;
        // All three paths share extDir/tnt/conf: the template is read, output goes to the .tmp
        // file, and the .tmp file is moved to tnt.prop only at the end.
        tntPropertyTmpl = Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "tnt.prop.tmpl";
        tntPropFileTmp = Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "tnt.prop.tmp";
        tntPropFile = Properties.extDir + File.separator + "tnt" + File.separator + "conf" + File.separator + "tnt.prop";
        String tntProperty = Properties.extDir + File.separator + "tnt";

        javahome = Properties.javaHome;

        javabin = javahome + File.separator + "bin" + File.separator + "java";

        if (Properties.isWindows()) {
            javabin = (javahome + File.separator + "bin" + File.separator + "java.exe").replaceAll("\\\\", "\\\\\\\\");
            tntProperty = tntProperty.replaceAll("\\\\", "\\\\\\\\");
        } 

        try {

            // If the template is missing, the temp file is still created and holds only the
            // generated entries.
            boolean exists = (new File(tntPropertyTmpl)).exists();

            bw = new BufferedWriter(new FileWriter(tntPropFileTmp));
            if (exists) {
                String currentLine;
                br = new BufferedReader(new FileReader(tntPropertyTmpl));

                while ((currentLine = br.readLine()) != null) {
                    // On Windows only the classpath line has its colons turned into semicolons.
                    // This happens before the placeholders are replaced, so a drive-letter colon
                    // brought in by %TNT_HOME% is not touched.
                    if (Properties.isWindows() && currentLine.contains("tnt.script.classpath=")) {
                        currentLine = currentLine.replaceAll(":", ";");
                    }
                    // Each template line has every %TNT_HOME% and %JAVAEXE% placeholder replaced
                    // and is written with a "\n" ending on every platform.
                    String str = currentLine.replaceAll("%TNT_HOME%", tntProperty).replaceAll("%JAVAEXE%", javabin);
                    bw.write(str + "\n");
                }
            }
            // Maps a group key (OS, ACFS, CRS, DB, ASM, ASMIO, ASMPROXY) to the last index used in
            // that group. A key that is present means the group's title line has already been
            // written, so each title is emitted only once.
            HashMap<String, Integer> propCount = new HashMap<String, Integer>();

            String noIndxType = "";

            // Running index for the combined "all" group. It starts at 1 and is increased after
            // every log written in any branch, so the all.N entries stay unique across groups.
            int all = 1;

            bw.write("all.title=Analysis of Alert,System Logs\n");

            // Chooses the source of log locations: the search index, or else the FileEntity
            // records in the database.
            if (Global.indexInventory) {

                TFACLogger.logger.info("TFACreateTNTProperty: indexInventory set to TRUE ");

                String metadataDir = Properties.outputDir + File.separator + "index_metadata";
                TFAIndexSearcher tfais = new TFAIndexSearcher(Properties.getTFAHome(), metadataDir);
                String jsonQString = "";
                int hits;

                // The hit count is checked before search so that the search result is parsed only
                // when there is at least one match.
                jsonQString = "{\"data_type\": \"file\",\"source_path\": \"oswslabinfo\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                hits = tfais.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                if (hits > 0) {
                    String indexData = tfais.search(jsonQString);
                    List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                    // Each match overwrites oswSlabinfoDir, so the parent directory of the last
                    // match in the result list wins.
                    for (int i = 0; i < res.size(); i++) {
                        oswSlabinfoDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                    }
                } else {
                    // The ExaWatcher slabinfo query runs only when the oswslabinfo query returned
                    // no hits.
                    jsonQString = "{\"data_type\": \"file\",\"source_path\": \"Slabinfo.ExaWatcher\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                    hits = tfais.getSearchHits(jsonQString);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                    if (hits > 0) {
                        String indexData = tfais.search(jsonQString);
                        List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                        for (int i = 0; i < res.size(); i++) {
                            oswSlabinfoDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                        }
                    }
                }

                // Same pattern as slabinfo: oswtop first, Top.ExaWatcher only on zero hits, and
                // the last match's parent directory is kept.
                jsonQString = "{\"data_type\": \"file\",\"source_path\": \"oswtop\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                hits = tfais.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                if (hits > 0) {
                    String indexData = tfais.search(jsonQString);
                    List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                    for (int i = 0; i < res.size(); i++) {
                        oswTopDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                    }
                } else {
                    jsonQString = "{\"data_type\": \"file\",\"source_path\": \"Top.ExaWatcher\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                    hits = tfais.getSearchHits(jsonQString);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                    if (hits > 0) {
                        String indexData = tfais.search(jsonQString);
                        List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                        for (int i = 0; i < res.size(); i++) {
                            oswTopDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                        }
                    }
                }

                // query to get sys mesg log.
                jsonQString = "{\"data_type\": \"file\",\"file_type\": \"System Messages Log\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                hits = tfais.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                if (hits > 0) {
                    // OS and ACFS titles are written together because every system messages file
                    // is registered under both groups, with a different parser class in each.
                    if (!propCount.containsKey("OS")) {
                        propCount.put("OS", 0);
                        bw.write("os.title=System Messages Log" + "\n");
                    }

                    if (!propCount.containsKey("ACFS")) {
                        propCount.put("ACFS", 0);
                        bw.write("acfs.title=ACFS Messages Log" + "\n");
                    }

                    String indexData = tfais.search(jsonQString);
                    List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                    for (int i = 0; i < res.size(); i++) {

                        // Both counters are created and increased together everywhere in this
                        // method, so they always hold the same value, and the OS count also serves
                        // for the acfs entries.
                        propCount.put("OS", propCount.get("OS") + 1); // increment count for each group.
                        propCount.put("ACFS", propCount.get("ACFS") + 1); // increment count for each group.

                        int count = propCount.get("OS"); // for each group + 1

                        // Only the parent of source_path is used as the fileset directory, and
                        // source_file supplies the filename. For example, a first match gives
                        // os.1, acfs.1 and, if nothing came before it, all.1, all pointing at the
                        // same file.
                        oslogDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                        writePathInFile(bw, "os." + count + ".fileset.dir=" + oslogDir + "\n");
                        bw.write("os." + count + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("os." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser" + "\n");
                        // The timezone line is left out when the timezone is empty; the OSW
                        // entries at the end write it regardless.
                        if (!timezone.equals("")) {
                            bw.write("os." + count + ".fileset.timezone=" + timezone + "\n");
                        }

                        writePathInFile(bw, "acfs." + count + ".fileset.dir=" + oslogDir + "\n");
                        bw.write("acfs." + count + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("acfs." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.ACFSLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write("acfs." + count + ".fileset.timezone=" + timezone + "\n");
                        }

                        writePathInFile(bw, "all." + all + ".fileset.dir=" + oslogDir + "\n");
                        bw.write("all." + all + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                        }

                        all++;
                    }
                }

                // query to get CRS alert log
                jsonQString = "{\"data_type\": \"file\",\"file_type\": \"CRS Alert Log\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: " + jsonQString);
                hits = tfais.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                // CRS alert logs get a crs group and an all entry, both parsed by
                // CRSAlertLogParser.
                if (hits > 0) {
                    if (!propCount.containsKey("CRS")) {
                        propCount.put("CRS", 0);
                        bw.write("crs.title=CRS Alert Logs" + "\n");
                    }

                    String indexData = tfais.search(jsonQString);
                    List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                    for (int i = 0; i < res.size(); i++) {

                        propCount.put("CRS", propCount.get("CRS") + 1); // increment count for each group.
                        int count = propCount.get("CRS"); // for each group + 1

                        String crsLogDir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                        writePathInFile(bw, "crs." + count + ".fileset.dir=" + crsLogDir + "\n");
                        bw.write("crs." + count + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("crs." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write("crs." + count + ".fileset.timezone=" + timezone + "\n");
                        }

                        writePathInFile(bw, "all." + all + ".fileset.dir=" + crsLogDir + "\n");
                        bw.write("all." + all + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                        }

                        all++;
                    }
                }

                // query to get DB, ASM, ASMIO, ASMPROXY alert file.
                Set<String> alertDirKeyset;

                // Each name forms a file_type query of the form "Alert Log - DB" and also serves
                // as the group key and, lowercased, as the property prefix.
                String[] alertLogDirs = new String[]{"DB", "ASM", "ASMIO", "ASMPROXY"};

                HashMap<String, String> alertLogs = new HashMap<String, String>();

                for (int i = 0; i < alertLogDirs.length; i++) {

                    jsonQString = "{\"data_type\": \"file\",\"file_type\": \"Alert Log - " + alertLogDirs[i] + "\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQinfoString: " + jsonQString);
                    hits = tfais.getSearchHits(jsonQString);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);

                    if (hits > 0) {
                        // Only types with hits are stored, as raw search text, which is parsed in
                        // the loop below.
                        alertLogs.put(alertLogDirs[i], tfais.search(jsonQString)); // add db/asm and alertlog to a Hash Map.
                    }
                }

                alertDirKeyset = alertLogs.keySet();

                // HashMap key order is unspecified, so the order of these groups in the file, and
                // the all.N indices they receive, do not follow the order of alertLogDirs.
                for (String alertDirValue : alertDirKeyset) {

                    String alertDirStr = alertDirValue.toLowerCase();
                    // For example ASMIO gives the prefix asmio and the title line
                    // "asmio.title=ASMIO Alert Logs".
                    String alertLogTitle = alertDirStr + ".title=" + alertDirValue + " Alert Logs";

                    if (!propCount.containsKey(alertDirValue)) {
                        propCount.put(alertDirValue, 0);
                        bw.write(alertLogTitle + "\n");
                    }

                    String indexData = alertLogs.get(alertDirValue);
                    List<HashMap<String, String>> res = TFAIndexUtils.parseJSONToHash(indexData);
                    for (int i = 0; i < res.size(); i++) {

                        propCount.put(alertDirValue, propCount.get(alertDirValue) + 1); // increment count for each group.
                        int count = propCount.get(alertDirValue); // for each group + 1

                        String alertdir = (new File(res.get(i).get("source_path").trim()).getParent()).toString();
                        writePathInFile(bw, alertDirStr + "." + count + ".fileset.dir=" + alertdir + "\n");
                        bw.write(alertDirStr + "." + count + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        // All four alert types use DBAlertLogParser; only the group prefix
                        // differs.
                        bw.write(alertDirStr + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write(alertDirStr + "." + count + ".fileset.timezone=" + timezone + "\n");
                        }

                        writePathInFile(bw, "all." + all + ".fileset.dir=" + alertdir + "\n");
                        bw.write("all." + all + ".fileset.filename=" + res.get(i).get("source_file").trim() + "\n");
                        bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser" + "\n");
                        if (!timezone.equals("")) {
                            bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                        }

                        all++;
                    }
                }

            } // end of index inventory.
            else {
                TFACLogger.logger.info("TFACreateTNTProperty: indexInventory set to FALSE ");

                Transaction txn;
                Environment env = DbManager.getInstance().getEnvironment();

                // The transaction and cursor are used only for reading, and the finally block
                // aborts the transaction once the scan ends.
                txn = env.beginTransaction(null, null);

                CursorConfig cursorConfig = new CursorConfig();
                // Read-uncommitted lets the cursor see records that other transactions have not
                // yet committed, without waiting on their locks.
                cursorConfig.setReadUncommitted(true);

                EntityCursor<FileEntity> fileEntityCursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities(txn, cursorConfig);

                long numberOfFiles = 0;
                try {

                    for (FileEntity mapEntry : fileEntityCursor) {

                        numberOfFiles++;

                        TFACLogger.logger.info("TFACreateTNTProperty: FileName: " + mapEntry.getFileName() + " -> Type: " + mapEntry.getType());

                        // The filename tests come before the type tests in this else-if chain, so
                        // a file whose name contains an OSW marker is never also registered as a
                        // log. For each OSW kind, the last matching entity sets the directory.
                        if (mapEntry.getFileName().contains("oswslabinfo")) {
                            oswSlabinfoDir = mapEntry.getBaseDirectory();
                        } else if (mapEntry.getFileName().contains("Slabinfo.ExaWatcher")) {
                            oswSlabinfoDir = mapEntry.getBaseDirectory();
                        } else if (mapEntry.getFileName().contains("oswtop")) {
                            oswTopDir = mapEntry.getBaseDirectory();
                        } else if (mapEntry.getFileName().contains("Top.ExaWatcher")) {
                            oswTopDir = mapEntry.getBaseDirectory();
                        } else if ((mapEntry.getType() != null) && (mapEntry.getType().contains("System Messages Log"))) {

                            if (!propCount.containsKey("OS")) {
                                propCount.put("OS", 0);
                                bw.write("os.title=System Messages Log" + "\n");
                            }

                            if (!propCount.containsKey("ACFS")) {
                                propCount.put("ACFS", 0);
                                bw.write("acfs.title=ACFS Messages Log" + "\n");
                            }

                            propCount.put("OS", propCount.get("OS") + 1); // increment count for each group.
                            propCount.put("ACFS", propCount.get("ACFS") + 1); // increment count for each group.

                            int count = propCount.get("OS"); // for each group + 1

                            // In the database path the fileset values come from getBaseDirectory
                            // and getShortName, not from a parsed source_path.
                            writePathInFile(bw, "os." + count + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("os." + count + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("os." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("os." + count + ".fileset.timezone=" + timezone + "\n");
                            }

                            writePathInFile(bw, "acfs." + count + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("acfs." + count + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("acfs." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.ACFSLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("acfs." + count + ".fileset.timezone=" + timezone + "\n");
                            }

                            writePathInFile(bw, "all." + all + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("all." + all + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                            }

                            all++;
                        } else if ((mapEntry.getType() != null) && (mapEntry.getType().contains("CRS Alert Log"))) {

                            if (!propCount.containsKey("CRS")) {
                                propCount.put("CRS", 0);
                                bw.write("crs.title=CRS Alert Logs" + "\n");
                            }

                            propCount.put("CRS", propCount.get("CRS") + 1); // increment count for each group.

                            int count = propCount.get("CRS"); // for each group + 1

                            writePathInFile(bw, "crs." + count + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("crs." + count + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("crs." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("crs." + count + ".fileset.timezone=" + timezone + "\n");
                            }

                            writePathInFile(bw, "all." + all + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("all." + all + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                            }

                            all++;
                        } else if ((mapEntry.getType() != null) && (mapEntry.getType().contains("Alert Log - DB") || mapEntry.getType().contains("Alert Log - ASM") || mapEntry.getType().contains("Alert Log - ASMIO") || mapEntry.getType().contains("Alert Log - ASMPROXY"))) {

                            String typeName = mapEntry.getType().split(" - ")[1].trim();

                            String alertDirStr = typeName.toLowerCase();
                            String alertLogTitle = alertDirStr + ".title=" + typeName + " Alert Logs";

                            if (!propCount.containsKey(typeName)) {
                                propCount.put(typeName, 0);
                                bw.write(alertLogTitle + "\n");
                            }

                            propCount.put(typeName, propCount.get(typeName) + 1); // increment count for each group.

                            int count = propCount.get(typeName); // for each group + 1

                            writePathInFile(bw, alertDirStr + "." + count + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write(alertDirStr + "." + count + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write(alertDirStr + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write(alertDirStr + "." + count + ".fileset.timezone=" + timezone + "\n");
                            }

                            writePathInFile(bw, "all." + all + ".fileset.dir=" + mapEntry.getBaseDirectory() + "\n");
                            bw.write("all." + all + ".fileset.filename=" + mapEntry.getShortName() + "\n");
                            bw.write("all." + all + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser" + "\n");
                            if (!timezone.equals("")) {
                                bw.write("all." + all + ".fileset.timezone=" + timezone + "\n");
                            }

                            all++;
                        }
                    }
                } catch (Exception e) {
                    TFACLogger.logger.error("TFACreateTNTProperty: Exception while writing into tnt.prop file: " + e.getMessage());
                    e.printStackTrace();
                } finally {

                    // The cursor is closed before the transaction is aborted, as Berkeley DB JE
                    // requires cursors to be closed before their transaction ends.
                    if (fileEntityCursor != null) {
                        fileEntityCursor.close();
                    }
                    if (txn != null) {
                        txn.abort();
                        txn = null;
                    }
                    TFACLogger.logger.info("TFACreateTNTProperty: tnt.prop file created. No. of files: " + numberOfFiles);
                }
            }

            /*
             In case we do not get oswtop from index or DB,
             look for the archive directory under the oswbb tool directory.
             */
            if (oswTopDir.equals("")) {
                // The fallback directory is <repository directory>/suptools/<host>/oswbb. It is
                // used only when neither source found an oswtop directory, and it may also set the
                // slabinfo directory.
                String location_dir = RepositoryManager.getInstance().getDirectory();
                String tool_dir = location_dir + File.separator + "suptools" + File.separator + hostName + File.separator + "oswbb";

                try {
                    // If validation throws, the error is logged and tool_dir keeps the path built
                    // above; the existence and directory checks below still apply.
                    tool_dir = Security.validate(tool_dir, ValidateType.DIRECTORY);
                } catch (TFAValidationException te) {
                    TFACLogger.alertlogger.error("Failed to validate tool_dir : " + tool_dir, te);
                }

                // The find fallback runs only on non-Windows systems, and only when the oswbb
                // directory exists.
                if ((new File(tool_dir)).exists() && new File(tool_dir).isDirectory() && !Properties.isWindows()) {
                    String[] args = new String[]{tool_dir, "-name", "\"archive\"", "-type", "d"};
                    String findCmd = HandlersUtil.getCommandLocation("find");
                    try {

                        TFACLogger.logger.info("Executing : " + findCmd + " " + Arrays.toString(args));
                        Process p1;

                        p1 = ExecUtil.execute(findCmd, args);
                        String line;
                        BufferedReader bri = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                        // Because of the break at the end of the loop body, only the first
                        // directory that find prints is examined. For example,
                        // /r/suptools/h/oswbb/archive leads to checks of archive/oswtop and
                        // archive/oswslabinfo, each used only if it is an existing directory.
                        while ((line = bri.readLine()) != null) {
                            TFACLogger.logger.debug("Command Output : " + line);
                            String topPath = line + File.separator + "oswtop";
                            if ((new File(topPath)).exists() && (new File(topPath)).isDirectory()) {
                                oswTopDir = topPath;
                            }

                            String slabPath = line + File.separator + "oswslabinfo";
                            if ((new File(slabPath)).exists() && (new File(slabPath)).isDirectory()) {
                                oswSlabinfoDir = slabPath;
                            }
                            break;
                        }

                    } catch (TFAValidationException ve) {
                        // A failure here is logged and leaves the OSW directories as they were, so
                        // the matching section below is then skipped.
                        TFACLogger.logger.error("Exception while validating and running find command" + ve.getMessage());
                    } catch (IOException exec) {
                        TFACLogger.logger.error("IO Exception while running command" + exec.getMessage());
                    }
                }
            }

            // OSW top logs form a single group with index 1 that covers *.dat* files one
            // subdirectory level below oswTopDir. The directory is written directly, without the
            // backslash doubling of writePathInFile.
            if (!oswTopDir.equals("")) {
                String oswTopTmpl = "osw.title=OSW top logs\n"
                        + "osw.1.fileset.dir=" + oswTopDir + "\n"
                        + "osw.1.fileset.filename=*.dat*\n"
                        + "osw.1.fileset.subdirlevel=1\n"
                        + "osw.1.fileset.type=OSW\n"
                        + "osw.1.fileset.timezone=" + timezone + "\n";
                bw.write(oswTopTmpl);
            }

            // Slabinfo uses the same single-entry layout as the top logs, with its own oswslabinfo
            // prefix.
            if (!oswSlabinfoDir.equals("")) {
                String oswSlabinfoTmpl = "oswslabinfo.title=OSW slabinfo logs\n"
                        + "oswslabinfo.1.fileset.dir=" + oswSlabinfoDir + "\n"
                        + "oswslabinfo.1.fileset.filename=*.dat*\n"
                        + "oswslabinfo.1.fileset.subdirlevel=1\n"
                        + "oswslabinfo.1.fileset.type=OSW\n"
                        + "oswslabinfo.1.fileset.timezone=" + timezone + "\n";
                bw.write(oswSlabinfoTmpl);
            }

        } catch (IOException e) {
            TFACLogger.logger.error("TFACreateTNTProperty : IOException while creating tnt.prop file " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (bw != null) {
                    bw.close();
                }

                // Any existing tnt.prop is deleted first, and the result of delete is not checked;
                // moveFile then brings the temp file in under the final name.
                File file = new File(tntPropFile);
                if (file.exists()) {
                    file.delete();
                }

                Properties.moveFile(tntPropFileTmp, tntPropFile);

            } catch (IOException e1) {
                TFACLogger.logger.error("TFACreateTNTProperty : IOException while closing BufferedReader and BufferedWriter " + e1.getMessage());
                e1.printStackTrace();
            }
        }
    }

    /**
     * Writes one property line. On Windows every backslash is doubled first, so C:\logs\a becomes
     * C:\\logs\\a in the file; other platforms write the text unchanged. It throws the writer's
     * IOException to the caller.
     */
    private static void writePathInFile(BufferedWriter bw, String str) throws IOException {
        if (Properties.isWindows()) {
            str = str.replaceAll("\\\\", "\\\\\\\\");
        }
        bw.write(str);
    }

    /**
     * Runs createPropertyFile directly from the command line; the arguments are ignored.
     */
    public static void main(String[] args) {
        createPropertyFile();
    }

}
