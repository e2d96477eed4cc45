package oracle.rat.tfa;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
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
import oracle.rat.tfa.entity.EventQueryRequest;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The MessageHandler class defines methods which are used to parse and handle messages transferred by TFA 
 * over SSL based sockets, as well as local tasks.  
 */
public class MessageHandler implements Runnable
{
    String myhostname = Properties.getHostName();
    
    private String getCommandFromTag(String host, String commandTag)
    {
    	String command = null;
    	if(commandTag == null)
    	{
    	    return command;
    	}
        String TFA_HOME = getRemoteTFAHome(host);        	
    	String TFACTL = TFA_HOME + File.separator + "bin" + File.separator + "tfactl";
    	if(commandTag.startsWith(TFACTL))
    	{
            command = commandTag.split(";")[0];
    	}
    	else
    	{
    		if(commandTag.equals("removewallet"))
    		{
                command = "rm -rf " + TFA_HOME + File.separator + "internal" + File.separator + "tfawallet";    			
    		}
    		else if(commandTag.equals("removecellnames"))
    		{
                command = "rm -f " + TFA_HOME + File.separator + "internal" + File.separator + "cellnames.txt";    			
    		}
    		else if(commandTag.equals("removecellips"))
    		{
                command = "rm -f " + TFA_HOME + File.separator + "internal" + File.separator + "cellips.txt";    			    			
    		}
    		else if(commandTag.equals("maketfawallet"))
    		{
                command = "mkdir -p " + TFA_HOME + File.separator + "internal" + File.separator + "tfawallet";    			    			    			        		    		    			    			
    		}
    		else if(commandTag.equals("tfactloratop"))
    		{
				command =  TFACTL + " analyze -comp oratop ";
    		}
            else if(commandTag.equals("tfactlruntool"))
            {
                               command = TFACTL + " run ";
            }
		else if(commandTag.contains("tfactlruntool"))
		{
			command =  TFACTL + " run ";
		}
    		else if(commandTag.contains("tfactlips"))
    		{
                command =  TFACTL + " local ips ";    			    			    			    			    			        		    		    			    			
    		}
            else if(commandTag.contains("tfactltoolstatus"))
            {
                command =  TFACTL + " local toolstatus ";     
            }
    	}
        TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    	
    	return command;
    }
   
    public boolean isNodePartOfTFA(String hostName) 
    {
        boolean flag = false;
        List hostsList = TFAHost.getHostsInTFA();
        flag = hostsList.contains(hostName);
        return flag;
    }


    private void removeKeysForUser(String user)
    {
	    String TFA_INTERNAL_ROOT_DIR = Properties.internalDir + File.separator + ".root";
            String file   = TFA_INTERNAL_ROOT_DIR + File.separator + user + "_mykey.rsa";
	    String pubKey = TFA_INTERNAL_ROOT_DIR + File.separator + user + "_mykey.rsa.pub";
    }

    private String removeSubDirectoryInNodes(PrintWriter out, String subDirName, String nodesString)
    {
        String msg = "DONE";
        TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : " + nodesString);
        String request = myhostname + ":" + "removesubdirectories:" + subDirName;
        List nodesSet = new ArrayList();
      if(nodesString.equals("all"))
      {
        Iterator it = TFAHost.getHostsInTFA().iterator();
        while(it.hasNext())
        {
          nodesSet.add(it.next());
        }
      }
      else
      {
        String[] hosts = nodesString.split(",");
        for(String host : hosts)
        {
          nodesSet.add(host.trim());
        }
      }
      if(nodesSet.contains(myhostname))
      {
        try
        {
          msg = TFADirectoryManager.removeSubDirectories(subDirName, out);
        }
        catch(IOException e)
        {
          TFACLogger.logger.error("IOException in removeSubDirectories() : " + e.getMessage(), e);
        }
      }          
      processRequestOnRemoteNodes(out, request, nodesSet);             

      return msg;
    }

    private String getKey(String key, String fileName)
    {
	    String value = null;

	    try(BufferedReader br = new BufferedReader(new FileReader(fileName))) 
	    {
		    String line; 	
		    while ((line = br.readLine()) != null) 
		    {
		        if(line.startsWith(key))
		        {
			    value = line.split("=")[1];
			    break;
		        }
		    }
	    }
	    catch(FileNotFoundException e)
	    {
		    TFACLogger.logger.error("MessageHandler : File " + fileName  + " not found", e);
	    }
	    catch(IOException ioe)
	    {
		    TFACLogger.logger.error("MessageHandler : IOException in getKey call", ioe);
	    }

	    return value;	
    }

    private boolean isSymbolicLink(File f)
    {
       boolean result = false;
        try 
        {
            if(!f.getAbsoluteFile().equals(f.getCanonicalFile()))
            {
                result = true;
            }
        }
        catch(Exception ex)
        {
            TFACLogger.logger.info("Exception in isSymbolicLink() : " + ex.getMessage());
            result = true;
        }
        return result;        
    }
    
    private boolean updateJavaHome(String javaHome)
    {
        boolean result = true;
        String javaPath = javaHome + File.separator + "bin" + File.separator + "java";
        File javaFile = new File(javaPath);
        if(!javaFile.exists())
        {
            return false;
        }
        List hosts = TFAHost.getHostsInTFA();
        String TFA_HOME = Properties.getTFAHome();
        String TFACTL   = Properties.getTFACtl();
        Iterator it = hosts.iterator();
        String host = null;
        while(it.hasNext())
        {
            try
            {
                host = (String) it.next();
                if(!host.equalsIgnoreCase(myhostname))
                {
                    String hostTFAHome = TFA_HOME.replace(myhostname, host);
                    String realJavaHome = hostTFAHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + javaHome + " -local";
                    
                    String[] commands = {"executecommand", host, "\"", realJavaHome, "\""};
                    TFACLogger.logger.info("Updating JAVA_HOME on : " + host);
                    ExecUtil.execute(TFACTL, commands, null, null);
                }
            }
            catch(IOException e)
            {
                result = false;
                TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + e.getMessage(), e);
            }
            catch(Exception ex)
            {
                result = false;
                TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + ex.getMessage(), ex);                
            }
        }
        return result;
    }

    public static void printHash(Hashtable ht)
    {
        Enumeration e = Global.profileProperties.keys();
        TFACLogger.logger.debug("ID:\tTIMEOUT");
        while(e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            Profile p = (Profile) ht.get(key);
            TFACLogger.logger.debug(key + "\t" + p.getTimeout());
        }
        TFACLogger.logger.debug("\n");
    }

    public static String getActiveProfiles(Hashtable ht)
    {
        String profiles = "";
        Enumeration e = Global.profileProperties.keys();

        while(e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            profiles = profiles.concat(" " + key);
        }

        return profiles;
    }

    private String sendCollectorFile(PrintWriter out, String fileName)
    {
        String resultStr = "";
        String status = "SUCCESS";
        Iterator it = TFAHost.getHostsInTFA().iterator();
        while(it.hasNext())
        {
            String host = (String)it.next();
            if(!host.equalsIgnoreCase(myhostname))
            {
                TFACLogger.logger.debug("Making Socket connection to : " + host);
                try (SSLSocket s = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(),
                        Properties.trustStore, Properties.trustStorePassword)) {
                    if (s == null) {
                        out.println("MessageHandler : Connection refused! " + host);
                    } else {
                        TFACLogger.logger.debug("Sending " + fileName + " to " + host);
                        try (OutputStream os = s.getOutputStream(); PrintWriter osw = new PrintWriter(os, true);
                                BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()))) {

                            String collectorfileName = fileName;

                            File f = new File(collectorfileName);
                            String thisHost = myhostname;
                            String request = thisHost + ":transferfile:" + collectorfileName + ":" + f.length() + ":"
                                    + thisHost;
                            TFACLogger.logger.debug("Remote request - " + request);
                            osw.println(request);
                            osw.flush();
                            String line;
                            // wait until the remote node is ready to receive the file
                            while ((line = br.readLine()) != null) {
                                if (line.equals("READY_TO_RECIVE_FILE")) {
                                    break;
                                }
                            }
                            File file = new File(collectorfileName);
                            try (FileInputStream fis = new FileInputStream(file)) {
                                byte[] buf = new byte[8192];
                                int len = 0;

                                int totalWritten = 0;
                                while ((len = fis.read(buf)) != -1) {
                                    os.write(buf, 0, len);
                                    os.flush();
                                    totalWritten += len;
                                }
                                fis.close();
                                TFACLogger.logger.debug("Total Written to Socket : " + totalWritten);
                            } catch (IOException ex) {
                                TFACLogger.logger
                                        .error("IOException while writing to socket : " + ex.getMessage(), ex);
                            }
							while ((line = br.readLine()) != null) 
							{
								TFACLogger.logger.debug("Msg from remote node - " + line);
								if(line.equals("SUCCESS"))
								{
									status = line;
									break;
								}
							}
							br.close();				
							osw.close();
							os.close();
						}
						catch(IOException ex)
						{
							TFACLogger.logger.error("IOException while copying file : " + ex.getMessage(), ex);
						}                        
                        if (!s.isClosed()) {
                            s.close();
                        }
                    }
                } catch (IOException ex) {
                    TFACLogger.logger.error("IOException in sendCollectorFile : " + ex.getMessage(), ex);
                }
			} 
		}
		return status;
	}        

    public void restartConnectionAcceptorThread()
    {	
	    TFACLogger.logger.info("Restarting ConnectionAcceptor on updating port");
	    if(Global.getConnectionAcceptorThread() != null)
	    {
		    Global.getConnectionAcceptorThread().stopThread();
	    }

	    ConnectionAcceptor ca = new ConnectionAcceptor();
	    ca.setName("ConnectionAcceptor");
	    ca.start();
	    Global.setConnectionAcceptorThread(ca);
	}

	public String getSingleLineFileContent(String file)
	{
		String str = null;
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				str = line.trim();
			}
		} catch (IOException ex) {
			System.out.println("Error getSingleLineFileContent");
			ex.printStackTrace();

		}

		return str;
	}

    private ArrayList<EventQueryRequest> getRequestPerNode(String eventMapString , String localhost)
    {
        ArrayList<EventQueryRequest> requestList = new ArrayList<>();
        Map<Set<String>, String> eventMap = new HashMap<>();
        if (null != eventMapString) {
            if (!JSONUtil.isJSONValid(eventMapString)) {
                TFACLogger.alertlogger.error("Invalid event json " + eventMapString);
                return requestList;
            }
            TFACLogger.alertlogger.debug("valid eventMapString");

            JsonReader jsonReader = Json.createReader(new StringReader(eventMapString));
            JsonArray jsonlist = jsonReader.readArray();
            jsonReader.close();

            TFACLogger.alertlogger.info("jsonlist object  : " + jsonlist);
            for (JsonValue json : jsonlist) {
                JsonObject jsonobject = (JsonObject) json;

                if (jsonobject.containsKey("hostname")) {
                    String f1 = "yyyyMMddHHmmssSSS";
                    String f2 = "MM/dd/yyyy HH:mm:ss";

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(f1);
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(f2);

                    try {
                        String to = null;
                        if (jsonobject.containsKey("to")) {
                            String toTemp3 = jsonobject.getString("to");
                            Date date = simpleDateFormat.parse(toTemp3);
                            to = simpleDateFormat2.format(date);

                        }
                        String from = null;
                        if (jsonobject.containsKey("from")) {

                            String fromTemp3 = jsonobject.getString("from");
                            Date date = simpleDateFormat.parse(fromTemp3);
                            from = simpleDateFormat2.format(date);
                        }

                        String json2 = "{\"data_type\":\"event\",\"name\":\"" + jsonobject.getString("event_name") + "\"";
                        if (jsonobject.containsKey("component") && (!jsonobject.getString("component").equalsIgnoreCase("rdbms") || jsonobject.containsKey("database")))
                            json2 = json2 + ",\"component\":\"" + jsonobject.getString("component") + "\"";
                        if (jsonobject.containsKey("database"))
                            json2 = json2 + ",\"database\":\"" + jsonobject.getString("database") + "\"";
                        if (jsonobject.containsKey("instance"))
                            json2 = json2 + ",\"instance\":\"" + jsonobject.getString("instance") + "\"";
                        if (null != to)
                            json2 = json2 + ",\"to\":\"" + to + "\"";
                        if (null != from)
                            json2 = json2 + ",\"from\":\"" + from + "\"";
                        json2 += "}";

                        Set<String> nodeSet = new HashSet<>();
                        if (jsonobject.getString("hostname").equals("all"))
                            nodeSet.addAll(TFAHost.getHostsInTFA());
                        else if (jsonobject.getString("hostname").equals("local") || jsonobject.getString("hostname").equals(localhost))
                            nodeSet.add(localhost);
                        else if (jsonobject.getString("hostname").indexOf(",") != -1) {
                            nodeSet.addAll(Arrays.asList((jsonobject.getString("hostname")).split(",")));
                        } else
                            nodeSet.add(jsonobject.getString("hostname"));

                        List nodeList = new ArrayList();
                        nodeList.addAll(nodeSet);

                        EventQueryRequest reqList = new EventQueryRequest(nodeList, json2);

                        requestList.add(reqList);
                        TFACLogger.alertlogger.info("nodeSet " + nodeSet + "reqList "+reqList.toString()+"from getRequestPerNode");
                    } catch (Exception e) {
                        TFACLogger.alertlogger.error("Exception in  getting request per node  : " + e.getMessage());
                    }

                }

            }
        }
        return requestList;
    }

    private boolean isSecureCommand(String command)
    {
        boolean result = false;
        if(command.equals("checkTFAMain") ||
                command.equals("zipreadyfortransferusingtag") ||
                command.equals("startziptransferusingtag") ||
                command.equals("checkTFAStatus") ||
                command.equals("setconfig") ||
                command.equals("runinventory") ||
                command.equals("ActionDone") ||
                command.equals("printlocationofrepository") ||
                command.equals("defaultusers") ||
                command.equals("printmaxsizeofrepository") ||
                command.equals("listtfausers") ||
                command.equals("getRepositoryLocation") ||
                command.equals("getTFARunMode") ||
                command.equals("printhosts") ||
                command.equals("printtfahome") ||
                command.equals("getInventoryLocation") ||			
                command.equals("hostsync") ||
                command.equals("gethashkey") ||
                command.equals("runcommandinhost") ||
                command.equals("executecommand") ||
                command.equals("printbuildversion") ||
                command.equals("stopSecureTFAThread") ||
                command.equals("restartNode") ||
                command.equals("createuserkey") ||
                command.equals("restrictprotocol") ||
                command.equals("syncpatch") ||
                command.equals("sendselfuninstalltohost") ||
                command.equals("printconfig") ||
                command.equals("printrepository") ||
                command.equals("changerepositorydir") ||
                command.equals("changerepositorysize") ||
                command.equals("blackout") ||
                (command.equals("addtfauser") && (Properties.envType != null && Properties.envType.equals("ATP")))) 
        {
            result = true;
        }
        return result;
    }
}
