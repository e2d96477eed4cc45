/*
 * Delivers a notification to the "cns" plugin's configured command. Each instance starts its own
 * inner Thread, mythread, which runs this object's run. run either takes a JSON event given to the
 * constructor, or waits until a poll time or a freeze time passes and then searches the index for
 * entries tagged with the plugin name between the start and freeze times. The resulting JSON is
 * written to a file under the plugin output directory, and the command registered in
 * Global.notification_plugins is run with that file's path. Other threads can push the poll time
 * forward through resetPollDate, which lengthens the wait.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAPluginNotification extends Thread{
    /**
     * The thread that actually runs; start below launches it instead of calling Thread.start, so
     * this object runs only as its Runnable.
     */
    Thread mythread;

    private boolean stopThread = false;
    private Date lastRun = null;
    private boolean genJsonNow = false;
    /**
     * Shared by all instances and locked on each use; format then parse drops milliseconds, so
     * 10:00:05.750 becomes 10:00:05.000.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private static SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
    public  String      pluginName;
    private Date freezeDate = null;
    private Date pollDate = null;
    private Date startDate = null;
    /**
     * Offsets in seconds from the start date: the freeze time caps the wait and the poll time is
     * the usual trigger.
     */
    private int freezeTime = 180;
    private int pollTime = 20;
    /**
     * Set only by the JSON constructor; when true, run skips the wait and the index search.
     */
    private boolean notifyJSON = false;
    private String jsonString = null;
    private int documentCount = 0;

    /**
     * Uses the default 180 s freeze and 20 s poll offsets.
     */
    public TFAPluginNotification(String name) {
        this.pluginName = name;
        mythread = new Thread(this,"TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * The event JSON is written out as-is, with no index query.
     */
    public TFAPluginNotification(String name, String jsonString) {
        this.pluginName = name;
        this.notifyJSON = true;
        this.jsonString = jsonString;
        mythread = new Thread(this,"TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
    }

    /**
     * Lets callers set both offsets in seconds.
     */
    public TFAPluginNotification(String name, int freezeTime, int pollTime) {
        this.pluginName = name;
        this.freezeTime = freezeTime;
        this.pollTime = pollTime;
        mythread = new Thread(this,"TFAPluginNotification");
        HsJvmHeapDumper.installDumper(mythread);
    }

    public void start() {
        TFACLogger.logger.info("TFAPluginNotification created"+mythread);
        mythread.start();
    }

    public void run() {
        try {
            long tid = Thread.currentThread().getId();
            String hn = Properties.getHostName();
            String pluginHome = "";
            // Acts only for plugins registered in Global.notification_plugins and only for "cns";
            // any other name just logs completion.
            if( null != Global.notification_plugins.get(pluginName)){
                if(pluginName.equalsIgnoreCase("cns")) {
                    String  freezeString = null;
                    String  pollString = null;
                    Date    d = null;

                    // A start date set with setStartDate before the run fixes the window start;
                    // otherwise the current time is used.
                    if(startDate == null){
                        d = new java.util.Date();
                    } else {
                        d = startDate;
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);
                    // Freeze time is start plus freezeTime seconds, truncated to whole seconds.
                    c.add(Calendar.SECOND, freezeTime);
                    synchronized (df) {
                        freezeString = df.format(c.getTime());
                        freezeDate = df.parse(freezeString);
                    }
                    startDate  = d;


                    // The poll time is computed from the same start, not from the freeze time.
                    c.setTime(d);
                    c.add(Calendar.SECOND, pollTime);
                    synchronized (df) {
                        pollString = df.format(c.getTime());
                        pollDate = df.parse(pollString);
                    }

                    String json = "";

                    if(notifyJSON) {
                        TFACLogger.logger.debug("Inside TFAPluginNotification : Notifying " + pluginName + " with event " + jsonString);
                        json = jsonString;
                    } else {
                        TFACLogger.logger.debug("Inside TFAPluginNotification : freeze : "+convertDateToString(freezeDate)+" -> poll: "+convertDateToString(pollDate)+" -> date: "+convertDateToString(d));

                        // Waits while the poll time is before the freeze time and has not yet
                        // arrived. With defaults, start T gives poll T+20 and freeze T+180, so the
                        // loop ends near T+20. A resetPollDate at T+15 moves poll to T+35, and
                        // once poll reaches T+180 or later the loop ends at once.
                        while((freezeDate.after(pollDate)) && (pollDate.after(d))) {
                            Thread.sleep(1000);
                            d = new java.util.Date();
                            TFACLogger.logger.debug("Inside TFAPluginNotification : freeze : "+convertDateToString(freezeDate)+" -> poll: "+convertDateToString(pollDate)+" -> date: "+convertDateToString(d));
                        }

                        // After the wait, the plugin's entry in the shared thread map is set to
                        // null, before the index search runs.
                        if (!notifyJSON)
                            Global.notification_plugins_thread_hash.put(pluginName, null);

                        //generate query string
                        String query = "{\"tags\":\""+pluginName+"\",\"from\":\""+convertDateToString(startDate)+"\",\"to\":\""+convertDateToString(freezeDate)+"\"}";

                        //generate command args
                        String index_loc = Properties.outputDir + File.separator + "index";
                        String[] args = {"-tfahome",Properties.getTFAHome(),"-indexloc",index_loc,"-json",query,"-fields","all"};
                        TFACLogger.logger.debug("Inside TFAPluginNotification : indexSearch : ARGS: -json "+query);

                        //call index search
                        TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(),index_loc);
                        json = TFAIndexSearcher.indexSearch(args);
                        TFACLogger.logger.debug("Inside TFAPluginNotification : indexSearch : RESULT: "+json);
                    }
                    // write json to a file
                    String plugindir = Properties.outputDir + File.separator + "plugin" + File.separator + "cns";
                    File opDir = new File(plugindir);
                    // A failed mkdirs is only logged; the PrintWriter below then throws
                    // FileNotFoundException, which the catch below handles.
                    if (!opDir.exists()) {
                        if (opDir.mkdirs()) {
                            TFACLogger.logger.debug("Inside TFAPluginNotification : Plugin output directories are created!");
                        } else {
                            TFACLogger.logger.debug("Inside TFAPluginNotification : Plugin output directories are NOT created!");
                        }
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    String sd;
                    synchronized (df1) {
                        sd = df1.format(calendar.getTime());
                    }
                    // Thread id 42 gives "42_cns_output_<14-digit start>.out", so runs on
                    // different threads or with different starts write different files.
                    String filename = plugindir +  File.separator + String.valueOf(tid) + "_cns_output_" + sd + ".out";
                    TFACLogger.logger.debug("Inside TFAPluginNotification : File Name: "+filename);
                    PrintWriter writer = new PrintWriter(filename);
                    //write json
                    writer.println(json);
                    writer.close();

                    // execute command with file parameter
                    String cmd = Global.notification_plugins.get(pluginName);

                    TFACLogger.logger.debug("Inside TFAPluginNotification : Notification Action: Command: "+cmd+" "+filename);

                    // The command receives the path of the file just written.
                    ExecUtil.execute(cmd,filename);

                }
            }
        } catch (TFAValidationException te) {
            TFACLogger.logger.error("Failed to validate timestamp and threadid"+te.getMessage());
        } catch (ParseException pe) {
            TFACLogger.logger.error("TFAPluginNotification: ParseException: Thread interrupted");
            pe.printStackTrace();
        } catch(InterruptedException ie) {
            TFACLogger.logger.warn("TFAPluginNotification thread interrupted");
            ie.printStackTrace();
        } catch(FileNotFoundException fnf) {
            TFACLogger.logger.error("TFAPluginNotification: FileNotFoundException : Thread interrupted");
            fnf.printStackTrace();
        } catch(Exception e) {
            TFACLogger.logger.error("TFAPluginNotification: Exception: Thread interrupted");
            e.printStackTrace();
        }

        TFACLogger.logger.info("TFAPluginNotification Completed");

    }

    /**
     * Formats to MM/dd/yyyy HH:mm:ss under the shared formatter's lock.
     */
    public String convertDateToString(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        synchronized (df) {
            return df.format(cal.getTime());
        }
    }

    public void stopThread(){
        stopThread = true;
    }

    public void setLastRun(Date d) {
        this.lastRun = d;
    }

    public Date getLastRun() {
        return this.lastRun;
    }

    /**
     * Sets the poll time to now plus pollTime seconds, truncated to whole seconds, without logging
     * the change.
     */
    public void setPollDate() {

        try {
            Date    d = new java.util.Date();
            Calendar c = Calendar.getInstance();

            c.setTime(d);
            c.add(Calendar.SECOND, pollTime);
            synchronized (df) {
                String pollString = df.format(c.getTime());
                pollDate = df.parse(pollString);
            }

        } catch(ParseException pe) {
            TFACLogger.logger.error("ParseException: Failed to reset Poll Date");
            pe.printStackTrace();
        } catch(Exception e) {
            TFACLogger.logger.error("Exception: Failed to reset Poll Date");
            e.printStackTrace();
        }
    }

    public Date getPollDate() {
        return (this.pollDate);
    }

    /**
     * Like setPollDate but logs the old and new times. pollDate is stored before the log line, so
     * the new value stands even if logging throws.
     */
    public void resetPollDate() {
        Date  old_pd = pollDate;
        Date  d = new java.util.Date();
        String pollString;

        try {
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.SECOND, pollTime);
            synchronized (df) {
                pollString = df.format(c.getTime());
                pollDate = df.parse(pollString);
            }
            TFACLogger.logger.debug("TFAPluginNotification: resetPollDate: "+convertDateToString(old_pd)+" => "+convertDateToString(pollDate));
        } catch(ParseException pe) {
            TFACLogger.logger.error("ParseException: Failed to reset Poll Date");
            pe.printStackTrace();
        } catch(Exception e) {
            TFACLogger.logger.error("Exception: Failed to reset Poll Date");
            e.printStackTrace();
        }

    }

    /**
     * run reads startDate only once, at its beginning, so it must be set before start to change
     * the query window and file name.
     */
    public void setStartDate(Date d) {
        this.startDate = d;
    }

    public Date getStartDate() {
        return this.startDate;
    }

}
