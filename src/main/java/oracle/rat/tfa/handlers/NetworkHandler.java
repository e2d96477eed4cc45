/*
 * Turns `ifconfig -a` output on Linux and AIX into one record per interface with IP, MAC, state,
 * MTU and name, pings the IP to set "alive", and indexes each record under "hostname|interface".
 * kvpairs collects fields line by line, and a record is emitted as soon as all five are present.
 * cmdres holds the shared hostname, data type and timestamp, and its per-interface fields are
 * removed after each emit. On other systems the command only echoes -1, which matches no pattern,
 * so no record is built. In isaMode each record is also indexed through TFADbUtlIndexer, and
 * resources not seen in this run are purged.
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
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Handler to query network related details
 * 
 *
 */
public class NetworkHandler extends TFAQueryLucene implements TFAHandler {
	
	/**
	 * Runs one discovery pass; results leave only through the index calls, and failures are
	 * logged, not thrown.
	 */
	public static void execute(String name) {

		Global.dbUtlHandlerHash.put(name, "running");
		try {
			// Filled by each indexFields call and then handed to purgeDeletedResources to decide
			// what still exists.
			HashMap<String,HashMap<String,String>> discoveredResList=new HashMap<String,HashMap<String,String>>();
	        String osName = System.getProperty("os.name").toLowerCase();
	        HashMap<String, Object> cmdnetwork = new HashMap<String, Object>();
	        HashMap<String,String> cmdres = new HashMap<String,String>() ;
	        String datetime = dateFormat.get().format(new Date());
	        HashMap<String, HashMap<String,String>> myNetworkLuceneDocHash = new HashMap<String, HashMap<String,String>>();
	        if (osName.contains("linux") || osName.contains("aix")) {
				cmdnetwork.put("net", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("ifconfig")+" -a 2>&1"});
	    	} else {
	    		// "-1" matches none of the parsing patterns, so this path indexes an empty set.
	    		cmdnetwork.put("net", HandlersUtil.getCommandLocation("echo")+" "+"-1");
	        }
		    
	    	cmdres = HandlersUtil.exec2Cmds(cmdnetwork,true);
    		cmdres.put("hostname", Global.myhostname);
    		cmdres.put("data_type", "server_network");
    		cmdres.put("timestamp", datetime);
    		String stdret = (String) cmdres.get("net");
    		// Splitting also eats the leading whitespace and blank lines that follow each newline.
    		String[] lines = stdret.split("\\r?\\n\\s*");
    		String grepMatch="";
    		HashMap<String, String> kvpairs = new HashMap<String, String>();
    		for(int i=0;i<lines.length;i++){
    			String trimline=lines[i].trim();
    			TFACLogger.handlerlogger.debug("NetworkHandler trimline "+trimline);
    			Pattern netPattern = null;
	    		Matcher netMatcher = null;
	    		// Statistics and IPv6 lines are skipped, so an inet6 address can never be taken as
	    		// ip_address.
	    		grepMatch="(^RX|^TX|^collisions|^inet6).*";
	    		netPattern = Pattern.compile(grepMatch);
	    		netMatcher =netPattern.matcher(trimline);
	    		if(netMatcher.find()){
					continue;
	    		}
				// The default lets an interface with no IPv4 line still be emitted once its other
				// four fields are known.
				if(!kvpairs.containsKey("ip_address")) kvpairs.put("ip_address","0.0.0.0");
				grepMatch="^inet addr\\:(.*?)\\s+.*$|^inet\\s+(.*?)\\s+.*$";
			   	netPattern = Pattern.compile(grepMatch);
		   		netMatcher = netPattern.matcher(trimline);
		    	if (netMatcher.find()){
			    	if(netMatcher.group(1)!=null){
						kvpairs.put("ip_address",netMatcher.group(1));	
			    	} else {
			            kvpairs.put("ip_address",netMatcher.group(2));
			    	}
				} else {
			    	// "UP BROADCAST RUNNING  MTU:1500  Metric:1" gives state "UP BROADCAST
			    	// RUNNING" and mtu "1500".
			    	grepMatch="^(.*?)\\s+MTU\\:(.*?)\\s+.*$";
			        netPattern = Pattern.compile(grepMatch);
			        netMatcher = netPattern.matcher(trimline);
			    	if (netMatcher.find()){
			    		kvpairs.put("state",netMatcher.group(1));	
						kvpairs.put("mtu",netMatcher.group(2));
					} else {
						grepMatch="^ether\\s+(.*?)\\s+.*$";
			    		netPattern = Pattern.compile(grepMatch);
			    		netMatcher = netPattern.matcher(trimline);
						if (netMatcher.find()){
							kvpairs.put("mac_address",netMatcher.group(1));	
			    		} else {
			    			// "eth0: flags=4163<UP,BROADCAST,RUNNING>  mtu 1500" gives interface
			    			// eth0, state "UP,BROADCAST,RUNNING" and mtu 1500. lo gets a zero MAC
			    			// because it has no ether line and would otherwise never be complete.
			    			grepMatch="^(.*?)\\:\\s+flags\\=\\d+\\<(.*?)\\>\\s*mtu\\s+(.*?)\\s*$";
							netPattern = Pattern.compile(grepMatch);
							netMatcher = netPattern.matcher(trimline);
							if(netMatcher.find()){
								kvpairs.put("interface",netMatcher.group(1));	
					        	kvpairs.put("state",netMatcher.group(2));
					        	kvpairs.put("mtu",netMatcher.group(3));
								if(netMatcher.group(1).equalsIgnoreCase("lo")){
									kvpairs.put("mac_address","00:00:00:00:00:00");
					            }
							} else {
								// "eth0  Link encap:Ethernet  HWaddr 00:16:3E:00:00:01" gives the
								// interface name and MAC together.
								grepMatch="^(.*?)\\s+Link.*HWaddr\\s+(.*)\\s*$";
					    	    netPattern = Pattern.compile(grepMatch);
								netMatcher = netPattern.matcher(trimline);
								if(netMatcher.find()){
									kvpairs.put("interface",netMatcher.group(1));	
									kvpairs.put("mac_address",netMatcher.group(2));
						    	} else {
						            grepMatch="^(.*?)\\s+Link.*$";
						    	    netPattern = Pattern.compile(grepMatch);
						    	    netMatcher = netPattern.matcher(trimline);
									if(netMatcher.find()){
										kvpairs.put("interface",netMatcher.group(1));	
		    			    		}
								}
							}
			        	}
			        }
	    		}
	    		// Assign value only when all the required ones are available
	    		if(kvpairs.containsKey("mac_address") && kvpairs.containsKey("ip_address") && kvpairs.containsKey("state") && kvpairs.containsKey("interface") && kvpairs.containsKey("mtu")){
	    			// The check runs after every line, so in the flags/inet/ether layout a record
	    			// is emitted at the ether line. The raw "net" text is dropped on the first
	    			// emit.
	    			cmdres.remove("net");
	    			cmdres.putAll(kvpairs);
	    			// A colon in the name marks an alias such as eth0:1.
	    			if(((String) cmdres.get("interface")).contains(":")){
	    				cmdres.put("virtual_interface", "true");
	    			} else {
	    				cmdres.put("virtual_interface", "false");
	    			}
	    			HashMap<String, String> cnscmdHash=new HashMap<String, String>();
	    			cnscmdHash.put("nodestatus", HandlersUtil.getCommandLocation("ping")+" -c 1 "+cmdres.get("ip_address") );
	    			HashMap<String,String> cnsres = HandlersUtil.execCmds(cnscmdHash);
	    			String cnsline = cnsres.get("nodestatus");
					String[] cnslines = cnsline.split("\\r?\\n");
	    			// alive becomes "true" only if some line reports ", 0% packet loss"; any loss,
	    			// or a ping that cannot run, leaves "false".
	    			for(int j=0;j<cnslines.length;j++){
						grepMatch=".*, 0% packet loss.*";
						Pattern cnspattern = Pattern.compile(grepMatch);
		    	   		Matcher cnsmatcher = cnspattern.matcher(cnslines[j]);
		    	   		if (cnsmatcher.find()){
		    	   			cmdres.put("alive", "true");
		    	   			break;
							} else {
		    	   				cmdres.put("alive", "false");
							}
	    			}
					kvpairs.clear();
					TFACLogger.handlerlogger.debug("NetworkHandler server_network entry : "+cmdres.entrySet());
					List<String> exIds=new ArrayList<String>();
			    	exIds.add("timestamp");
					if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled")) {
						TFADbUtlIndexer.indexFields(cmdres, true,exIds,true,true,discoveredResList);
					}
					// store a copy, the interface fields are removed from cmdres below
					myNetworkLuceneDocHash.put(Global.myhostname+"|"+(String)cmdres.get("interface"),new HashMap<String,String>(cmdres));
					// The shared hostname, data type and timestamp stay for the next interface,
					// while these per-interface keys must not carry over.
					cmdres.remove("mac_address");
					cmdres.remove("ip_address");
					cmdres.remove("state");
					cmdres.remove("interface");
					cmdres.remove("mtu");
					cmdres.remove("virtual_interface");
					cmdres.remove("alive");
	    		}
    		}
	    	// Runs even when no interface was complete, indexing an empty map.
	    	TFAHandler.indexInMem("NetworkHandler",name,myNetworkLuceneDocHash);
	    	// purgeDeletedResources
	    	if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled")) {
	    		//Purge resources which no longer exists
	    		if(TFADbUtlIndexer.purgeDeletedResources(discoveredResList)){
	    			TFACLogger.isalogger.debug("NetworkHandler, purgeDeletedResources() succeeded.");
	    		} else {
	    			TFACLogger.isalogger.error("NetworkHandler, purgeDeletedResources() failed. discoveredResList keys : "+discoveredResList.keySet());
	    		}
	    	}

		} catch(Exception ex) {
			// A stack trace is logged at debug level only when the exception has a message.
			if(ex.getMessage()!=null){
				TFACLogger.handlerlogger.error("Exception in NetworkHandler : " + ex.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				String strtrc = sw.toString();
				TFACLogger.handlerlogger.debug("NetworkHandler stacktrace "+strtrc);
			} else {
				TFACLogger.handlerlogger.error("Exception in NetworkHandler.");
			}
		} 

		// Unlike the memory handler, only the running flag is reset here.
		Global.dbUtlHandlerHash.put(name, "");
	}
}
