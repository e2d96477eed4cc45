/*
 * Runs once per start as a background thread that trims diagnostic files. It caps `tfa.*` and
 * `syserrorout.*` files in `Properties.logDir` and `discovery_run_*` files under
 * `Properties.dataDir/discovery` at `Global.getMaxLogCount()`, deleting the oldest by
 * last-modified time first. It also deletes `scheduled_run_*` files in the orachk compliance
 * directory that are more than seven days old. The `stopThread` flag is read before the first
 * phase and between later phases, so `stopThread()` takes effect only at those points.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;

public class PurgeTFALogs extends Thread {
    /**
     * Age setting with a default of 15, read and written only through the accessors below.
     */
    private int logAge = 15;
    /**
     * Stays null until `run` first begins; after that it holds the time the latest run started.
     */
    private Date lastRun = null;
    /**
     * Set by `stopThread()` and polled by `run` at fixed points. A phase that has already started
     * runs to completion.
     */
    private boolean stopThread = false;

    public PurgeTFALogs() {
        // Registers this thread instance with `HsJvmHeapDumper` as soon as it is constructed.
        HsJvmHeapDumper.installDumper(this);
    }

    public void setLogAge(int logAge) {
        this.logAge = logAge;
    }

    public int getLogAge() {
        return logAge;
    }

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getLastRun() {
        return lastRun;
    }

    @Override
    public void run(){

        this.setName("PurgeTFALog");
        TFACLogger.logger.info("Thread PurgeTFALog Started...");
        // Recorded before the stop check, so `lastRun` is updated even when a stop was already
        // requested.
        lastRun = new Date();

        if(stopThread == true) {
            return;
        }

        try {

            File logDir = new File(Properties.logDir);
            if(logDir.exists()){
                // The match is case-sensitive, so a name such as `TFA.log` is not listed.
                IOFileFilter oFileFilter = new PrefixFileFilter("tfa.",IOCase.SENSITIVE);
                File[] tfalogFiles = logDir.listFiles((FilenameFilter) oFileFilter);
                int iLogCount ;
                // Remove files if they count > MaxLogCount
                if((Global.getMaxLogCount() > 0) && (tfalogFiles.length > Global.getMaxLogCount())) {
                    // Sorting ascending by last-modified time puts the oldest files at the lowest
                    // indexes, which are the ones the loop below deletes.
                    Arrays.sort(tfalogFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                    // Worked example: 25 matching files with a maximum of 20 gives 5, so the 5
                    // oldest files are removed.
                    iLogCount = tfalogFiles.length - Global.getMaxLogCount();
                    for( int i = 0; i < iLogCount; i++ ) {
                        TFACLogger.logger.error("Removing TFA Trace Log " + tfalogFiles[i].getName() +
                                                 ", Last Modified on " + new Date(tfalogFiles[i].lastModified()));
                        // A failed delete is logged and the loop moves on to the next file.
                        if(!tfalogFiles[i].delete())  {
                            TFACLogger.logger.error("Unable to remove TFA Trace Log " + tfalogFiles[i].getName());
                        }
                    }

                }

                /* Make sure we need to go on */
                if(stopThread == true) {
                    return;
                }

                // Remove orachk cron log file if older than 7 days
                oFileFilter = new PrefixFileFilter("scheduled_run_",IOCase.SENSITIVE);
                File tfaDir = new File(Properties.getComplianceDiagDir("orachk"));
                File[] ohcLogFiles = tfaDir.listFiles((FilenameFilter) oFileFilter);
                // `listFiles` returns null when the directory is missing or cannot be listed. The
                // empty array turns the loop below into a no-op.
                if(ohcLogFiles == null) ohcLogFiles = new File[0];
                // The threshold is the current time minus seven calendar days, in milliseconds.
                // Only files modified strictly before it are deleted.
                Calendar thresholdDate = Calendar.getInstance();
                thresholdDate.add(Calendar.DATE, -7);
                long ohcPurgeTime = thresholdDate.getTime().getTime();
                for(File del : ohcLogFiles) {
                    if(del == null) continue;
                    if(del.lastModified() < ohcPurgeTime) {
                        TFACLogger.logger.info("Removing orachk cron log " + del.getName() +
                            ", Last Modified on " + new Date(del.lastModified()));

                        if(!del.delete()) {
                            TFACLogger.logger.error("Unable to remove orachk cron log " + del.getName());
                        }
                    }
                }

                /* Make sure we need to go on */
                if(stopThread == true) {
                    return;
                }
                // Remove syserrorout*files > MaxLogCount
                oFileFilter = new PrefixFileFilter("syserrorout.",IOCase.SENSITIVE);
                // Lists `syserrorout.` files from the same log directory and applies the same
                // oldest-first count cap as the trace logs.
                File[] syserroroutLogs = logDir.listFiles((FilenameFilter) oFileFilter);
                // Remove files if they count > MaxLogCount
                if((Global.getMaxLogCount() > 0) && (syserroroutLogs.length > Global.getMaxLogCount())) {
                    Arrays.sort(syserroroutLogs, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                    iLogCount = syserroroutLogs.length - Global.getMaxLogCount();
                    for( int i = 0; i < iLogCount; i++ ) {
                        TFACLogger.logger.error("Removing TFA Syserrorout Log " + syserroroutLogs[i].getName() +
                            ", Last Modified on " + new Date(syserroroutLogs[i].lastModified()));
                        if(!syserroroutLogs[i].delete())  {
                            TFACLogger.logger.error("Unable to remove TFA Syserrorout Log " + syserroroutLogs[i].getName());
                        }
                    }
                 }
            }
            //TFA Discovery details delete.
            Path discoveryLogDir = Paths.get(Properties.dataDir + File.separator + "discovery");
            if(Files.exists(discoveryLogDir)){
                IOFileFilter oFileFilter = new PrefixFileFilter("discovery_run_",IOCase.SENSITIVE);
                File[] discZipFiles = discoveryLogDir.toFile().listFiles((FilenameFilter) oFileFilter);
                int iDiscZipCount ;
                // Remove files if they count > MaxLogCount
                if((Global.getMaxLogCount() > 0) && (discZipFiles.length > Global.getMaxLogCount())) {
                    Arrays.sort(discZipFiles, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                    iDiscZipCount = discZipFiles.length - Global.getMaxLogCount();
                    for( int i = 0; i < iDiscZipCount; i++ ) {
                        TFACLogger.logger.error("Removing TFA Discovery Log " + discZipFiles[i].getName() +
                                                 ", Last Modified on " + new Date(discZipFiles[i].lastModified()));
                        if(!discZipFiles[i].delete())  {
                            TFACLogger.logger.error("Unable to remove TFA Discovery Log " + discZipFiles[i].getName());
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            TFACLogger.logger.error("Exception in Thread PurgeTFALogs");
        }
        TFACLogger.logger.debug("PurgeTFALog Thread Completed...");
    }
    public void stopThread() {
        // Only sets the flag; a run already in progress stops at its next check.
        stopThread = true;
    }
}
