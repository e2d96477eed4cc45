/*
 * Deletes documents from the Lucene indexes under the output directory, selected by a JSON query
 * that TFAIndexSearcher turns into a Lucene Query, and it can also reset or restore a whole index
 * directory. Indexers are read from IndexGlobals and created on first use. The static indexLoc,
 * tfa_home and debug fields are state shared with callers: delete, update and setTFAIndexer read
 * and overwrite them, so after a call indexLoc points at the last index it touched.
 * checkAndDeleteRecords trims old compliance runs by working out a date cutoff and issuing two
 * range deletes through delete.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.FSDirectory;

public class TFAIndexManager {

    /**
     * Location of the index that the next operation works on. delete and update overwrite it, and
     * setTFAIndexer and update build their indexer and searcher from whatever value was left here.
     */
    public static String indexLoc = null;
    public static String tfa_home = null;
    /**
     * When true, delete and update print the parsed Lucene query to standard output.
     */
    public static boolean debug = false;

    public void TFAIndexManager() {

    }

    /**
     * Loads the schema from tfa_home/resources/indexSchema.xml into the shared map only if no
     * schema is loaded yet, so a later tfa_home has no effect. Returns each data-type name
     * followed by a newline, in the map's iteration order; an empty schema yields an empty string.
     */
    public static String getDataTypes(String tfa_home) {

        String dataTypes = "";
        if (null == IndexGlobals.indexSchema) {
            IndexGlobals.indexSchema = new HashMap<String, IndexSchema>();
            IndexSchemaXMLReader.processXML(
                    tfa_home + File.separator + "resources" + File.separator
                            + "indexSchema.xml", IndexGlobals.indexSchema);
        }
        for (String dataType : IndexGlobals.indexSchema.keySet())
            dataTypes = dataTypes + dataType + "\n";

        return dataTypes;
    }

    public static void delete(String p_query) {
        delete(p_query, "data");
    }

    /**
     * dataType must be non-null, because it is compared with equalsIgnoreCase. 'metadata' and
     * 'compliance' (in any case) select those indexes, and any other value selects the data index.
     * Failures are logged and not rethrown, so callers get no signal when nothing was deleted.
     */
    public static void delete(String p_query, String dataType) {
        TFAIndexer idxr = null;
        IndexWriter wrtr = null;
        Query query = null;

        if (null == p_query)
            return;

        if (dataType.equalsIgnoreCase("metadata")) {
            indexLoc = Properties.outputDir + File.separator + "index_metadata";
            if (null == IndexGlobals.metadataIndexer)
                TFAIndexer.setMDInstance(tfa_home, indexLoc);
            idxr = IndexGlobals.metadataIndexer;
        } else if (dataType.equalsIgnoreCase("compliance")) {
            indexLoc = Properties.outputDir + File.separator + "complianceindex";
            if (null == IndexGlobals.complianceIndexer)
                TFAIndexer.setComplianceInstance(tfa_home, indexLoc);
            idxr = IndexGlobals.complianceIndexer;
        } else {
            if (null != Properties.outputDir) // else run on its own: -indexloc is used
                indexLoc = Properties.outputDir + File.separator + "index";
            // If the indexer field is still null after this call, the check below returns without
            // deleting anything.
            if (null == IndexGlobals.dataIndexer)
                TFAIndexer.setInstance(tfa_home, indexLoc);
            idxr = IndexGlobals.dataIndexer;
        }
        TFACLogger.indexlogger.info("Deleting documents :: Json = " + p_query);
        if (null == idxr)
            return;
        wrtr = idxr.getWriter();

        try {
            TFAIndexSearcher srchr = new TFAIndexSearcher(tfa_home, indexLoc);
            query = srchr.get_query(p_query);
            if (debug) {
                System.out.println("Query = " + query);
            }
            wrtr.deleteDocuments(query);
            // The commit goes through the indexer so that the deletion is made durable.
            idxr.commit();
            TFACLogger.indexlogger.info("Successfully deleted documents");
        } catch (IndexNotFoundException e) {
            TFACLogger.indexlogger
                    .error("IndexNotFoundException: No documents in the index "
                            + indexLoc);
        } catch (AlreadyClosedException e) {
            TFACLogger.logger.error("IndexWriter is closed");
        } catch (Exception e) {
            TFACLogger.logger.error("Failed to delete documents", e);
        }

    }

    /**
     * Keeps the newest maxcomplianceruns compliance runs, or with forDelete removes the oldest run
     * whatever the count. The cutoff comes from the sorted end_time values: with 12 records and a
     * limit of 10, startIndex is 2 and the third-oldest end time becomes the upper bound of the
     * deleted range. It does nothing when complianceindex is absent. Any failure, such as an
     * end_time that fails to parse, is logged with its message only.
     */
    public static void checkAndDeleteRecords(String tfaHome, boolean forDelete,
            String userName) {

        String complianceIndexPath = Properties.outputDir + File.separator
                + "complianceindex";
        if (!new File(complianceIndexPath).exists())
            return;

        String query = "{\"data_type\":\"compliance_metadata\"}";
        // The TreeSet sorts end times in ascending order and drops duplicates, so equal end times
        // count once when walking to startIndex.
        SortedSet<Date> allDates = new TreeSet<Date>();
        int i = 1;

        SimpleDateFormat sdfOrig = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat sdfNew = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        try {
            TFAIndexSearcher srchr = new TFAIndexSearcher(tfaHome,
                    complianceIndexPath);
            srchr.tfaHome = tfaHome;
            srchr.indexloc = complianceIndexPath;
            JsonObject jRes = srchr.search_JSONObj(query);
            JsonArray jResArray = jRes.getJsonArray("Result");

            TFACLogger.indexlogger
                    .debug("In checkAndDeleteIndex, No. of Json Records - "
                            + jResArray.size());

            if (!forDelete
                    && (jResArray.size() < Global.kvInt
                            .get("maxcomplianceruns"))) {
                TFACLogger.indexlogger
                        .info("Not deleting older indexes as no. of records are less than threshold "
                                + Global.kvInt.get("maxcomplianceruns"));
                return;
            }

            int startIndex;
            if (forDelete) {
                startIndex = 0;
            } else {
                startIndex = jResArray.size()
                        - Global.kvInt.get("maxcomplianceruns");
            }

            for (JsonValue jValue : jResArray) {
                JsonObject jObj = (JsonObject) jValue;
                Date date = sdfOrig.parse(jObj.getString("end_time"));
                allDates.add(date);
            }

            // A start 99 years back is a lower bound that covers every stored record.
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(new Date());
            startTime.add(Calendar.YEAR, -99);

            // Stays at the current time when the set has no element at position startIndex+1, for
            // example with forDelete on an empty result, or when duplicates shrink the set. The
            // range then reaches up to now.
            Date date = new Date();
            for (Date oneDate : allDates) {
                if (i == (startIndex + 1)) {
                    date = oneDate;
                    break;
                }
                i++;
            }

            // True for any user other than root who is not promoted. Such users have only their
            // own records deleted, while root and promoted users delete records across all users.
            boolean userNameFound = false;
            if (!userName.equals("root")
                    && !TFAAccessManager.isPromotedUser(userName)) {
                userNameFound = true;
            }

            TFACLogger.indexlogger.info("Deleting Compliance Metadata and Result from :" + sdfNew.format(startTime.getTime()) + " to :" + sdfNew
                        .format(date));

            if (userNameFound) {
                query = "{\"data_type\":\"compliance_metadata\",\"user\":\""
                        + userName + "\",\"from\":\""
                        + sdfNew.format(startTime.getTime()) + "\",\"to\":\""
                        + sdfNew.format(date) + "\"}";
            } else {
                query = "{\"data_type\":\"compliance_metadata\",\"from\":\""
                        + sdfNew.format(startTime.getTime()) + "\",\"to\":\""
                        + sdfNew.format(date) + "\"}";
            }
            delete(query, "compliance");

            if (userNameFound) {
                query = "{\"data_type\":\"compliance_result\",\"user\":\""
                        + userName + "\",\"from\":\""
                        + sdfNew.format(startTime.getTime()) + "\",\"to\":\""
                        + sdfNew.format(date) + "\"}";
            } else {
                query = "{\"data_type\":\"compliance_result\",\"from\":\""
                        + sdfNew.format(startTime.getTime()) + "\",\"to\":\""
                        + sdfNew.format(date) + "\"}";
            }
            delete(query, "compliance");
        } catch (Exception e) {
            TFACLogger.indexlogger
                    .error("Exception while deleting compliance index:"
                            + e.getMessage());
        }
    }

    public static void update(String p_query) {
        update(p_query, "data");
    }

    /**
     * For 'metadata' the indexer is read before setTFAIndexer and never re-read, so it must
     * already exist. For other types, indexLoc keeps its previous value, setTFAIndexer creates the
     * data indexer if it is missing, and the indexer is then fetched again below. Matching
     * documents are deleted and committed; errors are logged and printed.
     */
    public static void update(String p_query, String dataType) {
        TFAIndexer idxr = null;
        IndexWriter wrtr = null;
        Query query = null;
        if (dataType.equalsIgnoreCase("metadata")) {
            idxr = IndexGlobals.metadataIndexer;
            indexLoc = Properties.outputDir + File.separator + "index_metadata";
        } else {
            idxr = IndexGlobals.dataIndexer;
        }

        if (null == p_query)
            return;

        TFACLogger.indexlogger.info("Updating documents :: Json = " + p_query);
        setTFAIndexer();
        if (!dataType.equalsIgnoreCase("metadata"))
            idxr = IndexGlobals.dataIndexer;
        if (null == idxr)
            return;
        wrtr = idxr.getWriter();

        try {
            TFAIndexSearcher srchr = new TFAIndexSearcher(tfa_home, indexLoc);
            query = srchr.get_query(p_query);
            if (debug) {
                System.out.println("Query = " + query);
            }
            wrtr.deleteDocuments(query);
            idxr.commit();
            System.out.println("Successfully updated document");
            TFACLogger.indexlogger.info("Successfully updated document");
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Failed to update documents");
            e.printStackTrace();
        }

    }

    /**
     * If Global.indexRecoveryMode is 'restore' (in any case), this mirrors
     * outputDir/backup/<indexName> onto the live index and keeps the backup redo log only under
     * its .bkp name. Otherwise, including when the mode is null or empty, it empties the index in
     * place.
     */
    public static void restoreIndex(String indexName) {
        String restoreMode = Global.indexRecoveryMode;
        IndexWriter wrtr = null;
        String idxLoc = Properties.outputDir + File.separator + indexName;
        FSDirectory idxDir = null;
        IndexWriterConfig iwConfig = null;
        if (restoreMode != null && restoreMode.length() > 0
                && restoreMode.equalsIgnoreCase("restore")) {
            String backup = Properties.outputDir + File.separator + "backup"
                    + File.separator + indexName;

            String backupRedolog = Properties.outputDir + File.separator
                    + "backup" + File.separator + indexName + "Redo.log";

            String backupRedologbkp = Properties.outputDir + File.separator
                    + "backup" + File.separator + indexName + "Redo.log.bkp";
            Path redolog = Paths.get(backupRedolog);
            Path redologbkp = Paths.get(backupRedologbkp);
            File backupDir = null;
            backupDir = new File(backup);

            Path p = Paths.get(backup);
            Path source = Paths.get(idxLoc);

            try {
                if (backupDir.exists()) {
                    copyDirectory(p, source);
                    if (new File(backupRedolog).exists()) {

                        Files.copy(redolog, redologbkp,
                                StandardCopyOption.REPLACE_EXISTING);

                        Files.deleteIfExists(redolog);
                    }
                    Files.deleteIfExists(redolog);
                } else {
                    TFACLogger.logger
                            .debug("TFAIndexManager: Failed to restore index: Backup Directory does not exist...");
                }
            } catch (IOException e) {
                TFACLogger.logger
                        .error("IOException : Failed to restore index from backup");
                e.printStackTrace();
            } catch (Exception e) {
                TFACLogger.logger
                        .error("Exception : Failed to restore index from backup");
                e.printStackTrace();
            }

        } else {
            try {
                Path dirPath = Paths.get(idxLoc);
                idxDir = FSDirectory.open(dirPath);
                CaseInsensitiveWhitespaceAnalyzer idxAnlzr = new CaseInsensitiveWhitespaceAnalyzer();
                iwConfig = new IndexWriterConfig(idxAnlzr);
                // CREATE mode opens a new empty index over any existing one, and deleteAll plus
                // commit below make that empty state durable.
                iwConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                iwConfig.setRAMBufferSizeMB(16);
                iwConfig.setUseCompoundFile(true);
                try {
                    TFACLogger.logger
                            .debug("Deleting lock on index directory if exists");
                    // Any leftover write.lock file is removed before the writer opens. If none
                    // exists, the NoSuchFileException is logged and the reset continues.
                    idxDir.deleteFile("write.lock");
                } catch (NoSuchFileException e) {
                    TFACLogger.logger.error("Index lock file does not exist");
                } catch (Exception e) {
                    TFACLogger.logger
                            .error("Failed to delete lock file on index directory");
                    e.printStackTrace();
                }
                wrtr = new IndexWriter(idxDir, iwConfig);
                wrtr.deleteAll();
                wrtr.commit();
                wrtr.close();
            } catch (Exception e) {
                TFACLogger.logger
                        .error("Exception while opening Index writer");
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes dst mirror src. It first deletes plain files in dst that have no entry of the same
     * name in src, then copies every src file over dst, recursing into subdirectories; directories
     * in dst that are absent from src are kept. Example: src {a, b} and dst {b, c} end as dst {a,
     * b}, with b overwritten. If src does not exist, every top-level file in dst is deleted and
     * nothing is copied.
     */
    private static void copyDirectory(Path src, Path dst) throws IOException {
        Files.createDirectories(dst);
        File[] old = dst.toFile().listFiles();
        if (old != null)
            for (File f : old)
                if (f.isFile() && !new File(src.toFile(), f.getName()).exists())
                    Files.delete(f.toPath());
        File[] files = src.toFile().listFiles();
        if (files == null)
            return;
        for (File f : files) {
            Path target = dst.resolve(f.getName());
            if (f.isDirectory())
                copyDirectory(f.toPath(), target);
            else
                Files.copy(f.toPath(), target,
                        StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates the shared data indexer from tfa_home and indexLoc only if none exists yet. If
     * indexLoc is null, it logs an error and leaves IndexGlobals.dataIndexer null.
     */
    public static void setTFAIndexer() {
        if (null != IndexGlobals.dataIndexer) {
            TFACLogger.logger.debug("TFAIndexer object exists");
            return;
        }
        if (null != indexLoc)
            TFAIndexer.setInstance(tfa_home, indexLoc);
        else
            TFACLogger.indexlogger.error("Index is not available");
    }

    /**
     * Flags are -indexloc, -json and -tfahome, each followed by a value, plus -debug on its own;
     * matches with these literal patterns acts as an exact comparison. Any other argument prints a
     * message and exits with status 0, and a missing -indexloc also exits. A missing -json makes
     * delete return at once.
     */
    public static void main(String[] args) {
        String json = null;
        for (int i = 0; i < args.length;) {
            if (args[i].matches("-indexloc")) {
                indexLoc = args[i + 1];
                i += 2;
            } else if (args[i].matches("-json")) {
                json = args[i + 1];
                i += 2;
            } else if (args[i].matches("-tfahome")) {
                tfa_home = args[i + 1];
                i += 2;
            } else if (args[i].matches("-debug")) {
                debug = true;
                i++;
            } else {
                System.out.println("Invalid arguments");
                System.exit(0);
            }
        }
        if (null == indexLoc)
            System.exit(0);
        delete(json);
    }
}
