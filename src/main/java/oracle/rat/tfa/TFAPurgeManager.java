/*
 * Runs as a background thread that, after a one-minute initial wait, repeatedly starts three purge
 * worker threads (collections, log files, metadata) and then waits Global.purgeFrequency hours
 * before the next cycle. Workers are started but never joined, so each cycle only launches them
 * and moves on. stopThread() shares the monitor with run(): it sets the flag, wakes either wait
 * early and asks each still-alive worker to stop. lastRun, set here or through setLastRun, decides
 * which metadata constructor is used.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.PurgeTFALogs;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAPurgeManager extends Thread {
    /**
     * Checked at the top of each cycle; set by stopThread() or when the thread is interrupted.
     */
    private boolean stopThread     = false;
    /**
     * Stays null until the first cycle ends unless setLastRun was called; while null the metadata
     * purge is built with 0.
     */
    private Date    lastRun        = null;
    
    /**
     * These hold the most recent worker of each kind and are replaced every cycle, so stopThread()
     * can only reach the latest ones.
     */
    private PurgeTFACollections purgeTFACollections = null;
    private PurgeTFALogs purgeTFALogs                   = null;
    private PurgeTFAMetadata purgeTFAMetadata     = null;
    
    public TFAPurgeManager()
    {
        HsJvmHeapDumper.installDumper(this);
    }
    
    public void setLastRun( Date dLast )
    {
    	lastRun = dLast;
    }
    
    public Date getLastRun()
    {
    	return lastRun;
    }
    
    /**
     * Synchronized because notifyAll needs this monitor; it ends whichever wait run() is in.
     */
    public synchronized void stopThread() 
    {
        stopThread=true;
        notifyAll();
        if ( purgeTFACollections != null && purgeTFACollections.isAlive() )
        	purgeTFACollections.stopThread();
        
        if ( purgeTFALogs != null && purgeTFALogs.isAlive() )
        	purgeTFALogs.stopThread();
        
        if ( purgeTFAMetadata != null && purgeTFAMetadata.isAlive() )
        	purgeTFAMetadata.stopThread();
    }

    public void run()
    {
        Thread.currentThread().setName("TFAPurgeManager");
        TFACLogger.logger.debug("Starting TFAPurgeManager Thread...");

        // Wait a minute before the first purge
        try {
            synchronized (this)
            {
                // Waiting on this, not sleeping, lets stopThread() cut the first delay short; any
                // exception is ignored and the loop then checks the flag.
                wait(60000);
            }
        }catch (Exception e) {} 
        
            while (!stopThread)
            {
                try {
                	
                	// run Collections
               		purgeTFACollections = new PurgeTFACollections();
                   	// Each worker runs on its own thread alongside the others; a worker from the
                   	// previous cycle may still be running when its reference is overwritten.
                   	purgeTFACollections.start();
                   	 
                   	// run Log Files Only
               		purgeTFALogs = new PurgeTFALogs();
                   	purgeTFALogs.start();
                                      	
                   	// run Metadata Only
                   	if ( lastRun == null )
                   		purgeTFAMetadata = new PurgeTFAMetadata(0);
                   	else
                   		purgeTFAMetadata = new PurgeTFAMetadata();
                   	// The constructor chosen just above passes 0 only when no earlier run is
                   	// recorded.
                   	purgeTFAMetadata.start();                  	
                       
                   	lastRun = new Date();
                   	
                   	synchronized (this)
                    {
                   		TFACLogger.logger.info("Sleeping for "+Global.purgeFrequency+" hours");
                        // Hours become milliseconds, e.g. purgeFrequency 4 gives 4*60*60*1000 =
                        // 14,400,000 ms.
                        wait((Global.purgeFrequency*60*60*1000));
                    }
                }catch (InterruptedException ie) {
                    TFACLogger.logger.debug("InterruptedException in TFAPurgeManager");
                    // An interrupt ends the loop; other exceptions are logged and the loop goes
                    // on.
                    stopThread = true;	
                }catch(Exception e) {
                    TFACLogger.logger.error("Exception in TFAPurgeManager : "+e.getMessage());
                    e.printStackTrace();
                }
            }

        TFACLogger.alertlogger.info("Thread Completed");
    }
}
