/*
 * Background worker that moves queued LuceneDocuments for one folder type from
 * Globals.Global.indexDocumentsQueue into the matching Lucene IndexWriter. Every frequency
 * seconds, or sooner when stopThread calls notifyAll, it looks up the indexer and writer for its
 * folder type from IndexGlobals or a cache singleton. It then drains the queue, adding each
 * document between ProtectWrite beginWrite and endWrite, and commits once per drain. In "restore"
 * recovery mode it also appends each document's JSON record as one line to <folderType>Redo.log
 * under outputDir/backup. In offline mode it exits once the queue is empty or missing.
 */
package oracle.rat.tfa.index;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.IMCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.ProtectWrite;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.IndexWriter;

/**
 * A class that perform index activities 
 **/
public class TFAIndexerThread extends Thread {
    /**
     * The folder type is used as the queue key, the index directory name under outputDir and the
     * redo log file prefix.
     */
    private String folderType = "index";
    /**
     * Set only by stopThread while holding the monitor; run checks it after each wait and before
     * each loop pass.
     */
    private boolean stopThread = false;
    /**
     * Measured in seconds and passed to wait as frequency*1000 ms; a value of 0 makes the thread
     * wait until stopThread notifies it.
     */
    private int frequency = 1; //Wait one sec.

 /**
  * Creates a new instance of TFAIndexerThread
  */
 public TFAIndexerThread(String folderType) {
         super();
         this.folderType=folderType;
 }

 //Set the wait interval in seconds.
 public void setFrequency(int frequency) {
     this.frequency = frequency;
 }

 //get the wait interval in seconds.
 public int getFrequency() {
     return this.frequency;
 }

 /**
  * notifyAll wakes the timed wait in run so the stop takes effect at once; if the flag is seen
  * right after the wait, run returns without draining or committing documents still in the queue.
  */
 public synchronized void stopThread() {
         stopThread = true;
         notifyAll();
 }
    
 public void run() {
     // The recovery mode is read once when the thread starts, so later changes to the global are
     // not seen by a running thread.
     String indexRecoveryMode = oracle.rat.tfa.analysis.Globals.Global.indexRecoveryMode;
         BufferedWriter writer = null;
         
         LuceneDocument ldoc = null;
     
         try { 
             Thread.currentThread().setName("TFAIndexerThread");
             TFACLogger.logger.info("Starting indexer thread for " + this.folderType);
             
             String recoveryLogFilePath = oracle.rat.tfa.util.Properties.outputDir + File.separator + "backup" + File.separator + this.folderType + "Redo.log";
             TFACLogger.logger.info("Redo log file " + recoveryLogFilePath);
             File rFile = new File(recoveryLogFilePath);
             
             TFAIndexer indexer = null;
             
             String indexRootPath = oracle.rat.tfa.util.Properties.outputDir + File.separator + this.folderType;
             TFACLogger.logger.info("Index location " + indexRootPath);

             IndexWriter iwriter = null;
             while (!stopThread) { // Loop infinite until I receive a stop signal
               TFACLogger.logger.debug("Waiting for one sec... " + this.folderType);
               synchronized(this) {
                       this.wait(this.frequency * 1000); 
               }
               if (stopThread) {
                       return;
               }                 
               
               // Offline mode processes a finite batch: when nothing is left, this thread removes
               // its own queue entry and ends.
               if (oracle.rat.tfa.analysis.Globals.Global.offlineMode==true && 
                 (oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue==null || oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue.get(this.folderType).size()==0)) {

                 //this is offline mode
                 TFACLogger.logger.info("Exiting TFAIndexerThread as no more documents to be indexed in OfflineMode");
                 if (oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue != null) {
                     oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue.remove(this.folderType); 
                 }
                 return;
               }
                 
               String pathToIndexStr = oracle.rat.tfa.util.Properties.outputDir + File.separator + this.folderType;

                // The writer is looked up on every pass. For the three IndexGlobals kinds, the
                // field is read right after calling the matching TFAIndexer set method, so that
                // method is expected to fill it.
                if (null != this.folderType) 
                {
                    // Folder types are compared without regard to case here, but queue lookups use
                    // folderType exactly as given.
                    if ( this.folderType.toLowerCase().equals("index") ) {
                        if (IndexGlobals.dataIndexer == null) {
                            TFAIndexer.setInstance(oracle.rat.tfa.util.Properties.getTFAHome(), pathToIndexStr);
                        }
                        indexer = IndexGlobals.dataIndexer;
                        iwriter = indexer.getWriter();
                    } 
                    else if ( this.folderType.toLowerCase().equals("index_metadata") ) 
                    {
                        if (IndexGlobals.metadataIndexer == null) {
                            TFAIndexer.setMDInstance(oracle.rat.tfa.util.Properties.getTFAHome(), pathToIndexStr);
                        }
                        indexer = IndexGlobals.metadataIndexer;
                        iwriter = indexer.getWriter();
                    } else if ( this.folderType.toLowerCase().equals("complianceindex") ) {
                        if (IndexGlobals.complianceIndexer == null) {
                            TFAIndexer.setComplianceInstance(oracle.rat.tfa.util.Properties.getTFAHome(), pathToIndexStr);
                        }
                        indexer = IndexGlobals.complianceIndexer;
                        iwriter = indexer.getWriter();
                    } else if ( this.folderType.toLowerCase().equals("profileindex") ) {
                        BaseCache cache = ProfileFSCache.getInstance();
                        indexer = cache.getCacheIndexer();
                        iwriter = cache.getIndexWriter();
                    } else if ( this.folderType.toLowerCase().equals("runtimeindex") ) {
                        BaseCache cache = RuntimeFSCache.getInstance();
                        indexer = cache.getCacheIndexer();
                        iwriter = cache.getIndexWriter();
                    } else if ( this.folderType.toLowerCase().equals("cacheindex") ) {
                        BaseCache cache = IMCache.getInstance();
                        indexer = cache.getCacheIndexer();
                        iwriter = cache.getIndexWriter();
                    } else if (IndexGlobals.dataIndexer != null && new File(IndexGlobals.dataIndexer.getIndexLoc()).getName().equals(this.folderType)) {
                        // data index opened at another location (TFAIndexer run on its own)
                        indexer = IndexGlobals.dataIndexer;
                        iwriter = indexer.getWriter();
                    } else {
                        // Unknown folder type, nothing to index
                        continue;
                    }

                    TFACLogger.logger.debug("TFAIndexerThread: Global Blocking Queue Size: " + oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue.get(this.folderType).size() + " -> Folder Type: " + this.folderType );
                    if (indexer == null) {
                        TFACLogger.logger.error("TFAIndexerThread, indexer is null for folder type: " +folderType);
                        return;
                    }
                 
                    // The queue size is checked before each take, so take is reached only after
                    // the queue reported at least one document.
                    while(oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue!=null && oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue.get(this.folderType).size()>0) {
                        ldoc = oracle.rat.tfa.analysis.Globals.Global.indexDocumentsQueue.get(this.folderType).take();                           
                        TFACLogger.logger.debug("Document to index " +ldoc.getDocument());
                        if (ldoc == null) {
                            continue;
                        }                           
                        // endWrite sits in finally so the writer is released even if addDocument
                        // throws. An IllegalArgumentException is logged and that document skipped;
                        // any other exception leaves this loop and ends the thread through the
                        // outer catch.
                        ProtectWrite pwrite = ProtectWrite.getInstance();
                        pwrite.beginWrite(iwriter);
                        try{
                            iwriter.addDocument(ldoc.getDocument());
                            // Drops the LuceneDocument's reference to the added Lucene document
                            // once it is in the writer.
                            ldoc.setDocument(null);
                        }catch(IllegalArgumentException iae){
                            //log the exact reason for exception
                            TFACLogger.logger.error("IllegalArgumentException while indexing - " + ldoc.getDocument(),iae);
                        }finally{
                            pwrite.endWrite(iwriter);
                        }
                        // Newlines are removed so each JSON record takes exactly one line in the
                        // redo log.
                        if( indexRecoveryMode!=null && indexRecoveryMode.length()>0 && indexRecoveryMode.equalsIgnoreCase("restore")){
                            //write the json string to a file with name as index type = <indexType>Redo.log file
                            String jsonStr = ldoc.getJSONRecord();
                            if(jsonStr!=null){
                                jsonStr= jsonStr.replaceAll("\n", "");
                                TFACLogger.logger.debug("TFAIndexerThread: Indexing JSON Record: "+jsonStr);

                                // The redo writer is opened in append mode when first needed; if
                                // the file has disappeared, it is created again and a new writer
                                // is opened on it.
                                if(!rFile.exists()){
                                    rFile.createNewFile();
                                    writer = new BufferedWriter(new FileWriter(recoveryLogFilePath,true));
                                }else if(null == writer){                                     
                                    writer = new BufferedWriter(new FileWriter(recoveryLogFilePath,true));
                                }
                                writer.write(jsonStr+"\n");
                            }
                        }
                    }                        

                    try
                    {
                        // One commit per drain. A failure is only logged, and the thread goes on
                        // to the next pass.
                        iwriter.commit();
                    }catch(Exception ex)
                    {
                        TFACLogger.logger.error("Failed to commit the records to "+this.folderType);                            
                    }
                    
                }
            }
        } catch (InterruptedException e){
           // An interrupt during the wait or a take ends the thread.
           TFACLogger.logger.error("Thread InterruptedException " + e.getMessage(), e);         	
        } catch (Exception e) {
            TFACLogger.logger.error("Exception while indexing document " + e.getMessage(), e);
        } finally {
        // The redo writer is closed only here, when the thread ends, and that close flushes any
        // buffered lines. The return statements inside the try also pass through this block.
        try{
            if(null != writer){
                writer.close();
            }
        } catch(IOException ioe){
            TFACLogger.logger.error("IOException while closing BufferedWriter " + ioe.getMessage(), ioe);
        } catch(Exception e) {
            TFACLogger.logger.error("Exception while closing BufferedWriter " + e.getMessage(), e);
        }
        }
         // Reached only when the loop exits because stopThread was set during a drain, or after a
         // caught exception; the returns inside the try skip these lines.
         TFACLogger.logger.info("End of thread run"); 
         TFACLogger.alertlogger.info("Thread Completed"); 
  }
}
