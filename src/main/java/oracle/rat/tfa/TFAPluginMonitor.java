/*
 * Runs configured extension tools on their schedules. A monitor built with type "TFAExt" loads the
 * tool map from tfaext.xml into the shared Properties.tfaExtHash if it is not loaded yet. Every
 * freq seconds it walks each tool's frequency entries. The first entry that is due and whose run
 * scope admits this host runs the tool through tfactl.pl under Perl, and the run time is passed to
 * updateFrequencyList. Any other type ends the thread at once, and stopThread ends the loop by
 * setting the flag and waking the wait.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.TFAExtXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAPluginMonitor extends Thread {
    private boolean     stopThread = false;
    /**
     * Seconds between scans; 60 gives a 60000 ms wait.
     */
    private int         freq = 60;
    /**
     * Second-precision pattern, so due checks compare times to the second.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    public  String      type;

    TFAPluginMonitor(String type) {
        this.type = type;
        HsJvmHeapDumper.installDumper(this);
    }

    public void run() {
        String threadname = "TFAPluginMonitor";
        Thread.currentThread().setName(threadname);

        try {
            String hn = Global.myhostname;
            if(this.type.equals("TFAExt")){

                HashMap<String, TFAExt> extmap;
				// Parses the XML only when no map exists; later monitors reuse the shared map.
				if (null == Properties.tfaExtHash) {
					Properties.tfaExtHash = new HashMap<String, TFAExt>();
					String file = Properties.extDir+File.separator+"tfaext.xml";
					TFAExtXMLReader.processXML(file, Properties.tfaExtHash);
				}
                extmap = Properties.tfaExtHash; 
                TFACLogger.logger.info("TFAPluginMonitor Started");
                while(!stopThread){
                    Set<String> set = extmap.keySet();
                    for(String toolName: set){
                        TFACLogger.logger.debug("Tool Name : "+toolName);
                        TFAExt ext = extmap.get(toolName);
                        ArrayList<TFAExtFrequencyMap> freqList = ext.getFrequencyList();
                        String scope = ext.getRunScope();
                        // Reset for each tool; the scope checks below overwrite it before it is
                        // used.
                        boolean match = true;
                        for(int i=0; i < freqList.size(); i++){
                            long freqValue = freqList.get(i).getFrequencyInterval();
                            Date freqDate = freqList.get(i).getTimestamp();
                            TFACLogger.logger.debug("MASTER_NODE: "+Global.master_node);
                            Date d = new java.util.Date();

                            // An entry is due when now is after its timestamp or in the same
                            // second. For example, a timestamp at 12:00:00.500 and now at
                            // 12:00:00.200 format alike and count as due.
                            if (d.after(freqDate) || convertDateToString(d).equals(convertDateToString(freqDate))){
                                // A tool with no run scope is never run.
                                if(null != scope){
                                    //check if it is cluster wide else run
                                    if(scope.equals("ALL")){
                                        match  = true;
                                    } else if (scope.equals("MASTER") && hn.equals(Global.master_node)){
                                        match = true;
                                    } else {
                                        match = false;
                                    }
                                    if(match){
                                        TFACLogger.logger.debug("TFAPluginMonitor: run: Frequency: "+freqValue+" -> Frequency Timestamp: "+convertDateToString(freqDate)+" -> Timestamp: "+convertDateToString(d));
                                        executeTFAExtCommand(toolName, freqValue );
                                        //update the last run date
                                        ext.updateFrequencyList(d);
                                        // Stops after the first matching entry, so a tool runs at
                                        // most once per scan.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Holds the monitor that wait and stopThread's notifyAll need.
                    synchronized(this) {
                        this.wait(this.freq*1000);
                    }
                }
            }

        } catch(InterruptedException ie) {
            TFACLogger.logger.error("TFAPluginMonitor thread interrupted");
            ie.printStackTrace();
        } catch(Exception e) {
            TFACLogger.logger.error("TFAPluginMonitor: Exception: thread interrupted");
            e.printStackTrace();
        }
        TFACLogger.logger.info("TFAPluginMonitor Completed");
        TFACLogger.alertlogger.info ("Thread Completed");
    }

    /**
     * Produces a 14-digit yyyyMMddHHmmss string using the shared static formatter.
     */
    public String convertDateToString(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return df.format(cal.getTime());
    }

    /**
     * Runs Perl with arguments {tfactl.pl path, toolName, freq as text}; for example, freq 3600 is
     * passed as "3600". Failures are logged and not rethrown, so one failing tool does not stop
     * the scan.
     */
    public static void executeTFAExtCommand(String toolName, long freq){
        String perl = Properties.getPerlPath();
        String scriptName = Properties.getTFAHome() + File.separator+"bin"+File.separator+"tfactl.pl";
        String[] scriptArgs = new String[3];
        scriptArgs[0] = scriptName;
        scriptArgs[1] = toolName;
        scriptArgs[2] = freq+"";

        TFACLogger.logger.debug("TFAPluginMonitor : executeTFAExtCommand : Frequency : " + freq + " Command : " + Arrays.toString(scriptArgs));
        try {
            TFACLogger.logger.info("executeTFAExtCommand: Executing the command..."+perl +" "+ Arrays.toString(scriptArgs));
            ExecUtil.execute(perl, scriptArgs);
        } catch (Exception ex) {
            TFACLogger.logger.error("Perl command run failed..."+ex.getMessage(),ex);
           ex.printStackTrace();
        }
    }

    public synchronized void stopThread(){
        stopThread = true;
        this.notifyAll();
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getFreq(){
        return this.freq;
    }
}
