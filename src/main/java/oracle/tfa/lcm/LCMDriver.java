/*
 * Runs one background thread that periodically segments and archives the log files of every
 * directory stored in the entity store, and parses the text commands that start, stop, query and
 * configure it. The static startLCM and stopLCM create or drop the shared instance held in
 * g_instance and start or join its thread. processCmd splits a command line and hands the tokens
 * to a per-command parser that validates options and, for most commands, writes settings through
 * LCMPolicy. The thread polls m_stopRequested, set by stopLCM, both in its timing loop and between
 * directories, so it can finish.
 */
package oracle.tfa.lcm;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.File;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.lcm.archive.ArchiveFilesManager;
import oracle.tfa.lcm.archive.RestoreFilesManager;
import oracle.tfa.lcm.common.LCMUtils;
import oracle.tfa.lcm.segment.ComponentLogSegmenter;

import org.apache.commons.io.FilenameUtils;

/**
 * A Thread can be started only once, so stopLCM drops the instance and a later startLCM builds a
 * new driver with a fresh thread.
 */
public class LCMDriver extends Thread {

    /**
     * lcmState derives these states only from whether an instance exists and whether a stop was
     * requested.
     */
    public static enum LCMState {NOTSTARTED_OR_STOPED, RUNNING, STOP_REQUESTED}

    /**
     * The only driver. It is set by instance(tfaHome) and cleared by clearInstance once a stop has
     * joined the thread.
     */
    private static LCMDriver g_instance = null;
    private String           m_tfaHome  = null;
    private String           m_lcmHome  = null;
    /**
     * Written by stopLCM on the caller's thread and read by run and runSegmentation. Nothing
     * resets it, so once it is true this instance's thread winds down for good.
     */
    private boolean          m_stopRequested = false;
    // it is timestamp when segmentation started last time
    private Instant          m_sgmntInstant = null;
    /**
     * Supplies interval(), read in run as a number of seconds between segmentation passes.
     */
    private LCMPolicy        m_lcmPolicy = null;

    /**
     * Any LCMException from LCMPolicy.instance passes out, so no driver is built. For a home of
     * "/a/tfa" the lcm home becomes "/a/tfa/lcm".
     */
    private LCMDriver(String tfaHome) throws LCMException {

        m_tfaHome = tfaHome;
        m_lcmHome = FilenameUtils.concat(m_tfaHome, "lcm");
        m_lcmPolicy = LCMPolicy.instance(m_tfaHome);

        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Reports RUNNING whenever an instance exists and no stop is pending, including before its
     * thread starts. NOTSTARTED_OR_STOPED means instance() threw because none exists.
     */
    public static LCMState lcmState() {
        try {
            if (LCMDriver.instance().m_stopRequested) 
                return LCMState.STOP_REQUESTED;
            else
                return LCMState.RUNNING;

        } catch (LCMException e) {
            return LCMState.NOTSTARTED_OR_STOPED;
        }
    }

    /**
     * Synchronized, so concurrent first calls build a single driver. A later call with the same
     * home returns it, and a different home is logged and rejected rather than replacing the
     * running driver.
     */
    protected static synchronized LCMDriver instance(String tfaHome) throws LCMException {

        if (g_instance == null)
            g_instance = new LCMDriver(tfaHome);

        if (g_instance.m_tfaHome.equals(tfaHome))
            return g_instance;

        String msg = "LCMDriver instance already exists with tfa home " + g_instance.m_tfaHome +
                     ". cann't have one more instance with that of " + tfaHome;
        Output.printTrace(msg, 1);
        throw new LCMException(msg);
    }

    /**
     * Not synchronized, and it never creates a driver. lcmState and processStatusCmd use its
     * exception as the "not running" signal.
     */
    protected static LCMDriver instance() throws LCMException {
        if (g_instance == null)
            throw new LCMException("LCM instance does not exist");

        return g_instance;
    }

    private static synchronized void clearInstance() {
        g_instance = null;
    }

    /**
     * With options "autoStart", the policy's lcmEnabled flag must be true, otherwise it returns
     * without writing anything. An LCMException from instance(), such as a home mismatch, passes
     * straight out.
     */
    public static synchronized void startLCM(String tfaHome, String options,
                                             PrintWriter writer) throws LCMException {
        LCMDriver lcmDrv = null;
        try {
            if ("autoStart".equals(options) && LCMPolicy.instance(tfaHome).lcmEnabled() == false) {
                Output.printTrace("Auto start for LCM is not enabled", 3);
                return;
            }

            lcmDrv = instance(tfaHome);
            lcmDrv.start();
            // Polls once a second until the new thread reports alive before confirming success to
            // the writer.
            while (lcmDrv.isAlive() == false) {
                Thread.sleep(1000);
            }
        } catch(InterruptedException e) {
            String msg = "InterruptedException in LCMDriver.startLCM()";
            throw new LCMException(msg, e);

        } catch (java.lang.IllegalThreadStateException e) {
            String msg = "LCM is already running. Stop LCM and then try starting it.";
            writer.println(msg);
            throw new LCMException("LCM is already running", e);
        }
        writer.println("Started LCM successfully");
    }

    /**
     * Sets the stop flag, then joins in 5-second slices and logs each wait until the thread ends.
     * The run loop checks the flag only every 5 seconds and a pass checks it only between
     * directories, so the wait can last a whole directory's work.
     */
    public static synchronized void stopLCM(PrintWriter writer) throws LCMException {
        Output.printTrace("Start", 3);

        try {
            LCMDriver lcmDrv = instance();
            lcmDrv.m_stopRequested = true;
            Output.printTrace("stop requested", 1);
            while (lcmDrv.isAlive() == true) {
                lcmDrv.join(5000);
                Output.printTrace("waiting for LCM to be stopped", 3);
            }
        } catch(InterruptedException e) {
            String msg = "Failed to stop LCM successfully. Train again...";
            writer.println(msg);
            throw new LCMException("InterruptedException in LCMDriver.stopLCM()",e);
        }
        catch (LCMException e) {
            String msg = "LCM is not running";
            writer.println(msg);
            throw e;
        }
        // Cleared only after the thread has ended, so startLCM cannot reach a live thread through
        // a fresh instance.
        clearInstance();
        writer.println("Stopped LCM successfully");

        Output.printTrace("End", 3);
        return;
    }

    /**
     * Splits on each single whitespace character, so runs of spaces give empty tokens. For "  set
     * lrp -period 3m" the split is "", "", "set", "", "lrp", "-period", "3m", compacted to set,
     * lrp, -period, 3m with numValidTokens 4. Slots past numValidTokens hold stale values and are
     * never read by the sub-parsers. An unknown first word, or an empty command, does nothing.
     */
    public static synchronized void processCmd(PrintWriter writer, String cmd) throws LCMException {
        String tokens[] = cmd.split("\\s");
        int numTokens = 0, numValidTokens = 0;

        // compact the non-empty tokens to the front of the array
        while (numTokens < tokens.length) {
            if (tokens[numTokens].length() > 0) {
                tokens[numValidTokens++] = tokens[numTokens];
            }
            numTokens++;
        }

        // Sub-parsers read tokens from offset up to length, never beyond numValidTokens. Because
        // empty tokens were removed, their charAt(0) checks never see an empty string.
        if (tokens[0].equals("status")) {
            processStatusCmd(writer, tokens, 1, numValidTokens);
        } else if (tokens[0].equals("set")) {
            // "set" alone has no sub-command to dispatch on.
            if (numValidTokens < 2) {
                String msg = "invalid 'set' command is passed to LCM.";
                writer.println(msg);
                throw new LCMException(msg);
            }
            if (tokens[1].equals("archivestore")) {
                 processArchiveStoreCmd(writer, tokens, 2, numValidTokens);
            } else if (tokens[1].equals("lrp")) {
                processLrpCmd(writer, tokens, 2, numValidTokens);
            } else if (tokens[1].equals("arp")) {
                processArpCmd(writer, tokens, 2, numValidTokens);
            } else {
                String msg = "Unsupported 'set' command '" + tokens[1] + "' is passed to LCM.";
                writer.println(msg);
                throw new LCMException(msg);
            }
        } else if (tokens[0].equals("restore")) {

            // The command word plus a from and a to value is the minimum.
            if (numValidTokens < 3) {
                String msg = "restore fromTime toTime. time is in the format yyyy-mm-dd HH:MM:SS";
                writer.println(msg);
                throw new LCMException(msg);
            }

            // Uses the policy of Properties.tfaHome, not a driver's home, so restore works whether
            // or not the thread is running.
            RestoreFilesManager rFMgr = new RestoreFilesManager(LCMPolicy.instance(Properties.tfaHome));
           
            try {
                // With five or more tokens, date and time are separate, so "restore D1 T1 D2 T2"
                // parses D1+"T"+T1 and D2+"T"+T2. Otherwise tokens 1 and 2 must already be ISO
                // local date-times joined by "T".
                LocalDateTime fromTime = LocalDateTime.parse(numValidTokens >= 5 ? tokens[1] + "T" + tokens[2] : tokens[1]);
                LocalDateTime ToTime   = LocalDateTime.parse(numValidTokens >= 5 ? tokens[3] + "T" + tokens[4] : tokens[2]);
                rFMgr.restore(fromTime, ToTime);
            } catch (Exception e) {
                e.printStackTrace();
                writer.println(e.getMessage());
                throw new LCMException("exception while restore", e);
            }

        } else if (tokens[0].equals("autostart")) {
            // This is the flag startLCM checks when called with "autoStart".
            LCMPolicy.instance(Properties.tfaHome).setLcmEnabled(true);
        } else if (tokens[0].equals("manual")) {
            LCMPolicy.instance(Properties.tfaHome).setLcmEnabled(false);
        }
    }

    @Override
    public void run()
    {
        // The thread id makes each restarted driver's thread name distinct.
        this.setName("SegmentThread-" + this.getId());
        try {
            while (m_stopRequested == false) {
                Instant now = Instant.now();
                // The first pass runs at once because no start time exists yet. After that a pass
                // starts at the first 5-second check once interval() seconds have passed since the
                // previous pass began. With an interval of 60, the next pass follows the check
                // about 60 to 65 seconds later.
                if ((m_sgmntInstant == null) ||
                    m_sgmntInstant.plusSeconds(m_lcmPolicy.interval()).isBefore(now)) {
                    // Stamped before segmenting, so spacing is measured start to start. A pass
                    // longer than the interval is followed by another at the next check.
                    m_sgmntInstant = now;
                    Output.printTrace("running segmentation", 1);
                    runSegmentation();
                }
                // This 5-second sleep bounds how long a stop request waits when no pass is
                // running.
                sleep(5000);
            }
        } catch(InterruptedException e) {
            Output.printTrace("InterruptedException in LCMDriver.run() with mesage ",
                               e.getMessage(), 1);
        }
    }

    /**
     * Works in two phases. It first copies every stored directory into a set and closes the
     * cursor, and only then does the long segmentation and archiving per directory.
     */
    private void runSegmentation() {
        Output.printTrace("Start", 3);
        EntityCursor<TFADirectory> tfaDirCursor = null;
        EntityStore                tfaStore     = null;
        Set<TFADirectory> tfaDirs = new HashSet<TFADirectory>();
        try {
            // get the set of tfa dirs to process
            tfaStore = DbManager.getInstance().getEntityStore();
            // With no store the whole pass is skipped, and the run loop tries again after the next
            // interval.
            if (tfaStore == null) {
                Output.printTrace("can't instantiate EntityStore", 1);
                return;
            }

            PrimaryIndex<String, TFADirectory> primIdx =
                                       tfaStore.getPrimaryIndex(String.class, TFADirectory.class);

            tfaDirCursor = primIdx.entities();
            for (TFADirectory tfaDir : tfaDirCursor) {
                Output.printTrace("adding  " + tfaDir.getDirectoryPath(), 3);
                tfaDirs.add(tfaDir);
            }
            // Closed and nulled here so the finally block does not close it twice. The finally
            // block covers only the case where iteration threw.
            tfaDirCursor.close();
            tfaDirCursor = null;
        } finally {
            try {
                if (null != tfaDirCursor) {
                    tfaDirCursor.close();
                    tfaDirCursor = null;
                }
            } catch (Exception e) {
                // Cursor was not closed. Ignore the failure
                Output.printTrace("Exception encountered while closing cursor", 1);
            }
        }

        // gather the files for each of the tfa dir, segment them if needed and archive them
        for (Iterator<TFADirectory> it = tfaDirs.iterator(); it.hasNext(); ) {
            TFADirectory tfaDir = it.next();

            // A stop is honoured only between directories, never in the middle of one.
            if (m_stopRequested == true) {
                Output.printTrace("LCM stop was requested. quitting....", 2);
                break;
            }

            List dirFilesInfo = LCMUtils.getLogInfo(tfaDir);
            // try-with-resources closes the manager whichever branch below runs, including when an
            // exception skips the rest of the block.
            try (ArchiveFilesManager archFMgr = new ArchiveFilesManager(tfaDir.getDirectoryPath(),
                                                                        dirFilesInfo)) {
                Output.printTrace("running Segmentation on tfaDir comps=" + tfaDir.getComponents() +
                                  ",path=" + tfaDir.getDirectoryPath(), 3);
                // Only an LCMException from building or running the segmenter counts as failure.
                // Any other exception skips straight to the outer catches, so the pipe, join and
                // archive/abort steps do not run for that directory.
                boolean segmentationSuccessful = true;
                try {
                    ComponentLogSegmenter sgmntr = ComponentLogSegmenter.build(m_lcmHome, m_lcmPolicy,
                                                                               archFMgr, tfaDir);
                    sgmntr.segment();
                } catch (LCMException e) {

                    Output.printTrace("LCMException occured while processing comps=" + tfaDir.getComponents() +
                                      ",path=" + tfaDir.getDirectoryPath() + ". exptn Msg : " + e.getMessage(), 3);

                    segmentationSuccessful = false;
                }

                Output.printTrace("Closing input pipe", 3);
                // The pipe is closed before join, and archive or abort is chosen only after join
                // returns. join's InterruptedException is caught below.
                archFMgr.closeOutputPipe();
                archFMgr.join();
                if (segmentationSuccessful) {
                    archFMgr.archive();
                }  else {
                    archFMgr.abort();
                }
            } catch (LCMException e) {
                Output.printTrace("LCMException(" + e.getMessage() + ") occured while archiving files", 1);
                e.printStackTrace();
            } catch (InterruptedException e) {
                Output.printTrace("InterruptedException(" + e.getMessage() + ") occured while joining archive thread", 1);
                e.printStackTrace();
            } catch (Exception e) {
                Output.printTrace(e.getClass().getSimpleName() + "(" + e.getMessage() + ") occured", 1);
                e.printStackTrace();
            }
        }
        Output.printTrace("End", 3);
    }

    /**
     * Takes no arguments after "status". It reports running exactly when an instance exists, the
     * same test lcmState uses.
     */
    private static void
    processStatusCmd(PrintWriter writer, String tokens[], int offset, int length) throws LCMException {
        boolean    running = true;

        if (offset != length) {
            String msg = "Unsupported command line argument '" + tokens[offset] +
                          "' is passed to status command.";
            writer.println(msg);
            throw new LCMException(msg);
        }

        try {
            LCMDriver.instance();
        }
        catch (LCMException e) {
            running = false;
        }
        if (running == true)
            writer.println("LCM is running");
        else
            writer.println("LCM is not running");
    }

    /**
     * Options may come in any order. Each option that takes a value consumes the next token, and a
     * missing value or one starting with '-' is an error. The store type comes from -loc, and
     * -size is held in megabytes until it is converted to bytes at the end.
     */
    private static void
    processArchiveStoreCmd(PrintWriter writer, String tokens[], int offset, int length) throws LCMException {

        int     argIdx = 0;
        String  type    = null;
        String  loc     = null;
        String  archivestr    = null;
        String  obsuser = null;
        String  obspasswd = null;
        long    archivesz    = 0;

        for (argIdx = offset; argIdx < length; argIdx++) {
            if (tokens[argIdx].equals("-type")) {
                // the value of -type is skipped; type is derived from -loc
                argIdx++;
                // The -type value is skipped unless it looks like an option, in which case the
                // index steps back so that token is read as an option next. A trailing -type just
                // ends the loop.
                if (argIdx < length && tokens[argIdx].charAt(0) == '-') {
                    argIdx--;
                }
            }
            else if (tokens[argIdx].equals("-loc")) {
                argIdx++;
                if (argIdx < length) {
                    loc = tokens[argIdx];
                }

                // loc stays null only when -loc is the last token.
                if (loc == null || loc.charAt(0) == '-') {
                    argIdx--;
                    String msg = "Storage location is not specified with -loc option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                } else if (loc.toLowerCase().startsWith("http://")) {
                    String msg = "Only http is supported to specify object storage bucket.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                type = loc.toLowerCase().startsWith("https://") ? "obstore" : "nfs";

                // if type is nfs, then make sure it points to a directory
                if (type.equals("nfs")) {
                    // An nfs location must already be a directory visible to this process when the
                    // command runs.
                    File dir = new File(loc);
                    if (!dir.isDirectory()) {
                        String msg = "Storage location '" + loc + "' is not a directory.";
                        writer.println(msg);
                        throw new LCMException(msg);
                    }
                }
            }

            else if (tokens[argIdx].equals("-size")) {
                archivestr = null;
                argIdx++;
                if (argIdx < length) {
                    archivestr = tokens[argIdx];
                }

                if (archivestr == null || archivestr.charAt(0) == '-') {
                    argIdx--;
                    String msg = "archivesize is not specified with -size option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                // size is kept in megabytes
                long multiplier = 1;
                // A trailing t, g or m is removed and scales to megabytes, and no suffix means
                // megabytes. "2G" becomes 2 x 1024 = 2048 MB, and "1.5t" becomes 1.5 x 1048576 =
                // 1572864 MB.
                switch(archivestr.charAt(archivestr.length() - 1)) {
                    case 't':
                    case 'T':
                         multiplier = 1024 * 1024;
                         archivestr = archivestr.substring(0, archivestr.length() - 1);
                         break;
                    case 'g':
                    case 'G':
                         multiplier = 1024;
                         archivestr = archivestr.substring(0, archivestr.length() - 1);
                         break;
                    case 'm':
                    case 'M':
                         multiplier = 1;
                         archivestr = archivestr.substring(0, archivestr.length() - 1);
                         break;
                    default:
                }

                try {
                    Double size = Double.parseDouble(archivestr);
                    size *= multiplier;
                    // The limit is 1073741824 MB, or 1024 TB. The negated comparisons also reject
                    // NaN.
                    if (!(size >= 0) || !(size <= 1024 * 1024 * 1024)) {
                        String msg = "archivesize '" + tokens[argIdx] + "' is too high. maximun supported is 1024 terabytes.";
                        writer.println(msg);
                        throw new LCMException(msg);
                    }
                    // longValue drops any fraction of a megabyte, so "1.7" becomes 1 MB.
                    archivesz = size.longValue();
                 } catch (NumberFormatException e) {
                    String msg = "Wrong archivesize '" + tokens[argIdx] + "' is specified.";
                    writer.println(msg);
                    throw new LCMException(msg, e);
                 }
            }
            else if (tokens[argIdx].equals("-obsuser")) {
                argIdx++;
                if (argIdx < length) {
                    obsuser = tokens[argIdx];
                }

                if (obsuser == null || obsuser.charAt(0) == '-') {
                    argIdx--;
                    String msg = "Object store user is not specified with -obsuser option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
            }
            else if (tokens[argIdx].equals("-obspasswd")) {
                argIdx++;
                if (argIdx < length) {
                    obspasswd = tokens[argIdx];
                }

                // A password shorter than 8 characters is rejected with the same message as a
                // missing one.
                if (obspasswd == null || obspasswd.length() < 8 || obspasswd.charAt(0) == '-') {
                    argIdx--;
                    String msg = "Invalid Object store password.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
            } else {
                String msg = "Unsupported command line argument '" + tokens[argIdx] +
                             "' is passed to set archivestore command.";
                    writer.println(msg);
                    throw new LCMException(msg);
            }
       }

       // Recomputed from the last -loc given. Without -loc both type and loc stay null.
       if (loc != null) {
           type = loc.startsWith("http://") || loc.startsWith("https://") ? "obstore" : "nfs";

       }
       // Only a user is mandatory for obstore here; no password is required.
       if ("obstore".equals(type) && obsuser == null) {
           String msg = "Object store user must present with 'obstore' type.";
           writer.println(msg);
           throw new LCMException(msg);
       }
       // Megabytes become bytes: 2048 MB gives 2147483648. The maximum of 1073741824 MB gives 2^50
       // bytes, which fits a long. An omitted -size passes 0.
       LCMPolicy.instance(Properties.tfaHome).setArchive(type, loc, archivesz*1024*1024, obsuser, obspasswd);
        writer.println("LCM processed 'set archivestore' Successfully.");
    }

    /**
     * -period is mandatory and -compspec optional, with a missing one passed as null. A repeated
     * option keeps its last value.
     */
    private static void
    processLrpCmd(PrintWriter writer, String tokens[], int offset, int length) throws LCMException {

        int     argIdx = 0, period = -1;
        String  compspec = null;

        for (argIdx = offset; argIdx < length; argIdx++) {
            if (tokens[argIdx].equals("-compspec")) {
                argIdx++;
                if (argIdx < length) {
                    compspec = tokens[argIdx];
                }

                if (compspec == null || compspec.charAt(0) == '-') {
                    argIdx--;
                    String msg = "Component specification is not specified with -compspec option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                try {
                    compspec = parseCompSpec(compspec);
                } catch (LCMException e)  {
                    writer.println(e.getMessage());
                    throw e;
                }
            } else if (tokens[argIdx].equals("-period")) {
                String periodstr = null;
                argIdx++;
                if (argIdx < length) {
                    periodstr = tokens[argIdx];
                }

                if (periodstr == null || periodstr.charAt(0) == '-') {
                    argIdx--;
                    String msg = "period is not specified with -period option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                try {
                    period = parsePeriod(periodstr);
                } catch (LCMException e)  {
                    writer.println(e.getMessage());
                    throw e;
                }
            } else {
                String msg = "Unsupported command line argument '" + tokens[argIdx] +
                                "' is passed to set lrp command.";
                writer.println(msg);
                throw new LCMException(msg);
            }
        }

        // -1 marks "not given". parsePeriod never returns it because negative periods are
        // rejected.
        if (period == -1) {
            String msg = "Mandatory command line option -period is not specified with set lrp command.";
            writer.println(msg);
            throw new LCMException(msg);
        }
        LCMPolicy.instance(Properties.tfaHome).setLocalRetentionPolicy(compspec, period);
        writer.println("LCM processed 'set lrp' Successfully.");
    }

    /**
     * Validation matches processLrpCmd, but the result goes to the archive retention policy, and a
     * bad period also prints its stack trace.
     */
    private static void
    processArpCmd(PrintWriter writer, String tokens[], int offset, int length) throws LCMException {

        int  argIdx = 0, period = -1;
        String compspec = null;

        for (argIdx = offset; argIdx < length; argIdx++) {
            if (tokens[argIdx].equals("-compspec")) {
                argIdx++;
                if (argIdx < length) {
                    compspec = tokens[argIdx];
                }

                if (compspec == null || compspec.charAt(0) == '-') {
                    argIdx--;
                    String msg = "Component specification is not specified with -compspec option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                try {
                    compspec = parseCompSpec(compspec);
                } catch (LCMException e)  {
                    writer.println(e.getMessage());
                    throw e;
                }
            } else if (tokens[argIdx].equals("-period")) {
                String periodstr = null;
                argIdx++;
                if (argIdx < length) {
                    periodstr = tokens[argIdx];
                }

                if (periodstr == null || periodstr.charAt(0) == '-') {
                    argIdx--;
                    String msg = "period is not specified with -period option.";
                    writer.println(msg);
                    throw new LCMException(msg);
                }
                try {
                    period = parsePeriod(periodstr);
                } catch (LCMException e) {
                    e.printStackTrace();
                    writer.println(e.getMessage());
                    throw e;
                }
            } else {
                String msg = "Unsupported command line argument '" + tokens[argIdx] +
                             "' is passed to set arp command.";
                    writer.println(msg);
                    throw new LCMException(msg);
            }
        }

        if (period == -1) {
            String msg = "Mandatory command line option -period is not specified with set arp command.";
            writer.println(msg);
            throw new LCMException(msg);
        }
        LCMPolicy.instance(Properties.tfaHome).setArchiveRetentionPolicy(compspec, period);
        writer.println("LCM processed 'set arp' Successfully.");
    }

    /**
     * Converts to whole days, with a month counted as 30 days and a year as 365. "3m" gives 90,
     * "1.5y" gives 547 after intValue drops 547.5's fraction, and "10" gives 10 days. A bare "d"
     * leaves an empty string, which fails to parse and is reported as invalid.
     */
    private static int
    parsePeriod(String period) throws LCMException {

        String origPeriod = period;
        int multiplier;

        // period is converted to days
        switch(period.charAt(period.length() - 1)) {
            case 'd':
            case 'D':
                multiplier = 1;
                period = period.substring(0, period.length() - 1);
                break;
            case 'm':
            case 'M':
                multiplier = 30;
                period = period.substring(0, period.length() - 1);
                break;
            case 'y':
            case 'Y':
                 multiplier = 365;
                 period = period.substring(0, period.length() - 1);
                 break;
            default:
                multiplier = 1;
        }
        try {
            Double num = Double.parseDouble(period);
            num *= multiplier;

            // The bound keeps intValue from saturating, and the negated comparisons also reject
            // NaN and negative values.
            if (!(num >= 0) || !(num <= Integer.MAX_VALUE - 1)) {
                throw new LCMException("Period '" + origPeriod + "' is too high.");
            }
            return (num.intValue());
        } catch(NumberFormatException e) {
            String msg = "Period '" + origPeriod + "' is not valid. Period should be specified "
                        + "with number optionally followed by d, m or y where d for days, "
                        + "m for months and y for years.";
            throw new LCMException(msg);
        }
    }

    /**
     * Allows at most two comma-separated parts. When the first part is exactly "prod:rdbms", any
     * second part must start with "db:". "prod:rdbms,db:orcl" becomes "prod:RDBMS,db:orcl", and
     * any other first part is returned unchanged.
     */
    private static String
    parseCompSpec(String compspec) throws LCMException {

        String tokens[] = compspec.split(",");
        if (tokens.length > 2) {
            String msg = "Invalid component specification '" + compspec + "' is specified.\n"
                       + "To specify logs of all databases, use 'prod:rdbms'.\n\n"
                       + "To specify logs of orcl database, use 'prod:rdbms,db:orcl'.";
            throw new LCMException(msg);
        }
        if (tokens[0].equals("prod:rdbms")) {
            if (tokens.length == 2 && !tokens[1].startsWith("db:")) {
                String msg = "dabatabse is not specified in '" + compspec + "'.\n"
                + "To specify logs of orcl database, use 'prod:rdbms,db:orcl'.";
                throw new LCMException(msg);
            }
            // the product name is kept in upper case
            compspec = compspec.replaceFirst("rdbms", "RDBMS");
        }

        return compspec;
    }

    /**
     * Builds a driver directly, without g_instance, and runs one pass synchronously on the calling
     * thread without starting the segmentation thread.
     */
    public static void
    main(String args[]) throws LCMException {
        
      LCMDriver lcmDrv = new LCMDriver("/scratch/tfabase/tfa/node1/tfa_home");

        lcmDrv.runSegmentation();
    }
}
