/*
 * Takes one server_cpu sample for the local host. It reads the load average from uptime, reads a
 * CPU count with a command chosen by OS name, and on Linux reads the user/system/idle/wait split
 * from vmstat. Everything is gathered into one string map, tagged with host, type and timestamp,
 * passed to indexUniqueFields, and indexed in memory keyed by host name. Any exception is logged
 * and the sample is dropped, but the resource flag is still set to "true" and the handler status
 * cleared.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/*
    Handler for adding server_cpu data to telemetry db directly
 */
public class CpuHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String handler) {
        try {
            Global.dbUtlHandlerHash.put(handler, "running");
            String OSname = System.getProperty("os.name").toLowerCase();
            HashMap<String,Object> cmdMap = new HashMap<String, Object>();
            HashMap<String,String> retVal = new HashMap<String, String>();
            String nowAsISO = dateFormat.get().format(new java.util.Date());
            HashMap<String, HashMap<String,String>> parentRetVal = new HashMap<String, HashMap<String,String>>();

            // Each cmdMap entry is a command. Its output is read back from retVal under the same
            // key.
            cmdMap.put("load_average", HandlersUtil.getCommandLocation("uptime"));

            if (OSname.contains("solaris") || OSname.contains("sunos")) {
                cmdMap.put("count", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("psrinfo")});
                retVal = HandlersUtil.exec2Cmds(cmdMap, true);
                String shortRegex = "";
                // On Solaris the count is the number of psrinfo lines matching "Status …
                // processor". If the grep returns null, "count" keeps the raw output.
                String matchRegex = "(.*)Status(.*)processor(.*)";
                String[] matches = Grepper.stringsGrep(matchRegex, retVal.get("count").split("\n"));
                if (matches != null) {
                    retVal.put("count", String.valueOf(matches.length));
                }
            } else if (OSname.contains("linux")) {
                cmdMap.put("count", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("lscpu")});
                // Two vmstat reports one second apart. Only the last line is used, since the first
                // vmstat report shows averages since boot rather than the current interval.
                cmdMap.put("vmstat", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("vmstat") + " -w 1 2"});
                retVal = HandlersUtil.exec2Cmds(cmdMap, true);
                // An lscpu line "CPU(s):   8" is trimmed and split on whitespace, and its last
                // token, "8", becomes the count.
                String matchRegex = "^CPU\\(s\\):\\s+(\\d+)$";
                String reString = "";
                String[] matches = Grepper.stringsGrep(matchRegex, retVal.get("count").split("\n"));
                if (matches != null) {
                    reString = matches[0].trim();
                    // the CPU count is the last whitespace separated token of the line
                    String[] countParts = reString.split("\\s+");
                    retVal.put("count", countParts[countParts.length - 1]);
                }
            } else {
                cmdMap.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
                retVal = HandlersUtil.exec2Cmds(cmdMap, true);
                retVal.put("count", TFADbUtlHelper.getFirstGroup("CPU.*:\\s+(\\d+).*", retVal.get("count")));
            }

            // From "… load average: 0.52, 0.58, 0.59" the stored value is "0.52, 0.58, 0.59".
            retVal.put("load_average", TFADbUtlHelper.getFirstGroup(".*load average: (.*)", retVal.get("load_average")));

            if (retVal.containsKey("vmstat")) {
                String matchRegex = "(.*)procs(.*)";
                // The "v" option drops lines containing "procs", and the last remaining line is
                // taken as the second sample.
                String[] matches = Grepper.stringsGrep(matchRegex, retVal.get("vmstat").split("\n"), "v");
                String lastLine = matches[matches.length - 1].trim();

                String[] lineVals = lastLine.split("\\s+");
                int valsLen = lineVals.length;
                TFACLogger.handlerlogger.debug("CpuHandler pieces array : " + Arrays.toString(lineVals));

                // Columns are counted from the end. Linux vmstat ends with us sy id wa st, so
                // length-5 is user, -4 system, -3 idle and -2 wait, and st is ignored. With idle
                // 93, pct_util is 100 - 93 = 7. The first column is the run queue (r).
                retVal.put("pct_user", lineVals[valsLen - 5]);
                retVal.put("pct_sys", lineVals[valsLen - 4]);
                retVal.put("pct_idle", lineVals[valsLen - 3]);
                long pct_util = 100 - Long.parseLong(lineVals[valsLen - 3]);
                retVal.put("pct_util", Long.toString(pct_util));
                retVal.put("pct_wio", lineVals[valsLen - 2]);
                long run_queue_size = Long.parseLong(lineVals[0]);
                retVal.put("run_queue_size", Long.toString(run_queue_size));
            } else {
                retVal.put("pct_user", "-1");
                retVal.put("pct_sys", "-1");
                retVal.put("pct_idle", "-1");
                retVal.put("pct_wio", "-1");
                retVal.put("pct_used", "-1");
                retVal.put("run_queue_size", "-1");
            }
            // Drops the raw vmstat text so only the parsed fields are stored.
            retVal.remove("vmstat");
            retVal.put("hostname", Global.myhostname);
            retVal.put("data_type", "server_cpu");
            retVal.put("timestamp", nowAsISO);

            TFACLogger.handlerlogger.debug("CpuHandler server_cpu entry : " + retVal.entrySet());

            List<String> listV2 = new ArrayList<>();
            listV2.add("timestamp");

            TFADbUtlHelper.indexUniqueFields(retVal, listV2, false, null, null);
            parentRetVal.put(Global.myhostname, retVal);
            TFAHandler.indexInMem("CpuHandler", handler, parentRetVal);
        } catch (Exception e) {
            // Exceptions with no message, such as a parse failure on an unexpected line, get only
            // a short error line.
            if (e.getMessage() != null) {
                TFACLogger.handlerlogger.error("Exception in CpuHandler : " + e.getMessage());
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                String stackTrace = stringWriter.toString();
                TFACLogger.handlerlogger.debug("CpuHandler stacktrace " + stackTrace);
            } else {
                TFACLogger.handlerlogger.error("Exception in CpuHandler.");
            }
        }
        // mark resource property as true to indicate that it has got data and the data has been put
        Global.dbUtlCrsResourceHash.put(handler, "true");
        Global.dbUtlHandlerHash.put(handler, "");
    }
}
