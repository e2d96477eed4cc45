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
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable
{
  private String       reqUser    = "";
  String               myhostname = Properties.getHostName();

  private String removeDirectoryInNodes(PrintWriter pw, String path, String nodes)
  {
    String ret = "DONE";
    TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : "+nodes);
    String request = myhostname+":removedirectory:"+path;
    List<String> nodeList = new ArrayList<String>();
    if(nodes.equals("all"))
    {
      for(String host : TFAHost.getHostsInTFA())
      {
        nodeList.add(host);
      }
    }
    else
    {
      String[] ndlist = nodes.split(",");
      for(String nd : ndlist)
      {
        nodeList.add(nd.trim());
      }
    }
    if (nodeList.contains(myhostname))
    {
      ret = TFADirectoryManager.removeDirectory(path, pw, false);
    }
    processRequestOnRemoteNodes(pw, request, nodeList);
    
    return ret;
  }

  private String getRemoteTFAHome(String nodeName){
    String nodeInHome = myhostname+ File.separator + "tfa_home";
    String nodeOutHome = nodeName+ File.separator + "tfa_home";
    String remoteNodeHome = Properties.getTFAHome().trim().replaceAll(nodeInHome, nodeOutHome);
    return remoteNodeHome;
  }
  private String getCommandFromTag(String tag)
  {
    String command = null;
    String tfactl = Properties.getTFACtl();
    if(tag.startsWith(tfactl))
    {
      String[] cmds = tag.split(";");
      command = cmds[0];
    }
    else if(tag.equals("removewallet"))
    {
      command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if(tag.equals("removecellnames"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
    }
    else if(tag.equals("removecellips"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
    }
    else if(tag.startsWith("cellinv-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = Properties.internalDir + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.startsWith("cellinvxml-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = Properties.inventoryDir + File.separator + "inventory_" + cell + ".xml";
      }
    }
    else if(tag.startsWith("rmcellinv-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = "rm -f " + Properties.internalDir + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if(tag.equals("cellnames"))
    {
      command = Properties.internalDir +File.separator+"cellnames.txt";
    }
    else if(tag.equals("cellips"))
    {
      command = Properties.internalDir +File.separator+"cellips.txt";
    }
    else if(tag.startsWith("walletfile-"))
    {
        String filenm = tag.split("-")[1];
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("repofile-"))
    {
        String filenm = tag.split("-TAG-")[1].replace("-FILE-", File.separator);
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("ipsfile-"))
    {
        String filenm = tag.split("-USER-")[1].replace("-FILE-", File.separator);
        if(filenm != null && !filenm.contains("..")){
            try
            {
                command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "ips" + File.separator + filenm;
                if(isSymbolicLink(new File(command)))
                {
                    command = null;
                }
            } catch (IOException e){
                command = null;
            }
        }
    }
    else if(tag.startsWith("srdcfile-"))
    {
      String tagName = tag.split("-TAG-")[1];
      TFACLogger.logger.info("getCommandFromTag srdc tag: "+tagName);
      if(tagName != null && !tagName.contains("..")){
          try
          {
              String filenm = "tfa_" + tagName + ".xml";
              command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + 
                  File.separator + "srdc" + File.separator + "user_" + reqUser + File.separator + filenm;
              TFACLogger.logger.info("getCommandFromTag srdc command: "+command);
              if(isSymbolicLink(new File(command)))
              {
                  command = null;
              }
          } catch (IOException e){
              command = null;
          }
      }
    }
    else if(tag.equals("tfactloratop"))
    {
      command = tfactl + " analyze -comp oratop ";
    }
    else if(tag.equals("tfactlruntool"))
    {
      command = tfactl + " run ";
    }
    else if(tag.equals("tfactlips"))
    {
      command = tfactl + " local ips ";
    }

    TFACLogger.logger.error("Command in getCommandFromTag :" + command);
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    return command;
  }
  
  private String getCommandFromTag(String nodeName,String tag)
  {
    String command = null;
    if(tag == null)
    {
      return command;
    }
    String nodeHome =getRemoteTFAHome(nodeName);
    String tfactl = nodeHome+File.separator+"bin"+File.separator+"tfactl";
    if(tag.startsWith(tfactl))
    {
      String[] cmds = tag.split(";");
      command = cmds[0];
    }
    else if(tag.equals("removewallet"))
    {
      command = "rm -rf " + nodeHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if(tag.equals("removecellnames"))
    {
      command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "cellnames.txt";
    }
    else if(tag.equals("removecellips"))
    {
      command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "cellips.txt";
    }
    else if(tag.startsWith("rmcellinv-"))
    {
      String cell = tag.split("-")[1];
      if(isValidCellName(cell))
      {
        command = "rm -f " + nodeHome + File.separator + "internal" + File.separator + "." + cell + ".inv";
      }
    }
    else if(tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + nodeHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if(tag.equals("tfactloratop"))
    {
      command = tfactl + " analyze -comp oratop ";
    }
    else if(tag.equals("tfactlruntool"))
    {
      command = tfactl + " run ";
    }
    else if(tag.equals("tfactlips"))
    {
      command = tfactl + " local ips ";
    }
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    return command;
  }
  
  private String performActionsInRemoteNodes(String inputParams,PrintWriter pw,String action,String actionType,String actionStatus,boolean checkflag)
  {
    String returnStat = "SUCCESS";
    Object actionObj = null;        
    String request;
    if(inputParams != null)
    {
      request = myhostname+":"+action.trim() + ":"+inputParams;
    }
    else
    {
      request = myhostname+":"+action.trim();
    }
    processRequestOnRemoteNodes(pw,request);
    return returnStat;
  }
  
  private String performActionsInNode(String inputParams,PrintWriter pw,String action,String actionType,String actionStatus,boolean checkflag,String node)
  {
    String returnStat = "SUCCESS";
    Object actionObj = null;        
    String request;
    if(inputParams != null)
    {
      request = myhostname+":"+action.trim() + ":"+inputParams;
    }
    else
    {
      request = myhostname+":"+action.trim();
    }
    processRequestOnRemoteNode(node,pw,request);
    return returnStat;
  }
  
  public boolean isNodePartOfTFA(String nodeName){
	return TFAHost.getHostsInTFA().contains(nodeName);
}

  private String removeSubDirectoryInNodes(PrintWriter pw, String path, String nodes)
  {
    String ret = "DONE";
    TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : "+nodes);
    String request = myhostname+":removesubdirectories:"+path;
    List<String> nodeList = new ArrayList<String>();
    if(nodes.equals("all"))
    {
      for(String host : TFAHost.getHostsInTFA())
      {
        nodeList.add(host);
      }
    }
    else
    {
      String[] ndlist = nodes.split(",");
      for(String nd : ndlist)
      {
        nodeList.add(nd.trim());
      }
    }
    if (nodeList.contains(myhostname))
    {
      try
      {
        ret = TFADirectoryManager.removeSubDirectories(path, pw);
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("IOException in removeSubDirectories() : "+e.getMessage(), e);
      }
    }
    processRequestOnRemoteNodes(pw, request, nodeList);
    return ret;
  }
  
  private int createWrapFile(String outfile, String zipfile, String node)
  {
    BufferedReader als = null;
    String line = "";
    boolean error = false;
    int retval = 0;
    try
    {
      String[] args = {Properties.getTFAHome()+File.separator+"bin"+File.separator+"tfaosutils.pl", "export2wrapfile", outfile, zipfile, node};
      TFACLogger.logger.debug("NonRootMessageHandler : Command : "+ args);
      Process p = ExecUtil.execute(Properties.getPerlPath(), args, null, null);
      als=new BufferedReader(new InputStreamReader(p.getInputStream()));
      while ((line = als.readLine()) != null)
      {
        if(error == true)
        {
          TFACLogger.logger.info(line);
        }
        else
        {
          TFACLogger.logger.debug("NonRootMessageHandler : LINE : "+line);
        }
        if(line.contains("ERROR"))
        {
          TFACLogger.logger.info("NonRootMessageHandler : "+line);
          error = true;
          retval = 1;
        }
      }
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("NonRootMessageHandler : Exception in createWrapFile "+e.getMessage());
    }
    finally{
        try
        {
            if(null != als)
            {
                als.close();
            }
        }
        catch(IOException e)
        {
            TFACLogger.logger.error("NonRootMessageHandler : Exception in createWrapFile while closing resources: "+e.getMessage());
        }
    }
    return retval;
  }
  
  private String getKey(String key,String fileName)
  {
    BufferedReader br = null;
    String line =null;
    String val = null;
    try
    {
      br = new BufferedReader(new FileReader(fileName));
      while((line = br.readLine())!=null)
      {
        if(line.startsWith(key))
        {
          String[] data = line.split("=");
          val = data[1];
          break;
        }
      }
      br.close();
      br = null;
    }
    catch(FileNotFoundException e)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : File "+fileName+" not found");
      e.printStackTrace();
    }
    catch(IOException e)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : IOException in getKey call");
      e.printStackTrace();
    }
    finally
    {
        try
        {
            if(null != br)
            {
                br.close();
            }
        }
        catch(IOException e)
        {
            TFACLogger.logger.error("NonRootMessageHandler : Exception in getKey while closing resources: "+e.getMessage());
        }
    }
    return val;
  }
  
  
  private boolean isValidCellName(String cell)
  {
    return cell != null && !cell.contains("..") && cell.matches("[A-Za-z0-9._]+");
  }

  private boolean isSymbolicLink(File file)
  {
      boolean result = false;
      int count = 0;
      try
      {
        result = !file.getAbsoluteFile().equals(file.getCanonicalFile());
      }
      catch(Exception e)
      {
        TFACLogger.logger.info("Exception in isSymbolicLink() : "+e.getMessage());
        result = true;
      }
      return result;
  }

  public String updateActions(List<Action> actions)
  {
    String returnStat = "NONE";
    if(actions.size() > 0)
    {
      try
      {
        for(Action action : actions)
        {
          TFACLogger.logger.debug("Processing Action : "+action.getActionName()+":"+action.getActionStatus());
          returnStat = action.getActionRequestArgs();
          action.setActionComplete();
          action.store();
        }
      }
      catch(Exception e)
      {
      }
    }
    TFACLogger.logger.debug("Returning : "+returnStat);
    return returnStat;
  }
  

  /**
   * This Method is used to fetch Grid Owner
   * It reads ORACLE_OWNER from CRS_HOME/crs/install/crsconfig_params.
   * 
   * @return Grid Owner, or "-1" if it cannot be found
   */
  public String getGridOwner()
  {
    String gridHome = Properties.getCRSHome();
    String crsConfig = gridHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params";
    File fileName = new File(crsConfig);
    String gridOwner = "-1";
    try
    {
      if(fileName.exists())
      {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        String line = null;
        while((line = br.readLine()) != null)
        {
          if(line.matches("^ORACLE_OWNER=(.*)$"))
          {
            String[] gownerArr = line.split("=");
            gridOwner = gownerArr[1];
            break;
          }
        }
        br.close();
      }
    }
    catch(FileNotFoundException e)
    {
      TFACLogger.logger.info("FileNotFoundException encountered"+e.getMessage());
      e.printStackTrace();
    }
    catch(IOException e)
    {
      TFACLogger.logger.info("IOException encountered"+e.getMessage());
      e.printStackTrace();
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("Exception encountered"+e.getMessage());
      e.printStackTrace();
    }
    return gridOwner;
  }
}
