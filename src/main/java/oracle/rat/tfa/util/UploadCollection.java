/*
 * Uploads a collection file to a URL by running curl through "sh -c" on its own thread, and
 * records each file's result in a Berkeley DB JE entity store keyed by collection id. The run
 * method builds the shell command, reads curl's output for the HTTP code, stores a mapped exit
 * code, and then calls store, which merges one CollectionUploadFile record into that id's
 * TFACollectionUploadInfoNew entity. The static helpers read the same entities to print status
 * lines, report success or failure, retry failed uploads, move entries out of the older
 * TFACollectionUploadInfo store, and purge old records. Before run, collectionName and urlAddress
 * must be set. Before store, collectionId must be set.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoNewDA;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.entity.TFACollectionUploadInfoNew;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.DbManager;
import oracle.tfa.common.HsJvmHeapDumper;

/** This class uploads Collections
 * This class uploads and maintains database entries of uploads
 */
public class UploadCollection extends Thread {
    private String collectionId;
    /**
     * Holds the path of the file to upload. run and store both read it as a file path, and store
     * also uses it as the record's file name.
     */
    private String collectionName;
    private String urlAddress;
    private int exitCode;
    /**
     * retryUpload compares this with "PAR" to decide between starting a curl thread and calling
     * Utilities.upload_to_OSS.
     */
    private String urlType;

    /**
     * Default Contructor to UploadCollection
     */
    public UploadCollection() { 
        HsJvmHeapDumper.installDumper(this);
    }


    /**
     * Contructor to UploadCollection with Initialization for the Object created with params for Upload
     * @param collectionId: CollectionId initiated
     * @param absolutePath: Path of file to be Uploaded
     * @param url: url type
     * @param urlAddress: Address URL
     */
    public UploadCollection(String collectionId, String absolutePath, String url, String urlAddress) {
        this.collectionId = collectionId;
        this.collectionName = absolutePath;
        this.urlType = url;
        this.urlAddress = urlAddress;
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Sets CollectionId
     * @param collectionId
     */
    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }


    /**
     * Gets CollectionId
     * @return CollectionId: String
     */
    public String getCollectionId() {
        return this.collectionId;
    }

    /**
     * Sets CollectionName
     * @param collectionName
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    /**
     * Gets CollectionName
     * @return CollectionName: String
     */
    public String getCollectionName() {
        return this.collectionName;
    }

    /**
     * Sets Upload Address URL
     * @param urlAddress
     */
    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    /**
     * Gets Upload Address URL
     * @return urlAddress: String
     */
    public String getUrlAddress() {
        return this.urlAddress;
    }


    /**
     * Sets exitCode
     * @param  int: i
     */
    public void setExitCode(int i) {
        // Moves three bands of codes to new values and leaves everything else as it is. For
        // example, 130 becomes 305, 160 becomes 410 and 180 becomes 505. An HTTP code such as 200
        // or 404 falls in no band and is stored unchanged.
        int returnCode = i;
        if(returnCode > 124 && returnCode < 150) {
            returnCode += 175;
        } else if(returnCode > 149 && returnCode < 175) {
            returnCode += 250;
        }else if(returnCode > 174 && returnCode < 200) {
            returnCode += 325;
        }
        this.exitCode = returnCode;
    }

    /**
     * Gets exitCode
     * @return exitCode: int
     */
    public int getExitCode() {
        return this.exitCode;
    }

    /**
     * UploadCollection
     * This method will handle upload using curl binary file on server
     * and stores the upload status.
     */
    @Override
    public void run() {
        setName("UploadCollection");

        // The file must still exist at run time. If it is gone, the thread logs an error and ends
        // without calling store, so nothing is recorded for it.
        File fileToUpload = new File(getCollectionName());

        if (!fileToUpload.exists()) {
            TFACLogger.logger.error("Upload File " + fileToUpload.getAbsolutePath() + " not exits. Upload Failed");
            return;
        }

        if (getUrlAddress() == null) {
            TFACLogger.logger.error("Upload URL Address is not set. Upload Failed");
            return;
        }

        TFACLogger.logger.info("Started Uploading : " + fileToUpload.getName());
        TFACLogger.logger.info("File : " + getCollectionName());
        TFACLogger.logger.info("URL : " + getUrlAddress());

        String curl = File.separator + "usr" + File.separator + "bin" + File.separator + "curl";
        TFACLogger.logger.debug("CURL Binary : " + curl);
        String insecure = "";
        // When secure upload is turned off, or the URL matches this pattern, curl gets "-k", which
        // skips TLS certificate verification. The dots in the pattern are regex wildcards, so they
        // match any character.
        if ((Global.ossSecUpload != null && Global.ossSecUpload.equals("false")) || 
            (this.urlAddress != null && this.urlAddress.matches(".*r1.oracleiaas.com.*"))) {
            insecure = " -k ";
        }

        // curl's -w option prints "HTTP_CODE=<code>" on its own line after the transfer. The read
        // loop below looks for that prefix to learn the server's response code.
        String printFormat = " -w \'\\nHTTP_CODE=%{http_code}\\n\'";

        String ossProxy = Global.ossProxy;
        String urlAddress = getUrlAddress();

        try {
            // Both values are checked before they are put into a shell command line. If either
            // check fails, the thread logs the error and returns without running curl and without
            // storing a status.
            ossProxy = Security.validate(ossProxy, ValidateType.ARGUMENT);
            urlAddress = Security.validate(urlAddress, ValidateType.ARGUMENT);
        }
        catch (TFAValidationException ex) {
            TFACLogger.logger.error("Failed to validate argument : " + ex.getMessage());
            ex.printStackTrace();
            return;
        }

        // The file path goes inside single quotes, and each embedded quote becomes '\'' so the
        // shell reads the path as one word. For example, a'b becomes 'a'\''b'. The URL is placed
        // inside double quotes.
        String executeCurl = curl + insecure +  " -v -X PUT -T '" + getCollectionName().replace("'", "'\\''") + "' -i \"" + urlAddress + "\"" + printFormat;
        String command = "NSS_SDB_USE_CACHE=\"yes\"; export NSS_SDB_USE_CACHE; " + executeCurl;

        TFACLogger.logger.debug("Curl Command : " + command);

        // Proxy
        if (ossProxy != null && !ossProxy.equals("null")) {
            // The configured proxy stores ':' as ".COLON.", so "host.COLON.8080" becomes
            // "host:8080". Because the pattern is a regex, its dots also match any character. curl
            // reads the exported https_proxy variable.
            String https_proxy = ossProxy.replaceAll(".COLON.", ":");
            command = "https_proxy=\""+https_proxy+"\";export https_proxy; " + command;
        }

        TFACLogger.logger.debug("Upload Command : " + command);
        BufferedReader readerIn = null;
        BufferedReader readerError = null;
        String errorCode = null;
        try {
            // These are JVM-wide system properties, so clearing them affects every thread in the
            // process, not only this upload.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");

            // stderr is merged into stdout, so curl's -v trace and the HTTP_CODE line both arrive
            // on the input stream read below. The stream is drained before waitFor, so the child
            // process does not block on a full pipe.
            Process process = (new ProcessBuilder("sh", "-c", command)).redirectErrorStream(true).start();
            readerIn = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = readerIn.readLine()) != null) {
                TFACLogger.logger.debug("Upload [" + fileToUpload.getName() + "] : " + line);
                if (line.startsWith("HTTP_CODE=")) {
                    // substring(10) drops the "HTTP_CODE=" prefix. If the line appears more than
                    // once, the last value read wins.
                    errorCode = line.substring(10).trim();
                }
            }
            readerError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errLine = null;
            while ((errLine = readerError.readLine()) != null) {
                TFACLogger.logger.debug("Upload [" + fileToUpload.getName() + "] : " + errLine);
                if (errLine.startsWith("HTTP_CODE=")) {
                    errorCode = errLine.substring(10).trim();
                }
            }
            // The process exit status is only a fallback. A numeric HTTP code found in the output
            // replaces it, while a code that does not parse leaves the curl exit status in place.
            int exitCode = process.waitFor();

            if (errorCode != null && errorCode.length() > 0) {
                try {
                    exitCode = Integer.parseInt(errorCode);
                }
                catch (Exception e) {
                }
            }

            // The chosen value goes through the band mapping in setExitCode before it is logged
            // and stored.
            setExitCode(exitCode);
            TFACLogger.logger.info("Upload Status [" + fileToUpload.getName() + "] : " + this.exitCode);
            store();
        }
        catch (IOException ie) {
            TFACLogger.logger.error("IOException while uploading collection" + ie.getMessage());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            
            try{
                if (readerIn != null) {
                    readerIn.close();
                }
            } catch(IOException ex) {
                
            }
            
            try{
                if (readerError != null) {
                    readerError.close();
                }
            } catch(IOException ex) {
                
            }
        }
    }

    /**
     * Store info, in db thru storage.
     */
    public void store() {
        // The lock is the class object, so all instances in this JVM serialize their
        // read-modify-write of the entity store. This stops two uploads for the same collection id
        // from overwriting each other's file records.
        synchronized (UploadCollection.class) {
            synchronizedstore();
        }
    }

    /**
     * Upload info Dtls stored in db
     */
    private void synchronizedstore() {

        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            // The entity holds a set of per-file results under one collection id. If no entity
            // exists yet, a new one is created with this file as its only member.
            TFACollectionUploadInfoNew tfacuid = tfacuindDA.pIdx.get(this.collectionId);
            Set<CollectionUploadFile> collections = null;
            CollectionUploadFile c = new CollectionUploadFile(this.collectionName, this.urlType, this.urlAddress, exitCode);
            if (tfacuid == null) {
                collections = new HashSet<CollectionUploadFile>();
                collections.add(c);
                tfacuid = new TFACollectionUploadInfoNew(this.collectionId, collections);
            } else {
                // contains and remove rely on CollectionUploadFile's equals, so an equal earlier
                // record is replaced by the new result. If the stored set is empty, c is not added
                // and the entity is written back as it was.
                if (tfacuid.getCollections().size() != 0) {
                    if (tfacuid.getCollections().contains(c)) {
                        tfacuid.getCollections().remove(c);
                    }
                    tfacuid.getCollections().add(c);
                }
            }

            // put inserts or replaces the entity under its primary key.
            tfacuindDA.pIdx.put(tfacuid);

        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception while storing Upload Collection Details [" + new File(this.collectionName).getName() + "] " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prints the uploaded details in endpoint
     * Also on the dbstore for status report. 
     */
    public static void printCollection(PrintWriter xml, String collectionId) {
        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            TFACollectionUploadInfoNew tfacuid = tfacuindDA.pIdx.get(collectionId);
            if (tfacuid != null) {
                for (CollectionUploadFile c : tfacuid.getCollections()) {
                    // Writes one '!'-separated line per file, in the form
                    // id!urlType!fileName!exitCode!status!date. Only the file's base name is
                    // printed, so "/tmp/c1/a.zip" appears as "a.zip".
                    xml.println(tfacuid.getCollectionID() + "!" + c.getUrlType() + "!" + new File(c.getFileName()).getName() + "!" +
                                c.getExitCode() + "!" + c.getUploadStatus() + "!" + c.getUploadDate().toString());
                }
            }
        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception in printCollection [" + collectionId + "] : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns status code of upload details
     */
    public static boolean getCollectionUploadStatus(String collectionId) {
        // Returns true as soon as any file under the id reports isUploaded. It returns false for
        // an unknown id, an empty set, or any exception.
        boolean uploadStatus = false;
        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            TFACollectionUploadInfoNew tfacuid = tfacuindDA.pIdx.get(collectionId);
            if (tfacuid != null) {
                for (CollectionUploadFile c : tfacuid.getCollections()) {
                    if (c.isUploaded()) {
                        uploadStatus = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            uploadStatus = false;
            TFACLogger.logger.error("Exception in getCollectionUploadStatus [" + collectionId + "] : " + e.getMessage());
            e.printStackTrace();
        }
        return uploadStatus;
    }

    /**
     * Returns true if at least one file under the id does not report isUploaded. It returns false
     * for an unknown id, an empty set, or an exception. So a collection can be both partly
     * uploaded and failed at the same time.
     */
    public static boolean isUploadFailed(String collectionId) {
        boolean uploadFailed= false;
        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            TFACollectionUploadInfoNew tfacuid = tfacuindDA.pIdx.get(collectionId);
            if (tfacuid != null) {
                for (CollectionUploadFile c : tfacuid.getCollections()) {
                    if (!c.isUploaded()) {
                        uploadFailed = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            uploadFailed = false;
            TFACLogger.logger.error("Exception in getCollectionUploadStatus [" + collectionId + "] : " + e.getMessage());
            e.printStackTrace();
        }
        return uploadFailed;
    }

    /**
     * Prints All collections found in db entity.
     * @param xml: Prtiner to print status.
     */
    public static void printCollections(PrintWriter xml) {
        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            // The cursor walks every stored entity and writes the same line format as
            // printCollection.
            EntityCursor<TFACollectionUploadInfoNew> allCollectionEntries = tfacuindDA.pIdx.entities();    
            for (Iterator<TFACollectionUploadInfoNew> iter = allCollectionEntries.iterator(); iter.hasNext();) {
                TFACollectionUploadInfoNew tfacuid = iter.next();
                if (tfacuid != null) {
                    for (CollectionUploadFile c : tfacuid.getCollections()) {
                        xml.println(tfacuid.getCollectionID() + "!" + c.getUrlType() + "!" + new File(c.getFileName()).getName() + "!" +
                                    c.getExitCode() + "!" + c.getUploadStatus() + "!" + c.getUploadDate().toString());
                    }
                }
            }
            allCollectionEntries.close();
        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception in printCollections : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retries the upload from db status, upon failure
     */
    public static void retryUpload() {

        try {
            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            EntityCursor<TFACollectionUploadInfoNew> allCollectionEntries = tfacuindDA.pIdx.entities();
            // READ_UNCOMMITTED reads entities without waiting on locks held by other writers. Only
            // records that are not uploaded and whose file still exists on disk are retried.
            for (Iterator<TFACollectionUploadInfoNew> iter = allCollectionEntries.iterator(LockMode.READ_UNCOMMITTED); iter.hasNext();) {
                TFACollectionUploadInfoNew tfacuid = iter.next();
                if (tfacuid != null) {
                    for (CollectionUploadFile c : tfacuid.getCollections()) {
                        // Each file has its own try block, so an exception on one file is logged
                        // and the loop moves on to the next.
                        try {
                            if (c != null && !c.isUploaded() && (new File(c.getFileName())).exists()) {
                                TFACLogger.logger.info("Retrying upload - Collection ID : " + tfacuid.getCollectionID() + ", File : " +
                                                       new File(c.getFileName()).getName());
                                UploadCollection uc = new UploadCollection(tfacuid.getCollectionID(), c.getFileName(), c.getUrlType(), c.getUrlAddress());
                                TFACLogger.logger.debug("Upload URL Type : " + c.getUrlType());
                                if(null != c.getUrlType() && c.getUrlType().equals("PAR")) {
                                    // PAR uploads run asynchronously on a new thread, which
                                    // records its own result through run and store. The cursor
                                    // loop does not wait for it to finish.
                                    uc.start();
                                } else {
                                    // The literal string "null" is treated the same as a missing
                                    // URL. That file is skipped with an error log, and no new
                                    // status is stored for it.
                                    if (Global.ossUrl == null || Global.ossUrl.isEmpty() || Global.ossUrl.equals("null")) {
                                        TFACLogger.logger.error("OSS URL " + Global.ossUrl + " not found while retrying upload : " +
                                                                new File(c.getFileName()).getName());
                                        continue;
                                    }
                                    // This upload runs synchronously on the calling thread. Its
                                    // return value goes through the same setExitCode mapping and
                                    // is merged into the entity by store.
                                    int exitCode = Utilities.upload_to_OSS(c.getFileName(), tfacuid.getCollectionID());
                                    uc.setExitCode(exitCode);
                                    uc.store();
                                }
                            }
                        }
                        catch (Exception e) {
                            TFACLogger.logger.error("Exception in retryUpload for " + c.getFileName() + " : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
            allCollectionEntries.close();
        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception in retryUpload : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Moves upload entries from the old TFACollectionUploadInfo store to the new one
     * and deletes the old entries.
     */
    public static void copyOldCollections() {
        Transaction txn = null;
        int count = 0;
        EntityCursor<TFACollectionUploadInfo> eco = null;
        try {
            // All puts into the new store and deletes from the old store share this one
            // transaction. On an exception, abort rolls back everything written under it.
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            TFACollectionUploadInfoDA tfacuindDA = new TFACollectionUploadInfoDA();
            PrimaryIndex<String, TFACollectionUploadInfo> pIO = tfacuindDA.pIdx;
            eco = pIO.entities();
            Iterator<TFACollectionUploadInfo> ecio = eco.iterator(LockMode.READ_UNCOMMITTED);
            TFACollectionUploadInfoNewDA tfacuindDA2 = new TFACollectionUploadInfoNewDA();
            PrimaryIndex<String, TFACollectionUploadInfoNew> pIN = tfacuindDA2.pIdx;
            while (ecio.hasNext()) {
                TFACollectionUploadInfo ocuifile = (TFACollectionUploadInfo)ecio.next();
                if (ocuifile.getCollections() != null) {
                    if (ocuifile.getCollections().size() > 0) {
                        // Copies the old entity's file records into a fresh HashSet. The new
                        // entity is saved under the same collection id and replaces any existing
                        // new-store entry with that key.
                        HashSet<CollectionUploadFile> hs = new HashSet<CollectionUploadFile>();
                        for (CollectionUploadFile cuf : ocuifile.getCollections()) {
                            hs.add(cuf);
                        }
                        if(hs.size() > 0) {
                            TFACollectionUploadInfoNew ncuif = new TFACollectionUploadInfoNew(ocuifile.getCollectionID(), hs);
                            pIN.put(txn, ncuif);
                        }
                    }
                }
                // The old entry is deleted even when it had no file records and nothing was copied
                // for it.
                pIO.delete(txn, ocuifile.getCollectionID());
            }
            txn.commit();
        }
        catch (Exception e) {
            TFACLogger.logger.error("Exception while moving Upload Data : " + e.getMessage());
            e.printStackTrace();
            if (txn != null) {
                txn.abort();
            }
        }
        finally {
            txn = null;
            if (eco != null) {
                eco.close();
            }
        }
    }

    /**
     * Purges all old upload collections from db
     * @return int: totalPurged count.
     */
    public static int purgeTFAUploads(long intervalSeconds) {
        Transaction txn = null;
        int totalPurged = 0;

        try {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

            TFACollectionUploadInfoNewDA tfacuindDA = new TFACollectionUploadInfoNewDA();
            PrimaryIndex<String, TFACollectionUploadInfoNew> pIO = tfacuindDA.pIdx;
            EntityCursor<TFACollectionUploadInfoNew> eco = pIO.entities();
            Iterator<TFACollectionUploadInfoNew> ecio = eco.iterator(LockMode.READ_UNCOMMITTED);
            long currentTime = Calendar.getInstance().getTimeInMillis();
            int purged = 0;
            try {
                while (ecio.hasNext()) {
                    TFACollectionUploadInfoNew ocuifile = (TFACollectionUploadInfoNew)ecio.next();
                    boolean flag = false;
                    if (ocuifile != null) {
                        if (ocuifile.getCollections().size() > 0) {
                            Iterator iterator = ocuifile.getCollections().iterator();
                            while (iterator.hasNext()) {
                                CollectionUploadFile cuf = (CollectionUploadFile)iterator.next();
                                // Age is measured in whole seconds by integer division, and only
                                // an age strictly greater than intervalSeconds is purged. For
                                // example, with intervalSeconds 86400, a file uploaded 90000
                                // seconds ago is removed, while one uploaded exactly 86400.5
                                // seconds ago gives an age of 86400 and is kept.
                                if ((currentTime - cuf.getUploadDate().getTime()) / 1000 > intervalSeconds) {
                                    // Removing through the iterator changes the entity's set in
                                    // place, so the entity must then be written back or deleted.
                                    iterator.remove();
                                    TFACLogger.logger.error("Removed TFACollectionUploadInfoNew : ID - " + ocuifile.getCollectionID() + ", File - " +
                                                            new File(cuf.getFileName()).getName());
                                    totalPurged++;
                                    flag = true;
                                }
                            }
                            // The entity is rewritten only when some records were removed and some
                            // remain. An entity whose set is now empty is deleted below instead.
                            if (flag) {
                                if (ocuifile.getCollections().size() > 0) {
                                    pIO.put(txn, ocuifile);
                                }
                            }
                        }
                        // This check also catches entities that were already empty before the
                        // scan, so they are deleted as well.
                        if (ocuifile.getCollections().size() == 0) {
                            pIO.delete(txn, ocuifile.getCollectionID());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                eco.close();
            } 
            
            txn.commit();

        }
        catch (Exception e) {
            e.printStackTrace();
            if (txn != null) {
                txn.abort();
            }
        }
        finally {
            txn = null;
        }
        // The return value counts removed file records, not deleted entities.
        return totalPurged;
    }
}
