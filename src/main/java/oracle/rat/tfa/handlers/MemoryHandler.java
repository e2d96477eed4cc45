/*
 * Collects the local host's memory and swap figures, turns each into an "N kB" string in one map,
 * tags it with hostname, data type "server_memory" and a timestamp, then indexes it. Solaris/SunOS
 * and AIX run shell pipelines and parse their text output. Every other OS reads /proc/meminfo. The
 * handler's entry in Global.dbUtlHandlerHash is "running" during the work. Any exception is logged
 * and that run's record is dropped, but the status maps are still updated at the end.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Grepper;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * 
 * Handler to query memory related details
 *
 */
public class MemoryHandler extends TFAQueryLucene implements TFAHandler {
	
	/**
	 * Runs one collection pass under the handler name; nothing is returned, and the result leaves
	 * only through the index calls near the end.
	 */
	public static void execute(String name) {
		// The status is set before any work and reset to "" after the catch, so callers never see
		// it stuck at "running" after a failure.
		Global.dbUtlHandlerHash.put(name, "running");
		try {
	        String osName = System.getProperty("os.name").toLowerCase();
	        HashMap<String, Object> cmdmem = new HashMap<String, Object>();
	        HashMap<String,String> cmres = new HashMap<String,String>();
	        String datetime = dateFormat.get().format(new Date());
	        HashMap<String, HashMap<String,String>> myMemLuceneDocHash = new HashMap<String, HashMap<String,String>>();
	    	if(osName.contains("solaris") || osName.contains("sunos")) {  
	    		cmdmem.put("total_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("prtconf")+" | "+HandlersUtil.getCommandLocation("grep")+" Memory | "+HandlersUtil.getCommandLocation("head")+" -1 | "+HandlersUtil.getCommandLocation("awk")+" 'BEGIN {FS=\" \"} {print $3}'"});
	        	cmdmem.put("pageSize", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("echo")+" \"scale=0; `"+HandlersUtil.getCommandLocation("pagesize")+"`/1024\" | "+HandlersUtil.getCommandLocation("bc")+" -l"});
	        	cmdmem.put("free_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("sar")+" -r 1 1 | "+HandlersUtil.getCommandLocation("tail")+" -1 | "+HandlersUtil.getCommandLocation("awk")+" 'BEGIN {FS=\" \"} {print $2}'"});
				cmdmem.put("swap_total", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap")+" -l | "+HandlersUtil.getCommandLocation("awk")+" '{ print $4 }'"});
	    		cmdmem.put("swap_free", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap")+" -l | "+HandlersUtil.getCommandLocation("awk")+" '{ print $5 }'"});
				cmdmem.put("cache_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("echo")+" \"::memstat\" | "+HandlersUtil.getCommandLocation("mdb")+" -k | "+HandlersUtil.getCommandLocation("grep")+" 'Page cache' | "+HandlersUtil.getCommandLocation("awk")+" '{ print $4 }'"});
				// The raw output of each pipeline is read back under the same key used in cmdmem.
				cmres = HandlersUtil.exec2Cmds(cmdmem,true);
				// Stays 0 when the output is missing or unparsable, so cache_memory is then "0 kB"
				// instead of failing the whole record.
				double cm = 0L;
	        	try{
	        		// Splits a leading number from a unit suffix: "512M" gives 512*1024 = 524288,
	        		// "1.5G" gives 1.5*1024*1024 = 1572864, and no suffix leaves the number as is.
	        		String cmMatch="(\\d+(\\.\\d+)?)(.*)";
	        		Pattern cmPattern = Pattern.compile(cmMatch);
					Matcher cmMatcher =cmPattern.matcher(((String) cmres.get("cache_memory")).trim());
					if(cmMatcher.find()){
						cm=Double.parseDouble(cmMatcher.group(1));
	    				if(cmMatcher.group(3).trim().equalsIgnoreCase("M")){
	    					cm=cm*1024;
	    				} else if(cmMatcher.group(3).trim().equalsIgnoreCase("G")){
	    					cm=cm*1024*1024;
	    				}
	    			}
	        	} catch(Exception cmex){cm=0L;}
	    		cmres.put("cache_memory", String.valueOf((long)cm)+" kB");
				// The value is multiplied by 1024, so 8192 becomes 8388608 kB.
				long tm = Long.parseLong(((String) cmres.get("total_memory")).trim())*1024;
				long ps = Long.parseLong(((String) cmres.get("pageSize")).trim());
				// pageSize is the page size divided by 1024 by bc with scale=0, so the sar count
				// times it gives kB, e.g. 100000 * 8 = 800000.
				long fm = Long.parseLong(((String) cmres.get("free_memory")).trim())*Long.parseLong(((String) cmres.get("pageSize")).trim());
	        	long um = tm - fm;
				// Only element 0 of the filtered lines is parsed, so with several swap devices
				// only the first one counts.
				String[] swttl = Grepper.stringsGrep("(.*)blocks(.*)",((String) cmres.get("swap_total")).split("\n"),"v");
				String[] swfr = Grepper.stringsGrep("(.*)free(.*)",((String) cmres.get("swap_free")).split("\n"),"v");
				// Halving turns the 512-byte block counts into kB: 4194304 blocks become 2097152
				// kB.
				long swa = Long.parseLong(swttl[0].trim())/2;
				long swf = Long.parseLong(swfr[0].trim())/2;
				long swu = swa - swf;
	    		cmres.put("total_memory", String.valueOf(tm)+" kB");
	    		cmres.put("free_memory", String.valueOf(fm)+" kB");
	    		cmres.put("used_memory", String.valueOf(um)+" kB");
	    		cmres.put("swap_total", String.valueOf(swa)+" kB");
	    		cmres.put("swap_free", String.valueOf(swf)+" kB");
	    		cmres.put("swap_used", String.valueOf(swu)+" kB");
				cmres.put("pageSize", String.valueOf(ps));
				// pageSize is only a helper for the free-memory math, so it is dropped before the
				// map is indexed.
				cmres.remove("pageSize");
			} else if(osName.contains("aix")){
				cmdmem.put("swap_total", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap")+" -l | "+HandlersUtil.getCommandLocation("awk")+" '{ print $4 }'"});
	    		cmdmem.put("swap_free", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap")+" -l | "+HandlersUtil.getCommandLocation("awk")+" '{ print $5 }'"});
	    		cmdmem.put("memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("svmon")+" -G -O unit=KB"});
	    		cmres = HandlersUtil.exec2Cmds(cmdmem,true);
				String[] swttl = Grepper.stringsGrep("(.*)free(.*)",((String) cmres.get("swap_total")).split("\n"),"v");
				String[] swfr = Grepper.stringsGrep("\\s*",((String) cmres.get("swap_free")).split("\n"),"v");
				// Strips "MB" and scales to kB: "4096MB" becomes 4194304.
				long sw_t = Long.parseLong(swttl[0].trim().replace("MB", ""))*1024;
				long sw_f = Long.parseLong(swfr[0].trim().replace("MB", ""))*1024;
				long sw_u = sw_t - sw_f;
				// These default to "", so if no row matches, the fields are indexed as " kB".
				String totalMem="";
				String usedMem="";
				String freeMem="";
				String cacheMem="";
				// If no output line contains "memory", memory[0] throws and the whole record is
				// lost through the outer catch.
				String[] memory = Grepper.stringsGrep("(.*)memory(.*)",((String) cmres.get("memory")).split("\n"));
				// Columns 1, 2, 3 and 5 of the row become total, used, free and cache; the loop
				// below stops at the first match.
				Pattern memoryPattern = Pattern.compile("memory\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+.*");
				Matcher memoryMatcher =memoryPattern.matcher(memory[0].trim());
				while(memoryMatcher.find()){
					totalMem=memoryMatcher.group(1).trim();
					usedMem=memoryMatcher.group(2).trim();
					freeMem=memoryMatcher.group(3).trim();
					cacheMem=memoryMatcher.group(5).trim();
					break;
				}
				
				cmres.put("total_memory", totalMem+" kB");
	    		cmres.put("free_memory", freeMem+" kB");
	    		cmres.put("used_memory", usedMem+" kB");
	    		cmres.put("cache_memory", cacheMem+" kB");
	    		cmres.put("swap_total", String.valueOf(sw_t)+" kB");
	    		cmres.put("swap_free", String.valueOf(sw_f)+" kB");
	    		cmres.put("swap_used", String.valueOf(sw_u)+" kB");
				// The raw svmon text is removed so that only the derived kB fields are indexed.
				cmres.remove("memory");
			} else {
		    	// Takes the meminfo lines that mention Mem, Cache or Swap, except SwapCached.
		    	String[] mem_grep_lines = Grepper.stringsGrep("(.*)SwapCached(.*)",Grepper.fileGrep(".*(Mem|Cache|Swap).*","/proc/meminfo"),"v");
		    	for (String mem_line : mem_grep_lines) {
		    		// MemFree and MemAvailable both map to free_memory. Each put overwrites the
		    		// last, so the line that comes later in the file wins.
		    		String alterMemLine = mem_line.replaceAll("MemTotal","total_memory").replaceAll("MemFree","free_memory").replaceAll("MemAvailable","free_memory").replaceAll("Cached","cache_memory").replaceAll("SwapTotal","swap_total").replaceAll("SwapFree","swap_free");
		    		Pattern memPattern = null;
		    		Matcher memMatcher = null;
		    		String k="";
		    		String v="";
		            // "MemTotal:  16384256 kB" becomes key total_memory with value "16384256 kB";
		            // lines not in kB are skipped.
		            String grepMatch="([\\w|_]+):\\s+(\\d+)\\skB.*";
		    		memPattern = Pattern.compile(grepMatch);
		    		memMatcher =memPattern.matcher(alterMemLine);
		    		while(memMatcher.find()){
		    			k=memMatcher.group(1);
		    			v=memMatcher.group(2);
		    			cmres.put(k, String.valueOf(v)+" kB");
		    			break;
		    		}
			    }
		    	// Derived from the renamed entries, e.g. 16384256 - 8000000 = "8384256 kB". A
		    	// missing key throws here and the record is dropped.
		    	cmres.put("used_memory", Long.toString(Long.parseLong(((String) cmres.get("total_memory")).replaceAll(" kB","")) - Long.parseLong(((String) cmres.get("free_memory")).replaceAll(" kB", ""))) + " kB");
		    	cmres.put("swap_used", Long.toString(Long.parseLong(((String) cmres.get("swap_total")).replaceAll(" kB","")) - Long.parseLong(((String) cmres.get("swap_free")).replaceAll(" kB", ""))) + " kB");
			}
	    	cmres.put("hostname", Global.myhostname);
	    	cmres.put("data_type", "server_memory");
	    	cmres.put("timestamp", datetime);
	    	TFACLogger.handlerlogger.debug("MemoryHandler server_memory entry : "+cmres.entrySet());
	    	List<String> exIds=new ArrayList<String>();
	    	exIds.add("timestamp");
	    	TFADbUtlHelper.indexUniqueFields(cmres,exIds,false,null,null);
	    	// One document per run, keyed by hostname alone.
	    	myMemLuceneDocHash.put(Global.myhostname,cmres);
	    	TFAHandler.indexInMem("MemoryHandler",name,myMemLuceneDocHash);
		} catch(Exception ex) {
			TFACLogger.handlerlogger.error("MemoryHandler exception: " + ex.getMessage(), ex);
		}
		// Set after the catch, so it is recorded whether or not collection succeeded.
		Global.dbUtlCrsResourceHash.put(name, "true");
		Global.dbUtlHandlerHash.put(name, "");
	}
}
