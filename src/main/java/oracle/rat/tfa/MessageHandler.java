package oracle.rat.tfa;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable {
    String myhostname = Properties.getHostName();
    
	
	private void writeErrorForHost(String jsonliststr, String hostname, PrintWriter pw){
        TFACLogger.logger.info("Request : " + jsonliststr);
        JsonReader jsonreader = Json.createReader(new StringReader(jsonliststr));
        JsonArray jsonreqlist = jsonreader.readArray();
        jsonreader.close();   
        for (final Iterator iterator = jsonreqlist.iterator(); iterator.hasNext();) {
            JsonValue jreq = (JsonValue) iterator.next();
            JsonObject newjreq = (JsonObject) jreq;
            String aevent_name = newjreq.getString("name");
            TFACLogger.logger.info("event_name : " + aevent_name);
            pw.println(aevent_name + "_SEP_" + hostname + "_SEP_-1");
        }
      }
	
	public String getComponentsForMC(String collectionid){
        String components = null;
        Set<String> compset = new HashSet<String>();
        if(Global.localEventsForMC.get(collectionid) != null){
            for(EventMapEntity event : Global.localEventsForMC.get(collectionid)){
                for( String extracomps : event.getExtraComponents()){
                    compset.add(extracomps);
                    TFACLogger.logger.info("Adding component : " + extracomps + " for collectionid " + collectionid);
                }
            }
            components = String.join(",", compset);
            TFACLogger.logger.info("Components : " + components  + " for collectionid " + collectionid);
        }else{
            TFACLogger.logger.info("localEventsForMC for collectionid " + collectionid + " is null");
        }
        return components;
	}
	
	 private String createJsonResponse(String eventlog, String jsonlist) {
	        String jsonlistresponse = "";
	        String[] logs = eventlog.split(",");
	        // event name -> list of "host":"value" entries
	        Map<String, ArrayList<String>> eventmap  = new HashMap<String, ArrayList<String>>();
	        for (String log : logs) {
	          log = log.replace("]", "");
	          log = log.replace("[", "");
	          if (log.indexOf("_SEP_") == -1) {
	            continue;
	          }
	          String aeventname = log.split("_SEP_")[0].trim();
	          String hostname = '"' + log.split("_SEP_")[1].trim() + '"';
	          String aevents = hostname + ":" + '"' + log.split("_SEP_")[2]
	            + '"';
	          eventmap.putIfAbsent(aeventname, new ArrayList<String>());
	          ArrayList<String> hostlist = (ArrayList)eventmap.get(aeventname);
	          hostlist.add(aevents);
	        }
	        try {
	          JsonReader jsonreader = Json.createReader(new StringReader(jsonlist));
	          JsonArray jsonreqlist = jsonreader.readArray();
	          jsonreader.close();   
	          TFACLogger.alertlogger.debug("jsonlist object : " + jsonreqlist);
	          for (final Iterator iterator = jsonreqlist.iterator(); iterator.hasNext();) {
	            JsonValue jreq = (JsonValue) iterator.next();
	            JsonObject newjreq = (JsonObject) jreq;
	            if ((!newjreq.containsKey("event_name")) || 
	              (!newjreq.containsKey("hostname"))) {
	              continue;
	            }
	            String aev = newjreq.getString("event_name");
	            String jreqstring = newjreq.toString();

	            ArrayList<String> hostoutarr = (ArrayList)eventmap.get(aev);
	            String jreqstringn = ",\"result\" : [";
	            for (String hoststr : hostoutarr) {
	              jreqstringn = jreqstringn + "{" + hoststr + "},";
	            }
	            String jreqstringo;
	            // drop the trailing comma and close the result array and the object
	            jreqstringo = jreqstringn.substring(0, jreqstringn.length() - 1) + "]}";
	            jreqstring = jreqstring.substring(0, jreqstring.length() - 1) + jreqstringo;

	            jsonlistresponse = jsonlistresponse + jreqstring + ",";
	          }
	          jsonlistresponse = jsonlistresponse.substring(0, jsonlistresponse.length() - 1);
	          jsonlistresponse = "[" + jsonlistresponse + "]";
	        }
	        catch (Exception ex)
	        {
	          TFACLogger.alertlogger.info("Exception in creating json response " + ex.getMessage());
	        }
	        return jsonlistresponse;
	      }
	
	private void getProducerStatus(PrintWriter pw){
		List<String> activeHosts = TFAHost.getHostsInTFA();
		String compstr = myhostname + ":getproducerstatus:";
		for(String ahconn : activeHosts){
			if(!ahconn.equalsIgnoreCase(myhostname)){
				TFACLogger.logger.debug("Making Socket connection to :" + ahconn);
				try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
					if(asoc == null){
						pw.println("CheckFAIL!" + ahconn + "!-");
						continue;
					} 
					try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
						BufferedReader in = new BufferedReader(
							new InputStreamReader(asoc.getInputStream())); ){
							out.println(compstr);
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								pw.println(inputLine);
							}
							out.close();
							in.close();
					} catch (IOException e){
						TFACLogger.logger.info("IOException in getProducerStatus : " + ahconn, e);
					}
					if(!asoc.isClosed()){ asoc.close(); }
				} catch (IOException ex) {
					pw.println("FailedToGetStatus!" + ahconn);
					TFACLogger.logger.info("IOException in connecting to host : " + ahconn, ex);
				}
			}
		}
		
	}
	
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr){
		processRequestOnRemoteNodes(pw, newcompstr, null, true);
	}
	
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr, List<String> listOfHostnames){
		processRequestOnRemoteNodes(pw, newcompstr, listOfHostnames, true);
	}
	
	private void processRequestOnRemoteNodes(PrintWriter pw, String newcompstr, List<String> listOfHostnames, boolean printToClient){
		TFACLogger.logger.debug("Remote Request : " + newcompstr);
		if(listOfHostnames == null){
			listOfHostnames = TFAHost.getHostsInTFA();	
		}
		for(String ahconn : listOfHostnames){
			if(!ahconn.equalsIgnoreCase(myhostname)){
				TFACLogger.logger.debug("Making Socket connection to : " + ahconn);
				try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
					if(asoc == null){
						TFACLogger.logger.error("Failed to connect to Node : " + ahconn);
						if(printToClient == true){
							pw.println("Connection refused!" + ahconn);
						}
						continue;
					} 
					try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
						BufferedReader in = new BufferedReader(
							new InputStreamReader(asoc.getInputStream())); ){
							out.println(newcompstr);
							String inputLine;
							while ((inputLine = in.readLine()) != null) {
								TFACLogger.logger.trace(ahconn + " : " + inputLine);
								// the remote node ends its reply with DONE, SUCCESS... or FAIL...
								if(inputLine.equals("DONE") || inputLine.startsWith("SUCCESS") || inputLine.startsWith("FAIL")){
									in.close();
									out.close();
									break;
								}
								if(printToClient == true){
									pw.println(inputLine);
								}
							}
					} catch (IOException e){
						TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
					}
					if(!asoc.isClosed()){ asoc.close(); }
				} catch (IOException ex) {
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + ahconn, ex);
				}				
			}
		}
		
	}
	
	private void processRequestOnRemoteNode(String ahconn,  PrintWriter pw, String newcompstr){
		TFACLogger.logger.debug("Remote Request : " + newcompstr);
		if(ahconn != null){
			TFACLogger.logger.debug("Making Socket connection to : " + ahconn);
			try(SSLSocket asoc = SocketManager.getSecureSocketConnection(ahconn, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword); ){
				if(asoc == null){
					TFACLogger.logger.error("Failed to connect to Node : " + ahconn);
					pw.println("Connection refused!" + ahconn);
					return;
				} 
				try (PrintWriter out = new PrintWriter(asoc.getOutputStream(), true);
					BufferedReader in = new BufferedReader(
						new InputStreamReader(asoc.getInputStream())); ){
						out.println(newcompstr);
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							if(inputLine.equals("DONE") || inputLine.startsWith("SUCCESS") || inputLine.startsWith("FAILED")){
								break;
							}
							pw.println(inputLine);
						}
						in.close();
						out.close();
				} catch (IOException e){
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
				}
				if(!asoc.isClosed()){ asoc.close(); }
			} catch (IOException ex) {
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + ahconn, ex);
			}
		}
	}
	
	private void dumpDirectoriesInNodes(PrintWriter pw, String nodes, String action_tag, String data_dir_tag, String log_dir_tag){
		String dumpdirectoriesrequest = myhostname+":printdirectories"+":"+action_tag+":"+data_dir_tag+":"+log_dir_tag;
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equals("local")){
			if(nodes.equals("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		
		if(listOfHostnames.contains(myhostname)){
			try {
				TFADirectoryManager.dumpDirectories(pw, action_tag, data_dir_tag, log_dir_tag);
			} catch (IOException e) {
				TFACLogger.logger.error("IOException in dumpDirectories : " + e.getMessage(), e);
			}
		}
		
		processRequestOnRemoteNodes(pw, dumpdirectoriesrequest, listOfHostnames);   
	}
	
	private void dumpPrintcollectionInNodes(PrintWriter pw, String time, String nodes){
		String dumpprintcollectionrequest = myhostname+":printcollections:nodes=local" + "~time=" + time;
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
			if(nodes.equalsIgnoreCase("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		if(listOfHostnames.contains(myhostname)){
			CollectionManager.printCollections(pw, time, null);
		}
		processRequestOnRemoteNodes(pw, dumpprintcollectionrequest, listOfHostnames);   
	}
	
	private void dumpConfigInNodes(PrintWriter pw, String nodes, String key, Boolean match){
		String dumpprintconfigrequest = myhostname+":printconfig:node=local"+"~name="+key;
		if(match){
		   dumpprintconfigrequest += "~match=true";
		}
		List<String> listOfHostnames = new ArrayList<>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local")){
			if(nodes.equalsIgnoreCase("all")){
				listOfHostnames.addAll(TFAHost.getHostsInTFA());
			}else{
				String[] nodesarr = nodes.split(",");
				for(String node : nodesarr){
					listOfHostnames.add(node.trim());
				}
			}
		}
		
		if(listOfHostnames.contains(myhostname)){
			ConfigManager.printConfig(pw, key, match);
		}
		
		processRequestOnRemoteNodes(pw, dumpprintconfigrequest, listOfHostnames);   
	}
	
	private void printIPAddress(PrintWriter pw){
		String printipaddrreq = myhostname + ":printipaddress";
        processRequestOnRemoteNodes(pw, printipaddrreq);
	}
	

}
