/*
 * Background thread that acts only when Exadata storage cells are not yet configured. It waits
 * five minutes and then runs the TFA control command 'cell configure -l -silent' to discover
 * cells, logging its output. stopThread ends the wait early through notifyAll on the thread
 * object, and run then returns without running the command. If cells become configured during the
 * wait, or were already configured at start, nothing is run.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class CellDiscoveryThread extends Thread {

    /**
     * Set by stopThread and checked once, right after the wait.
     */
    private boolean stopThread = false;
    
    public CellDiscoveryThread() {
        HsJvmHeapDumper.installDumper(this);
    }

    synchronized public void stopThread() {
        this.stopThread = true;
        this.notifyAll();
    }

    public void run() {
        Thread.currentThread().setName ("CellDiscoveryThread");
        BufferedReader br = null;
        if (!Properties.isExadataConfigured() ) {
            TFACLogger.logger.info ("Cell Discovery Thread Started...");
            try {
                TFACLogger.logger.debug("Sleeping for 5 minutes...");
                synchronized(this) {
                    // The wait lasts 300000 ms, and notifyAll from stopThread ends it sooner.
                    this.wait(5 * 60 *1000);
                }
                if(stopThread)
                    return;
                
                if (!Properties.isExadataConfigured() ) {
                    String  cmd[] =  { "cell" , "configure" , "-l" , "-silent"};
                    
                    TFACLogger.logger.debug("Cell Discovery Thread Command : " + Properties.getTFACtl() + " " + Arrays.toString(cmd));
                    Process p = ExecUtil.execute(Properties.getTFACtl(),cmd);
                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    
                    String output=null;
                    // Output is read to its end before destroy, so destroy comes only after the
                    // command has closed its output.
                    while( (output=br.readLine()) != null )
                        TFACLogger.logger.debug("Output : " + output );
                    
                    if (p != null) {
                        TFACLogger.logger.debug("Destroying " + p );
                        p.destroy();
                    }
                    br.close();
                    br=null;
                } else
                    TFACLogger.logger.info("TFA is configured with Storage Cells after sleeping for 5 min");
            } catch ( IOException e ) {
                TFACLogger.logger.error("IOException in CellDiscoveryThread");
                e.printStackTrace();
            } catch ( InterruptedException e ) {
            	TFACLogger.logger.error("InterruptedException in CellDiscoveryThread");
            } catch (TFAValidationException e) {
                TFACLogger.logger.error("TFAValidationException in CellDiscoveryThread : " + e.getMessage() , e );
            } finally {
                try {
                    if(null != br)
                        br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Written to the alert log on every path through this branch except the early return
            // after stopThread.
            TFACLogger.alertlogger.info ("Thread Completed");
            
        } else 
            TFACLogger.logger.info("TFA is already configured with Storage Cells");
    }

}
