/*
 * Builds one server record for the local host by running platform-specific OS commands and adding
 * host, data type, timestamp and timezone fields. The command map is keyed by the output field
 * name, and HandlersUtil.exec2Cmds returns outputs under the same keys, which each platform branch
 * then adjusts. The record is indexed with timestamp as its unique field and then stored in
 * memory, keyed by host name, through TFAHandler.indexInMem under the given data type. Exceptions
 * are caught and logged, never thrown to the caller.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class ServerHandler extends TFAQueryLucene implements TFAHandler {

	public static void execute(String dType) {

		try {

			// Lowercasing lets the contains() checks below match values such as "SunOS" or "Linux"
			// regardless of case.
			String osName = System.getProperty("os.name").toLowerCase();

			// command values are either a command line or a command array
			HashMap<String, Object> cmdMap = new HashMap<String, Object>();
			HashMap<String, String> cmdOutMap = null;
			// Formatted with the shared per-thread yyyyMMddHHmmssSSS pattern, so the timestamp is
			// a 17-digit string that sorts in time order.
			String strCurrentDate = dateFormat.get().format(new Date());
			List<String> uniqueIndexFields = null;

			HashMap<String, HashMap<String, String>> inMap = new HashMap<String, HashMap<String, String>>();

			// current timezone id
			String longTZ = Calendar.getInstance().getTimeZone().getID();

			if (osName.contains("windows")) {

			} else if (osName.contains("solaris") || osName.contains("sunos")) {
				// On Solaris, "down" and "boot" run the same last reboot command; only the grep
				// patterns applied afterwards differ.
				cmdMap.put("domainname", HandlersUtil.getCommandLocation("domainname"));
				cmdMap.put("osname", HandlersUtil.getCommandLocation("uname") + " -s");
				cmdMap.put("down", HandlersUtil.getCommandLocation("last") + " reboot -n 10");
				cmdMap.put("boot", HandlersUtil.getCommandLocation("last") + " reboot -n 10");
				cmdMap.put("osversion", HandlersUtil.getCommandLocation("uname") + " -r");
				cmdOutMap = HandlersUtil.exec2Cmds(cmdMap);

				String[] downList = cmdOutMap.get("down").split("\n");
				String[] bootList = cmdOutMap.get("boot").split("\n");

				if (downList != null)
					Grepper.stringsGrep(".*down.*", downList);
				if (bootList != null)
					Grepper.stringsGrep(".*system boot.*", bootList);

			} else if (osName.contains("aix")) {
				// AIX has no direct domain command, so the full hostname is captured here and cut
				// down to its domain part below.
				cmdMap.put("domainname", HandlersUtil.getCommandLocation("hostname"));
				cmdMap.put("osname", HandlersUtil.getCommandLocation("uname") + " -s");
				cmdMap.put("osrelease", HandlersUtil.getCommandLocation("uname") + " -r");
				cmdMap.put("osversion", HandlersUtil.getCommandLocation("uname") + " -v");

				cmdOutMap = HandlersUtil.exec2Cmds(cmdMap);

				// domainname = substr of the domainname after the 1st . in the hostname output
				int domainIndex = cmdOutMap.get("domainname").indexOf(".");
				// Everything after the first dot becomes the domain, e.g. "a.b.c" gives "b.c"; a
				// hostname with no dot yields an empty domain.
				if (domainIndex == -1) {
					cmdOutMap.put("domainname", "");
				} else {
					cmdOutMap.put("domainname", cmdOutMap.get("domainname").substring(domainIndex + 1));	
				}
				// Release and version are merged into one field, e.g. release R and version V give
				// "R V"; osrelease is then removed so it is not stored as its own field.
				cmdOutMap.put("osversion", cmdOutMap.get("osrelease")+" "+cmdOutMap.get("osversion"));
				cmdOutMap.remove("osrelease");

			} else {
				cmdMap.put("domainname", HandlersUtil.getCommandLocation("hostname") + " -d");
				cmdMap.put("osname", HandlersUtil.getCommandLocation("uname") + " -o");

				cmdMap.put("down", HandlersUtil.getCommandLocation("last") + " -x shutdown -n 10");
				cmdMap.put("boot", HandlersUtil.getCommandLocation("last") + " -x reboot -n 10");
				cmdMap.put("osversion", new String[] { HandlersUtil.getCommandLocation("sh"), "-c",
						HandlersUtil.getCommandLocation("cat") + " /etc/*-release" });

				cmdOutMap = HandlersUtil.exec2Cmds(cmdMap);

				String[] downList = cmdOutMap.get("down").split("\n");
				String[] bootList = cmdOutMap.get("boot").split("\n");
				// The shell command is run again directly, with a 30 second limit, so its output
				// can be split into lines and filtered.
				String[] osversionList = ExecUtil.execCommand((String[]) cmdMap.get("osversion"), 30, TimeUnit.SECONDS).split("\n");
				String osVersionStr="";

				if (downList != null)
					Grepper.stringsGrep(".*shutdown.*", downList);
				if (bootList != null)
					Grepper.stringsGrep(".*reboot.*", bootList);				
				if (osversionList != null) {
					// Keeps lines that start with VERSION= or contain "release", and the last
					// match wins; if nothing matches, osversion keeps the full output from
					// exec2Cmds.
					String[] osVersionArr = Grepper.stringsGrep("(^VERSION=.*|.*release.*)", osversionList);
					if (osVersionArr != null && osVersionArr.length > 0) {
						osVersionStr = osVersionArr[osVersionArr.length-1];
						cmdOutMap.put("osversion", osVersionStr);
					}
				}

			}

			// These fields are added on every platform after the command outputs are in place.
			cmdOutMap.put("hostname", Global.myhostname);
			cmdOutMap.put("data_type", "server");
			cmdOutMap.put("timestamp", strCurrentDate);
			cmdOutMap.put("timezone", longTZ);

			// down & boot are not stored
			cmdOutMap.remove("down");
			// Removing both keys keeps the shutdown and reboot history out of the stored record.
			cmdOutMap.remove("boot");

			//insert into DB with unique records on timestamp
			uniqueIndexFields = new ArrayList<String>();
			uniqueIndexFields.add("timestamp");

			TFADbUtlHelper.indexUniqueFields(cmdOutMap, uniqueIndexFields, false, null, null);            

			// Keyed by host name, so the in-memory entry holds this host's single record.
			inMap.put(Global.myhostname, cmdOutMap);
			// save in hashmap
			TFAHandler.indexInMem("ServerHandler", dType, inMap);
		} catch (Exception ex) {
			// A null message yields only a short error line, with no stack trace logged.
			if (ex.getMessage()!=null){
				TFACLogger.handlerlogger.error("Exception in ServerHandler : "+ex.getMessage());
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				TFACLogger.handlerlogger.debug("ServerHandler stacktrace "+exceptionAsString);
			} else {
				TFACLogger.handlerlogger.error("Exception in ServerHandler.");
			}
		}

	}

}
