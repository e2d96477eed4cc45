/*
 * Gathers filesystem usage on the local host and stores one record per mount point in the
 * in-memory cache. It lists mount points of ext3, ext4, btrfs and xfs filesystems, then runs df
 * with a one-second timeout for each of them and parses every df line into six fields. When
 * isaMode is enabled, each record is also indexed and resources not discovered in this run are
 * purged. The handler is marked running at the start and reset at the end, even after an
 * exception.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class DiskHandler extends TFAQueryLucene implements TFAHandler
{
    public static void execute (String data_type)
    {
        // Set back to an empty string at the end of execute, whether or not an exception occurred.
        Global.dbUtlHandlerHash.put(data_type, "running");
        try
        {
            //1)calculate disk information for all platforms
            //2)index it and delete dead resources

            String platform = System.getProperty("os.name").toLowerCase();
            String[] exec_str;
            HashMap execHash = new HashMap();
            HashMap dfExecHash = new HashMap();
            HashMap output;

            // Add a timestamp to be used for indexing
            String now =  dateFormat.get().format(new Date());

            HashMap discoveredResList = new HashMap();
            HashMap recordsMap = new HashMap();
            /*
            *
            *   disk,count,filesystem,size,used,available,used_percent,mountpoint
            *
            */

            HashMap diskRecord;

            // cut takes the third space-separated field of each mount line, which in "dev on /u01
            // type ext4 (...)" is the mount point "/u01".
            exec_str = new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("mount") + " -t ext3,ext4,btrfs,xfs | " + HandlersUtil.getCommandLocation("cut") + " -d ' ' -f3" };
            execHash.put("disk", exec_str);
            output = HandlersUtil.exec2Cmds(execHash, true);
            // The command output map itself becomes the record and is overwritten for every df
            // line, so stored records must be copies.
            diskRecord = output;
            diskRecord.put("hostname", Global.myhostname);
            diskRecord.put("data_type", "server_disk");
            diskRecord.put("timestamp", now);
            String output_disk_list =  (String)diskRecord.get("disk");

            // Splitting on a newline plus any following whitespace drops blank lines and leading
            // indentation.
            String[] arrayDisks = output_disk_list.split("\\r?\\n\\s*");
            for (String disk: arrayDisks) {

                // read the platform output
                if (platform.contains("solaris") || platform.contains("sunos")) {
                    exec_str = new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -h"};
                    dfExecHash.put("disk", exec_str);
                }
                else if (platform.contains("aix")) {
                    exec_str = new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -Pg"};
                    dfExecHash.put("disk", exec_str);
                }
                else if (platform.contains("linux")) {
                    exec_str = new String[] {HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -PH " + disk};
                    dfExecHash.put("disk", exec_str);
                }
                else {
                    dfExecHash.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
                }
                output = HandlersUtil.exec2Cmds(dfExecHash, true);

                String df_output = (String) output.get("disk");

                //strip off the FILESYSTEM from the output
                String[] disk_lines = df_output.split("\\r?\\n\\s*");
                // Drops the df header line, matched case-insensitively on "filesystem". A null
                // result skips the parsing.
                disk_lines = Grepper.stringsGrep("(?i)(.*)filesystem(.*)",disk_lines,"v");

                if (disk_lines != null) {

                   for (String line :disk_lines)
                   {
                        String fs="", size="", used="", avail="", used_pct="", mntpoint="";
                        // The first five fields stop at whitespace and the sixth takes the rest of
                        // the line. For example, "/dev/sda1 21G 5.2G 15G 26% /" gives filesystem
                        // /dev/sda1, size 21G, used 5.2G, available 15G, used_percent 26 and
                        // mountpoint /.
                        Pattern diskpat = Pattern.compile("(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*)");
                        Matcher diskpat_matcher = diskpat.matcher(line);
                        if (diskpat_matcher.find())
                        {
                            fs =  diskpat_matcher.group(1);
                            size =    diskpat_matcher.group(2);
                            used =    diskpat_matcher.group(3);
                            avail = diskpat_matcher.group(4);
                            used_pct  = diskpat_matcher.group(5);
                            mntpoint = diskpat_matcher.group(6);
                        }
                        else
                           continue;
                        // append the information to diskRecord
                        diskRecord.put("filesystem", fs);
                        diskRecord.put("size", size);
                        diskRecord.put("used", used);
                        diskRecord.put("available", avail);
                        diskRecord.put("used_percent", used_pct.replace("%", ""));
                        diskRecord.put("mountpoint", mntpoint);
                        // Removes the raw mount-point list so it is not carried into the indexed
                        // and cached record.
                        diskRecord.remove("disk");

                        TFACLogger.handlerlogger.debug("DiskHandler server_disk entry : "+ diskRecord.entrySet());
                        List uniqueFields_ISA = new ArrayList();
                        uniqueFields_ISA.add("timestamp");

                        if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled")){
                            TFADbUtlIndexer.indexFields(diskRecord, true, uniqueFields_ISA, true, true, discoveredResList); 
                            }
                            // The key is host|mountpoint, for example "host1|/u01". A mount point
                            // that repeats across df listings overwrites its earlier entry. A copy
                            // is stored because diskRecord is overwritten on the next line.
                            recordsMap.put(Global.myhostname+"|"+ (String) diskRecord.get("mountpoint"), new HashMap(diskRecord));
                    }
                }
            }
            // All mount-point records are handed over in one call after every df run has been
            // parsed.
            TFAHandler.indexInMem("DiskHandler",data_type,recordsMap);

            // Purging runs only in isaMode, the only mode in which discoveredResList is filled.
            if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled")){
                // clear old entries, if necessary
                if (TFADbUtlIndexer.purgeDeletedResources(discoveredResList)) {
                    TFACLogger.isalogger.debug("DiskHandler, purgeDeletedResources() succeeded.");
                } else {
                    TFACLogger.isalogger.error("DiskHandler, purgeDeletedResources() failed. discoveredResList keys : "+discoveredResList.keySet());
				}
            }
        }
        catch (Exception e)
        {
            // log and fall thru to reset handler status
			if (e.getMessage() != null) {
				// The full stack trace is logged at debug level only when the exception has a
				// message.
				TFACLogger.handlerlogger.error("Exception in DiskHandler : "+e.getMessage());
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stacktrace = sw.toString();
                TFACLogger.handlerlogger.debug("DiskHandler stacktrace "+ stacktrace);
			} else {
				TFACLogger.handlerlogger.error("Exception in DiskHandler.");
			}
        }
        // Marks collection done and clears the running state on both the success and the failure
        // path.
        Global.dbUtlCrsResourceHash.put(data_type, "true");
        Global.dbUtlHandlerHash.put(data_type, "");
    }
}
