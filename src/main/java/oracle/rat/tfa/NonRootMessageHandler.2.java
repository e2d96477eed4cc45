package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable{
	
	String myhostname = Properties.getHostName();
	
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest) {
		processRequestOnRemoteNodes(outToClient, remoteRequest, null, true);
	}
	
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest, List<String> requestedNodes) {
		processRequestOnRemoteNodes(outToClient, remoteRequest, requestedNodes, true);
	}
	
	@SuppressWarnings("deprecation")
	private void processRequestOnRemoteNodes(PrintWriter outToClient,String remoteRequest, List<String> requestedNodes, boolean isPrintOption) {
		
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		String line;

		List<String> nodeList = null;
		if(requestedNodes != null)
		{
			nodeList = requestedNodes;
		}
		else
		{
			nodeList = TFAHost.getHostsInTFA();
		}
		for(String node : nodeList)
		{
			if(!node.equalsIgnoreCase(myhostname))
			{
				TFACLogger.logger.debug("Making Socket connection to : " + node);
				try (SSLSocket s = SocketManager.getSecureSocketConnection(node.trim(),Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
				{
					if(s == null)
					{
						TFACLogger.logger.error("Failed to connect to Node : " + node);
						if(isPrintOption)
							outToClient.println("Connection refused!" + node);
						continue;
					}
					try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
								BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
							)
					{
						outToServer.println(remoteRequest);
						while((line = inFromServer.readLine()) != null)
						{
							TFACLogger.logger.trace(node + " : " + line);
							// DONE, SUCCESS or FAIL ends the remote node's reply
							if(line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAIL"))
								break;
							if(isPrintOption)
								outToClient.println(line);
						}
					}
					catch (IOException ioe) 
					{
						TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
					}
					if(!s.isClosed())
					s.close();
				} 
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
				}
			}
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private void processRequestOnRemoteNode(String node,PrintWriter outToClient,String remoteRequest)
	{
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		if(node != null)
		{
			TFACLogger.logger.debug("Making Socket connection to : " + node);
			try (SSLSocket s = SocketManager.getSecureSocketConnection(node,Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
			{
				if(s == null)
				{
					TFACLogger.logger.error("Failed to connect to Node : " + node);
					outToClient.println("Connection refused!" + node);
					return;
				}
				try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
							BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
						)
				{
					outToServer.println(remoteRequest);
					String line;
					while((line = inFromServer.readLine()) != null && 
							!line.equals("DONE") && !line.startsWith("SUCCESS") && !line.startsWith("FAILED"))
					{
						outToClient.println(line);
					}
				}
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
				}
				if(!s.isClosed())
				s.close();
			} 
			catch (IOException ioe) 
			{
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private String processRequestOnRemoteNode(String node,String remoteRequest)
	{
		String resultMessage = "";
		TFACLogger.logger.debug("Remote Request : " + remoteRequest);
		if(node != null)
		{
			TFACLogger.logger.debug("Making Socket connection to : " + node);
			try (SSLSocket s = SocketManager.getSecureSocketConnection(node,Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword))
			{
				if(s == null)
				{
					TFACLogger.logger.error("Failed to connect to Node : " + node);
					resultMessage = "CONNECTION REFUSED";
					return resultMessage;
				}
				try (PrintWriter outToServer = new PrintWriter(s.getOutputStream(), true);
							BufferedReader inFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
						)
				{
					outToServer.println(remoteRequest);
					String line;
					while((line = inFromServer.readLine()) != null &&  
							!line.equals("DONE") && !line.startsWith("SUCCESS") && 
							!line.startsWith("FAILED"))
					{
						resultMessage += line;
							
					}
				}
				catch (IOException ioe) 
				{
					TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage() , ioe);
				}
				if(!s.isClosed())
				s.close();
			} 
			catch (IOException ioe) 
			{
				TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node , ioe);
			}
		}
		return resultMessage;
	}
	
	
	private void checkAndRemoveFile(File filename) {

		if( filename != null && filename.exists() ) {
			try {
				filename.delete();
			}
			catch(Exception ex ) {
				ex.printStackTrace();
			}
		}

	}
	
	private void checkTFAMainInAllNodes(PrintWriter outToClient) {
		String requestType = myhostname + ":" + "checkTFAStatus"  + ":";
		processRequestOnRemoteNodes(outToClient, requestType);
	}
	
	
	private String getPidOfTFAMain()
	{
		String pid = null;
		String line;
		try(BufferedReader reader = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile")))
		{
			while((line = reader.readLine()) != null )
			{
				TFACLogger.logger.debug("Inside getPidOfTFAMain : " + line);
				pid = line;
			}
		}
		catch(IOException ioe)
		{
			TFACLogger.logger.error("IOException in getPidOfTFAMain : " + ioe.getMessage() , ioe);
		}
		return pid;
	}
	
	private void dumpDirectoriesInNodes(PrintWriter outToClient, String nodes, String flag, String fileName, String orderByDate)
    {
    	String typeRequested = myhostname + ":" + "printdirectories" + ":" + flag + ":" + fileName + ":" + orderByDate;
    	List<String> nodeList = new ArrayList<String>();
    	if(!nodes.equals("") && !nodes.equals("local"))
    	{
    		if(nodes.equals("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
    }
	private void dumpConfigInNodes(PrintWriter outToClient, String nodes, String configName) {
		String typeRequested = myhostname + ":" + "printconfig" + ":" + "node=local~name=" + configName;
		List<String> nodeList = new ArrayList<String>();
		if(!nodes.equals("") && !nodes.equalsIgnoreCase("local"))
    	{
    		if(nodes.equalsIgnoreCase("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
	}
	
	private void dumpInventoryInNodes(PrintWriter outToClient, String nodes)
	{
		String typeRequested = myhostname + ":" + "printinventory";
    	List<String> nodeList = new ArrayList<String>();
    	if(!nodes.equals("") && !nodes.equals("local"))
    	{
    		if(nodes.equals("all"))
    		{
    			nodeList.addAll(TFAHost.getHostsInTFA());
    		}
    		else
    		{
    			String[] nodesListSplit = nodes.split(",");
    			for(String node : nodesListSplit)
    			{
    				nodeList.add(node.trim());
    			}
    		}
    	}
    	if(nodeList.contains(myhostname))
    	{
    		TFAInventoryManager.printInventory(outToClient);
    	}
    	processRequestOnRemoteNodes(outToClient, typeRequested, nodeList);
    	if(nodes.equals("all"))
    	{
    		List<String> cellNameList = new ArrayList<String>();
    		String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
    		File cellNamesFileExists = new File(cellNamesFile);
    		if(cellNamesFileExists.exists())
    		{
    			String line;
    			try(BufferedReader br = new BufferedReader(new FileReader(cellNamesFile)))
    			{
    				while  ((line = br.readLine()) != null)
    				{
    					cellNameList.add(line.trim());
    				}
    				br.close();
    				if(cellNameList.size() > 0)
    				{
    					TFACLogger.logger.debug("No of cells : " + cellNameList.size());
    					for(String cell : cellNameList)
    					{
    						String fileName = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
    						File file = new File(fileName);
    						if(file.exists())
    						{
    							TFACLogger.logger.debug("Inventory File exists : " + fileName);
    							CreateFileEntitiesFromXml cfe = new CreateFileEntitiesFromXml(fileName);
        						List<FileEntity> localFileEntitiesList = cfe.getFileEntities();
        						for(FileEntity fe : localFileEntitiesList)
        						{
        							fe.printFileDetails(outToClient, cell);
        						}
    						}
    					}
    				}
    			}
    			catch (FileNotFoundException fnfe) {
    				TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
    			}
    			catch (IOException ioe) {
    				TFACLogger.logger.error("IOException encountered in printinventory");
    			}
    		}
    	}
	}
	
	private void dumpOngoingCollectionsInAllNodes(PrintWriter outToClient)
	{
		String typeRequested = myhostname + ":" + "printOngoingCollections";
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}
	
	private void dumpActionsInAllNodes(PrintWriter outToClient, String requestId)
	{
		String typeRequested = myhostname + ":" + "printactions";
		if(requestId != null)
			typeRequested += ":" + requestId;
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}
	
	private void dumpRepositoryInAllNodes(PrintWriter outToClient, String requestId)
	{
		String typeRequested = myhostname + ":" + "printrepository";
    	processRequestOnRemoteNodes(outToClient, typeRequested);
	}

}
