/*
 * Persists the record of one diagnostic collection run in a Berkeley DB entity store, keyed by
 * collectionId. Callers fill the fields through the constructors and setters, then call store(),
 * which writes the object inside one transaction and retries after failures. Zip names are derived
 * from zipFileName. getZipInfoFileName builds a companion text file name. setZiplist must run
 * after both zipFileName and additionalZipCounter are set; until then, getZiplist and
 * getZipNameFromList return null.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Entity class for Collection and other stored data with
 * details of TFACTL CLI runs.
 *
 */
@Entity(version=4)
public class Collection {

    /**
     * Primary key of the stored record, so a put with an existing collectionId replaces that
     * record rather than adding another.
     */
    @PrimaryKey     private String collectionId;

    private String masterHost;
    private String tag;
    private String zipFileName;
    private String diagcollectLog;
    private String hostname;
    /**
     * The set fields start empty, but their setters keep the caller's set itself and the getters
     * return the stored set. Changes made through either reference show up in the entity and in
     * the next store().
     */
    private Set<String> nodeList       = new HashSet<String>();
    private Set<String> componentList  = new HashSet<String>();
    private Date startTime;
    private Date endTime;
    private String tempFile;
    private long filesInRange;
    private long sizeOfFilesInRange;
    private long sizeOfExtraFiles;
    private long sizeOfFilesBeforeZip;
    private long zipFileSize;
    private long numTrimmedFiles;
    private long trimSavings;

    private String requestUser;
    private String TFAVersion;
    private String TFABuildId;


    private boolean manual;
    private Set<String> events         = new HashSet<String>();
    private long collectionTime;
    private int score;
    /**
     * Count of extra zip parts. ziplist stays null until setZiplist builds it from this count.
     */
    private int additionalZipCounter   = 0;
    private String[] ziplist           = null;
    private Date collectionDate        = null;

    /**
     * No-argument constructor that the persistence layer uses when it rebuilds stored records.
     */
    public Collection() { }



    public Collection(String collectionId) {
        this.collectionId         = collectionId;
    }
    /**
     * Leaves the size counters, times, sets, events and score at their defaults; they are filled
     * through the setters before store().
     */
    public Collection(String collectionId, Date collectionDate, String masterHost, String hostname,
            String tag, String zipFileName, String diagcollectLog, String TFAVersion, String TFABuildId, boolean manual) {
        this.collectionId          = collectionId;
        this.collectionDate        = collectionDate;
        this.masterHost            = masterHost;
        this.tag                   = tag;
        this.zipFileName           = zipFileName;
        this.diagcollectLog        = diagcollectLog;
        this.hostname              = hostname;
        this.zipFileName           = zipFileName;
        this.TFAVersion            = TFAVersion;
        this.TFABuildId            = TFABuildId;
        this.manual                = manual;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionDate(Date collectionDate) {
        this.collectionDate = collectionDate;
    }
    public Date getCollectionDate() {
        return collectionDate;
    }

    public void setMasterHost(String masterHost) {
        this.masterHost = masterHost;
    }
    public String getMasterHost() {
        return masterHost;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getTag() {
        return tag;
    }

    public void setDiagcollectLog(String diagcollectLog) {
        this.diagcollectLog = diagcollectLog;
    }
    public String getDiagcollectLog() {
        return diagcollectLog;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }
    public String getZipFileName() {
        return zipFileName;
    }

    /**
     * Takes everything from the first '.' of zipFileName onward and puts the hostname in front.
     * For example, zipFileName "abc.tfa.zip" with hostname "node1" gives "node1.tfa.zip.txt".
     * zipFileName must be non-null and contain a '.', because indexOf returns -1 otherwise and
     * substring(-1) throws.
     */
    public String getZipInfoFileName(){
        int begin = zipFileName.indexOf('.');
        String suffix = zipFileName.substring(begin);
        return hostname+suffix+".txt";
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    public String getHostname() {
        return hostname;
    }

    public void setComponentList(Set<String> componentList) {
        this.componentList = componentList;
    }
    public Set<String> getComponentList() {
        return componentList;
    }

    public void setNodeList(Set<String> nodeList) {
        this.nodeList = nodeList;
    }
    public Set<String> getNodeList() {
        return nodeList;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
    public Date getEndTime() {
        return endTime;
    }

    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }
    public String getTempFile() {
        return tempFile;
    }

    public void setFilesInRange(long filesInRange) {
        this.filesInRange = filesInRange;
    }
    public long getFilesInRange() {
        return filesInRange;
    }

    public void setSizeOfFilesInRange(long sizeOfFilesInRange) {
        this.sizeOfFilesInRange = sizeOfFilesInRange;
    }
    public long getSizeOfFilesInRange() {
        return sizeOfFilesInRange;
    }

    public void setSizeOfExtraFiles(long sizeOfExtraFiles) {
        this.sizeOfExtraFiles = sizeOfExtraFiles;
    }
    public long getSizeOfExtraFiles() {
        return sizeOfExtraFiles;
    }

    public void setSizeOfFilesBeforeZip(long sizeOfFilesBeforeZip) {
        this.sizeOfFilesBeforeZip = sizeOfFilesBeforeZip;
    }
    public long getSizeOfFilesBeforeZip() {
        return sizeOfFilesBeforeZip;
    }

    public void setZipFileSize(long zipFileSize) {
        this.zipFileSize = zipFileSize;
    }
    public long getZipFileSize() {
        return zipFileSize;
    }

    public void setRequestUser(String requestUser) {
        this.requestUser = requestUser;
    }
    public String getRequestUser() {
        return requestUser;
    }

    public void setNumTrimmedFiles(long numTrimmedFiles) {
        this.numTrimmedFiles = numTrimmedFiles;
    }
    public long getNumTrimmedFiles() {
       return numTrimmedFiles;
    }

    public void setTrimSavings(long trimSavings) {
        this.trimSavings = trimSavings;
    }
    public long getTrimSavings() {
        return trimSavings;
    }

    public void setTFAVersion(String TFAVersion) {
       this.TFAVersion = TFAVersion;
    }
    public String getTFAVersion() {
       return TFAVersion;
    }

    public void setTFABuildId(String TFABuildId) {
       this.TFABuildId = TFABuildId;
    }
    public String getTFABuildId() {
       return TFABuildId;
    }


    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isManual() {
        return manual;
    }

    public void setEvents(Set<String> events) {
        this.events = events;
    }

    public Set<String> getEvents() {
        return events;
    }

    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void setAdditionalZipCounter(int additionalZipCounter) {
        this.additionalZipCounter = additionalZipCounter;
    }

    public int getAdditionalZipCounter() {
        return additionalZipCounter;
    }

    /**
     * Builds one name per extra zip part by removing every ".zip" from zipFileName and appending
     * an index that starts at 1. For example, "coll.zip" with a counter of 2 gives {"coll_1.zip",
     * "coll_2.zip"}. A counter of 0 gives an empty array, and calling again rebuilds the list from
     * the current values.
     */
    public void setZiplist() {
        ziplist = new String[additionalZipCounter];
        for (int i=0 ; i < additionalZipCounter ; i ++) {
            String name = getZipFileName().replace(".zip", "");
            String newName = name+"_"+(i+1)+".zip";
            ziplist[i] = newName;
        }
    }

    public String[] getZiplist() {
        return ziplist;
    }

    /**
     * Returns null when setZiplist has not been called or when counter falls outside 0..length-1;
     * the index error is swallowed by the empty catch.
     */
    public String getZipNameFromList(int counter) {
        String zipName = null;
        if (ziplist != null) {
        try {
            zipName = ziplist[counter];
        } catch (Exception e) {
        }
        }
        return zipName;
    }

    /**
     * synchronized only serializes calls on this same object. The single transaction begun here is
     * used for every attempt.
     */
    public synchronized void store() {
        Transaction txn = null;
        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CollectionDA cda = new CollectionDA();
            int retry = 0;
            boolean stored = false;
            // up to 3 attempts; the transaction is aborted after the last failed one
            while (retry < 3 && !stored) {
                // A lock conflict or any other exception from put or commit counts as an attempt.
                // Each one logs the retry number and waits one second before the next try; an
                // interrupted sleep is ignored and the loop carries on.
                try {
                    cda.pIdx.put(this);
                    txn.commit();
                    stored = true;
                }  catch (LockConflictException lockEx) {
                    retry++;
                    try {
                        TimeUnit.SECONDS.sleep(1l);
                    } catch (InterruptedException e1) {
                    }
                    TFACLogger.logger.error("Lock conflict in storing collection details for collectionId: " + collectionId + ".retry = " + retry);

                } catch (Exception e) {
                    retry++;
                    try {
                        TimeUnit.SECONDS.sleep(1l);
                    } catch (InterruptedException e1) {
                    }
                    TFACLogger.logger.error("Exception in storing collection details for collectionId: " + collectionId + ".retry = " + retry);
                } finally {
                    // Runs after every attempt, but aborts only once the third failure has been
                    // counted. A success leaves retry below 3, so the committed transaction is not
                    // touched.
                    if (retry == 3) {
                        try {
                            if (txn != null) {
                                txn.abort();
                            }
                        } catch (DatabaseException de) {
                            TFACLogger.logger.error("txn abort failed: "+de.toString());
                        }
                    }
                }
            }
        } catch (DatabaseException e) {
            // Reached when a DatabaseException escapes the block, such as one thrown by
            // beginTransaction. The short message goes to the main logger and the full stack trace
            // to handlerlogger.
            TFACLogger.logger.error("Initial Transaction Try failed: " +e.toString());
            // Create stack trace for debugging
            StringWriter tempStringWriter = new StringWriter( );
            PrintWriter tempPrintWriter = new PrintWriter( tempStringWriter );
            e.printStackTrace( tempPrintWriter );
            String stackTraceReporter = tempStringWriter.toString( );
            TFACLogger.handlerlogger.error("Collection stacktrace " + stackTraceReporter);
        }
    }
}
