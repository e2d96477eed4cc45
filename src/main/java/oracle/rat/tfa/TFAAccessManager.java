/*
 * Keeps the list of OS users allowed to use TFA as TFAUser entities in a Berkeley DB JE entity
 * store, keyed by user name. Each add, block, unblock, promote or demote call reads the entity
 * with getTFAUser, changes one flag and writes the whole entity back with put. Adding a user of
 * type "USER" also creates an RSA key pair under the internal ".root" directory and gives that
 * user a copy of the public key under the data directory; removal deletes both. Default users come
 * from the CRS ORACLE_OWNER setting, the ADE user, the owners of single-instance Oracle homes
 * found through oratab and the central inventory, and "orarom". Access checks and promote/demote
 * changes reach other hosts over SSL sockets as colon-joined command strings.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;

/**
 * Holds only static methods and no fields; store access goes either through a new TFAUserDA per
 * call or straight to the primary index taken from DbManager's entity store.
 */
public class TFAAccessManager
{
  public TFAAccessManager()
  {
  }

  /**
   * Lists every user by passing a null filter; a DatabaseException from the overload is logged
   * here and not passed on.
   */
  public static void listTFAUsers(PrintWriter out)
  {
	  try {
		  listTFAUsers(out, null);
	  } catch (DatabaseException e) {
	      TFACLogger.logger.error("Exception in listTFAUsers : " + e.getMessage());
	  }
  }

  /**
   * Writes one line per stored user whose OS account still exists, with the fields joined by "!":
   * host, name, type, allowed flag, promoted flag. With a filter, only the entry whose trimmed
   * name matches it case-insensitively is printed, so " Oracle " matches a stored "oracle".
   */
  public static void listTFAUsers(PrintWriter out, String user) throws DatabaseException
  {
    List<TFAUser> list = getAllUsers();
    if(list != null)
    {
    	try{
            Iterator<TFAUser> iter = list.iterator();
		      while(iter.hasNext())
		      {
              	TFAUser mem = iter.next();
              	// Entries whose OS account is gone are skipped here but stay in the store.
              	if(Utilities.isUserExists(mem.getUserName())) {
              		TFACLogger.logger.debug("listTFAUsers :  Found user :"+mem.getUserName()+":");
                    if (null != user)
                    		TFACLogger.logger.debug("listTFAUsers :  Passed user :"+user+":");
                    if (user != null && !user.trim().equalsIgnoreCase(mem.getUserName().trim()))
                        	continue;
    	          	out.println(Properties.getHostName()+"!"+mem.getUserName()+"!"+mem.getUserType()+"!"+mem.isAllowed()+"!"+mem.isPromoted());
              	}
		      }
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("Exception in listTFAUsers : " + e.getMessage());
            e.printStackTrace();
        }
    }
  }

  /**
   * Gives the promoted flag of the first stored user that has an existing OS account and whose
   * trimmed name matches case-insensitively; a null user, no match or any exception gives false.
   */
  public static boolean isPromotedUser(String user) {
	    List<TFAUser> list = getAllUsers();
	    try {
	            Iterator<TFAUser> iter = list.iterator();
	            while(iter.hasNext())
	            {
	            	TFAUser mem = iter.next();
	            	if(Utilities.isUserExists(mem.getUserName())) {
                    if (user == null || !user.trim().equalsIgnoreCase(mem.getUserName().trim()))
	                      	continue;
	                   return mem.isPromoted();
	            	}
	            }
		} catch (Exception e) {
	        TFACLogger.logger.error("Exception in isPromotedUser : " + e.getMessage());
	        e.printStackTrace();
		}
		return false;
  }

  /**
   * put stores the entity under its primary key, inserting a new record or replacing the one with
   * the same user name, which is how the flag-changing methods save their edits.
   */
  private static void addTFAUser(TFAUser t)
  {
	  TFAUserDA tfaUserDA = new TFAUserDA();
	  tfaUserDA.pIdx.put(t);
  }
  /**
   * Returns true only when the user exists, was not yet promoted and the change was written; an
   * unknown user and an already promoted one both log the same error and give false.
   */
  public static boolean promoteTFAUserAccess(String userName)
  {
    boolean status = false;
    try{
	    TFAUser thiz = getTFAUser(userName);
	    if(thiz != null && !thiz.isPromoted()) {
	    	thiz.setPromoted(true);
            addTFAUser(thiz);
            status = true;
	    	TFACLogger.logger.info("Promoted TFA access for user '"+thiz.getUserType()+"'");
	    } else {
	    	TFACLogger.logger.error("Failed to promote TFA access for user '"+userName+"'");
	    }	
    } catch(Exception e) {
        TFACLogger.logger.error("Exception in promoteTFAUserAccess : " + e.getMessage());
        e.printStackTrace();
    }
    return status;
}

/**
 * Works like promoteTFAUserAccess in reverse: only an existing, promoted user is changed, and true
 * means the cleared flag was written.
 */
public static boolean demoteTFAUserAccess(String userName)
{
  boolean status = false;
  try{
	    TFAUser thiz = getTFAUser(userName);
	    if(thiz != null && thiz.isPromoted()) {
	    	thiz.setPromoted(false);
            addTFAUser(thiz);
            status = true;
	    	TFACLogger.logger.info("Demoted TFA access for user '"+thiz.getUserType()+"'");
	    } else {
	    	TFACLogger.logger.error("Failed to demote TFA access for user '"+userName+"'");
	    }	
  } catch(Exception e) {
      TFACLogger.logger.error("Exception in promoteTFAUserAccess : " + e.getMessage());
      e.printStackTrace();
  }
  return status;
}

  /**
   * Gives the stored promoted flag, or false when there is no entry; unlike isPromotedUser it does
   * not check the OS account, and the lookup is an exact match on the trimmed name.
   */
  public static boolean checkRunAsRootUser(String user) {
    
    boolean status = false;
    TFAUser thiz = getTFAUser(user);
    if(thiz != null) {
    	if(thiz.isPromoted()) {
    		status = true;
    	} else {
    		status = false;
    		}
    }    	
    return status;
  }

  /**
   * Same as the four-argument form with no status text returned to the caller.
   */
  public static boolean addTFAUser(String user, String userType, boolean allowed) {
  	return addTFAUser(user, userType, allowed, null);
  }

  /**
   * Appends one of "ADDED", "ALREADYINACL" or "FAIL" to statusMsg; a null builder is replaced by a
   * local one, so the text is then only logged. Returns true only when a new record was stored.
   * For type "USER", keys are made before directories. An exception from either lands in the
   * catch, which appends "FAIL" and returns false even though the record was already put.
   */
  public static boolean addTFAUser(String user, String userType, boolean allowed, StringBuilder statusMsg)
  {
    TFAUser t = new TFAUser(user, userType, allowed);
    boolean status = false;
    if(statusMsg == null) { statusMsg = new StringBuilder(""); }
    try{
    	if(getTFAUser(user) == null) {
	        addTFAUser(t);
	        if(userType.equals("USER")) {
	        	createKeysForUser(user);
	        	createDirsForUser(user);
	        }
	        TFACLogger.logger.info("Added access for user ["+t.getUserName()+"]");
	        status = true;
	        statusMsg.append("ADDED");
    	} else {
	        TFACLogger.logger.info("User ["+t.getUserName()+"] is already in TFA Access List");
    		statusMsg.append("ALREADYINACL");    	
    	}
    }
    catch(Exception e)
    {
        TFACLogger.logger.error("Failed to add TFA User ["+t.getUserName()+"]");
    	statusMsg.append("FAIL");    	    	
    }
    TFACLogger.logger.debug("statusMsg "+statusMsg);
    return status;
  }

  /**
   * Trims the name before the lookup; returns false for an unknown user. Key files are removed
   * only when the delete reports a record was removed and the type is "USER".
   */
  public static boolean removeTFAUser(String user)
  {
    TFAUser t = getTFAUser(user.trim());
    boolean status = false;
    if(t != null) {
        status = removeTFAUser(t);
        if(status && t.getUserType().equals("USER")) {
        	TFACLogger.logger.info("Removing keys for user "+t.getUserName());
        	removeKeysForUser(t.getUserName());
        }    	
    }
    TFACLogger.logger.info("Removing access for TFA User ["+user.trim()+"], Status : "+status);    
    return status;
  }
  /**
   * Deletes by primary key; the result tells whether a record was actually removed.
   */
  private static boolean removeTFAUser(TFAUser t)
  {
	  TFAUserDA tfaUserDA = new TFAUserDA();
	  return tfaUserDA.pIdx.delete(t.getUserName());
  }
  /**
   * Returns a status word rather than a boolean: "failed" for an unknown user, "alreadyblocked"
   * when the allowed flag is already false, otherwise the flag is cleared, saved and "blocked" is
   * returned.
   */
  public static String blockTFAUser(String user)
  {
    TFAUser t = getTFAUser(user);
    String status = "failed";
    if(t != null)
    {
        if(!t.isAllowed()) {
        	return "alreadyblocked";
        }
        t.setAllowed(false);
        addTFAUser(t);
        status = "blocked";
        TFACLogger.logger.info("Access blocked for User ["+t.getUserName()+"], Status : "+status);
    }
    return status;
  }
  /**
   * True only when an existing, blocked user was allowed again; unknown or already allowed users
   * give false.
   */
  public static boolean unblockTFAUser(String user)
  {
    TFAUser t = getTFAUser(user);
    boolean status = false;
    if(t != null && !t.isAllowed())
    {
        t.setAllowed(true);
        addTFAUser(t);
        status = true;
        TFACLogger.logger.info("Access unblocked for ["+t.getUserName()+"], Status : "+status);
    }
    return status;
  }

  /**
   * Exact, case-sensitive key lookup on the trimmed name; returns null when there is no such
   * entry.
   */
  public static TFAUser getTFAUser(String user)
  {
	  TFAUserDA tfaUserDA = new TFAUserDA();
	  return (TFAUser) tfaUserDA.pIdx.get(user.trim());
  }
  
  /**
   * Copies every entity from a cursor over the primary index into a new list, in key order, and
   * closes the cursor after the last one. On an exception it logs and returns whatever was
   * gathered so far, so callers get an empty list, not null.
   */
  public static List<TFAUser> getAllUsers()  {
	  List<TFAUser> list = new ArrayList<TFAUser>();
	  try {
	      EntityCursor<TFAUser> eCursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class).entities();
	      Iterator<TFAUser> iter = eCursor.iterator();
	      while(iter.hasNext())
	      {
	        TFAUser t = iter.next();
	        list.add(t);
	      }
	      eCursor.close();
	  } catch (Exception e) {
          TFACLogger.logger.error("Exception in getAllUsers : " + e.getMessage());
          e.printStackTrace();
		}
      return list;
  }

  /**
   * Deletes every user inside one transaction, using a cursor opened under that transaction with
   * read-uncommitted reads. Each entity is deleted by key through the same index, and the key
   * files of "USER" entries are removed as the loop goes. Returns true only after the commit
   * succeeds.
   */
  public static boolean removeAllTFAUsers()
  {
      boolean retVal = false;
      EntityCursor<TFAUser> eCursor = null;
      Transaction txn = null;
      try {
    	  txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
    	  CursorConfig cc = new CursorConfig();
    	  cc.setReadUncommitted(true);
    	  PrimaryIndex<String, TFAUser> priIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
    	  eCursor = priIdx.entities(txn, cc);
    	  try {
              Iterator<TFAUser> iter = eCursor.iterator();
              while(iter.hasNext())
              {
                TFAUser t = iter.next();
                TFACLogger.logger.info("Removing Access for User ["+t.getUserName()+"]");
                priIdx.delete(t.getUserName());
            	if(t.getUserType().equals("USER")) {
            		removeKeysForUser(t.getUserName());
            	}            
              }
              // JE needs a transaction's cursors closed before commit. Setting both to null
              // afterwards tells the catch block below there is nothing left to close or abort.
              eCursor.close();
              eCursor = null;
              txn.commit();
              txn = null;
              retVal = true;
    	  }
    	  catch(Exception e)
    	  {
              TFACLogger.logger.error("Exception in removeAllTFAUsers : " + e.getMessage());
              e.printStackTrace();
              // On failure inside the loop the cursor is closed and the transaction aborted; key
              // files already deleted from disk stay deleted.
              if(eCursor != null) {
                  eCursor.close();
              }
              if(txn != null) {
                  txn.abort();
                  txn = null;
              }          
    	  }
      }
      catch(Exception e)
      {
          // Reached when beginning the transaction or getting the index or cursor fails.
          TFACLogger.logger.error("TException in outer removeAllTFAUsers : " + e.getMessage());
          e.printStackTrace();
      }
      return retVal;
  }



  /**
   * Adds default users from several sources in order. The result is that of the last add made, so
   * an earlier failure can be hidden. For example, on a non-Windows host without an "orarom"
   * account it is the result of addSIOracleUsers.
   */
  public static boolean addDefaultTFAUsers()
  {
      // Path is <CRS home>/crs/install/crsconfig_params.
      File file = new File(Properties.getCRSHome() + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params");
      boolean status = false;
      HashMap<String, String> siOracleUsers = new HashMap<String, String>();
      if(file.exists()) {
	      BufferedReader br = null;
	      try {
	          br = new BufferedReader(new FileReader(file.getAbsolutePath()));
	        String line;
	          while ((line = br.readLine()) != null) {
	              // A line such as "ORACLE_OWNER= grid " adds user "grid". The name is also put in
	              // siOracleUsers so addSIOracleUsers does not add it again.
	              if(line.startsWith("ORACLE_OWNER=")) {
	                  String userName = line.substring("ORACLE_OWNER=".length()).trim();
	                  status = addTFAUser(userName, "USER", true);
	                  siOracleUsers.put(userName, "TRUE");
	                  TFACLogger.logger.debug("addDefaultTFAUsers User ("+userName+") status : "+status);
	              }
	          }
	          br.close();
	      } catch (FileNotFoundException e) {
	          TFACLogger.logger.error("FileNotFoundException in addDefaultTFAUsers : " + file.getAbsolutePath());
	      } catch (IOException e) {
	          TFACLogger.logger.error("IOException in addDefaultTFAUsers : " + e.getMessage());
	      }
    } else { TFACLogger.logger.error("Failed to add default Users to TFA as file "+file.getAbsolutePath()+" not exist"); }

      // The ADE user is added only when it is set and not empty.
      if(Properties.adeUser != null && Properties.adeUser.length() > 0)
      {
          status = addTFAUser(Properties.adeUser, "USER", true);
          TFACLogger.logger.debug("Add ADE User Status : "+status);
      }

    // Add owners of single-instance Oracle homes
    if(!Properties.isWindows())
    {
    	// Single-instance home owners are looked up only on non-Windows hosts.
    	status = addSIOracleUsers(siOracleUsers);
        TFACLogger.logger.debug("addDefaultTFAUsers addSIOracleUsers status : "+status);
    }
    
    // "orarom" is added only when such an OS account exists.
    if(Utilities.isUserExists("orarom")) {
      status = addTFAUser("orarom", "USER", true);
      TFACLogger.logger.info("Add ORAROM User Status : "+status);
    }  
    return status;
  }

  /**
   * Needs both an existing OS account and a stored entry with the allowed flag set; the promoted
   * flag plays no part.
   */
  public static boolean checkUserAccess(String user)
  {
    boolean status = false;
    if(Utilities.isUserExists(user))
    {
        TFAUser t = getTFAUser(user);
        if(t != null && t.isAllowed())
        {
            status = true;
        }
    }
    TFACLogger.logger.debug("Checking access for user ["+user+"],  Access Status : " + status);
    return status;
  }

  /**
   * Sends "<host>:checktfaaccess:<user>" to the target host's socket port over SSL and returns
   * true only for a "SUCCESS" reply. When host equals the local host name (case-sensitive), no
   * connection is made and false is returned.
   */
  public static boolean checkUserAccessOnRemote(String host, String userName, PrintWriter out)
  {
    boolean status = false ;
    String command = host+":checktfaaccess:"+userName;
    if(!host.equals(Properties.getHostName()))
    {
        TFACLogger.logger.debug("Making Socket connection to :"+host);
        SSLSocket sslSocket = null;

        try
        {
        	sslSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
        	// A null socket means no connection could be made, which counts as no access.
        	if(sslSocket == null) {
        		TFACLogger.logger.error("Connection refused! "+host);
        		return status;
        	}
            try (PrintWriter pw = new PrintWriter(sslSocket.getOutputStream(), true);
                 BufferedReader is = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()))) {

                pw.println(command);
                String line;
                // Reading stops at "SUCCESS" (true) or "FAILED" (false). The "not yet secured"
                // line is passed to out and ends the read with false only when out is given;
                // otherwise it is skipped like any other line. End of stream without a marker
                // leaves false.
                while((line = is.readLine()) != null)
                {
                    TFACLogger.logger.debug("checkUserAccessOnRemote: From "+host+" : " + line);
                    if(line.equals("SUCCESS")) { status=true; break; }
                    else if(line.equals("FAILED")) { status=false; break; }
                    else if (line.equals("TFA is not yet secured to run all commands") && out != null) { out.println("TFA is not yet secured to run all commands"); break; }
                }
                is.close();
                pw.close();
            } catch(IOException e) {
                TFACLogger.logger.error("IOException while writing to Socket Stream : "+e.getMessage(), e);
            }
            // Closing a socket's stream also closes the socket, so this close matters only when
            // the streams could not be opened.
            if(!sslSocket.isClosed())
            {
                sslSocket.close();
            }
        }
        catch(IOException e) {
            TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
        }
    }

    return status;
  }

  /**
   * Re-adds the defaults only if clearing the store committed; a failed clear gives false,
   * otherwise the result of addDefaultTFAUsers.
   */
  public static boolean resetTFAUsers()
  {
      boolean status = false;
      try
      {
          status = removeAllTFAUsers();
          TFACLogger.logger.debug("resetTFAUsers removeAllTFAUsers() status : "+status);
          if(status)
          {
              status = addDefaultTFAUsers();
              TFACLogger.logger.debug("resetTFAUsers addDefaultTFAUsers status : "+status);
          }
      }
      catch(Exception e)
      {
          TFACLogger.logger.error("Exception in resetTFAUsers : " + e.getMessage());
          e.printStackTrace();
      }
      return status;
  }

  /**
   * Sends the command to each other TFA host in turn, skipping the local name case-insensitively.
   * It waits on each host until a line is "DONE" or starts with the trimmed promote or demote
   * message. Replies are only logged; out gets only "Connection refused!<host>" lines.
   */
  public static void performActionsInRemoteNodes(String command, PrintWriter out, String isPromoted, String promoteMessage, String demoteMessage)
  {
      // With local host "node1" and isPromoted " true ", the text sent is "node1:true:" followed
      // by the command.
      String fullCommand = Properties.getHostName() + ":" +isPromoted.trim()+":"+command;
      List<String> hostsInTFA = TFAHost.getHostsInTFA();
      for(String h : hostsInTFA)
      {
          if(!h.equalsIgnoreCase(Properties.getHostName()))
          {
              TFACLogger.logger.debug("Making Socket connection to : "+h);
            SSLSocket sslSocket;
              try
              {
                sslSocket = SocketManager.getSecureSocketConnection(h.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
                if(sslSocket == null) {
                  out.println("Connection refused!"+h);
                  continue;
                }
                try (
                        PrintWriter pw = new PrintWriter(sslSocket.getOutputStream(), true);
                        BufferedReader is = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
                ) {
                  pw.println(fullCommand);
                  String line;
                  while((line = is.readLine()) != null)
                  {
                    if(line.equals("DONE") || line.startsWith(promoteMessage.trim()) || line.startsWith(demoteMessage.trim()))
                    {
                      TFACLogger.logger.debug("Status from "+h+" : "+line);
                      break;
                    }

                  }
                  is.close();
                  pw.close();
                } catch(IOException e) {
                  TFACLogger.logger.error("IOException while reading Socket Streams : "+e.getMessage(), e);

                }
                if(!sslSocket.isClosed())
                {
                  sslSocket.close();
                }
              }
              catch(IOException e) {
                  TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
              }
          }
      }
  }
  
  /**
   * Runs "tfactl access setupdir -user <user>" through ExecUtil and logs each line of its standard
   * output until the stream ends. Errors are logged and not thrown.
   */
  public static void createDirsForUser(String user)
  {
	  String tfactl = Properties.getTFACtl();
	  String[] args = { "access", "setupdir", "-user", user };
	  TFACLogger.logger.debug("Trying to execute command : tfactl "+Arrays.toString(args));
	  try {
		  Process pr = null;
		  try {
			  pr = ExecUtil.execute(tfactl, args);           
        	  String s;
        	  try (BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
        		  while((s = in.readLine()) != null)
        		  {
        			  TFACLogger.logger.debug("Output : "+s);
        		  }
        	  }
              TFACLogger.logger.debug("Successfully setup dirs for user " + user);

		  } catch (TFAValidationException e) {
			  TFACLogger.logger.error("Exception in validating tfaosutils path" + e.getMessage());
		  }
	  } catch(Exception e) {
		  TFACLogger.logger.error("Exception in setupdirs : " + e.getMessage());
		  e.printStackTrace();
	  }
  }

  /**
   * Generates keys for each stored "USER" entry whose private key file
   * <internalDir>/.root/<escaped name>_mykey.rsa is missing, leaving existing keys alone. An
   * exception from key generation stops the loop and is passed to the caller.
   */
  public static void createKeysForUser() throws Exception
  {
     List<TFAUser> users = getAllUsers();
     for(TFAUser user : users)
     {
       if(user.getUserType().equals("USER"))
       {
       String internalUser = user.getUserName();
       String eUser = Properties.getEscapedUserName(internalUser);
       String keyDir = Properties.internalDir + File.separator + ".root";
       String prKeyPath = keyDir + File.separator + eUser + "_" + "mykey.rsa";
       File f = new File(prKeyPath);
       if (!f.exists())
       {
    	   createKeysForUser(internalUser);    	   
       }
      }
     }
  }

  /**
   * Writes the key pair to <internalDir>/.root/<escaped name>_mykey.rsa and ".pub", and makes both
   * owner read-only. It then copies the public key into <dataDir>/.<escaped name>/ and gives that
   * directory and copy to the user and its primary group.
   */
  private static void createKeysForUser(String user) throws Exception {
  	Properties.getUserName();
  	String eUser = Properties.getEscapedUserName(user);
  	String keyDir = Properties.internalDir + File.separator + ".root";
  	String prKeyPath = keyDir + File.separator + eUser + "_" + "mykey.rsa";
  	File f;
  	String pbKey;
  	f = new File(keyDir);
  	// The key directory is created with owner-only rwx only when it is missing; an existing one
  	// keeps its permissions.
  	if (!f.exists())
  	{
  		f.mkdirs();
  		FileHelper.setPermission(keyDir, "rwx------");
  	}
  	// The lines below expect the public key next to the private key, at the same path with a
  	// ".pub" suffix.
  	KeyGen.generateKeyFiles("rsa", prKeyPath, user);
      
  	String suffix = ".pub";
  	pbKey = keyDir + File.separator + eUser + "_" + "mykey.rsa" + suffix;
    	  //PERMISSION SECTION
    	  FileHelper.setPermission(prKeyPath, "r--------");
    	  FileHelper.setPermission(pbKey, "r--------");
    String userdir = Properties.dataDir + File.separator  + "." + eUser ;
    String dstPath = userdir + File.separator + eUser + "_" + "mykey.rsa"+suffix;

    f = new File(userdir);
    // The id binary is /usr/bin/id by default, /usr/xpg4/bin/id on Solaris and /bin/id on AIX.
    String id = "/usr/bin/id";
    if(Properties.isSolaris())
    {
   	 // OVERRIDE ON SOLARIS TO GET USER LOGIN AND GROUP
   	 id = "/usr/xpg4/bin/id";
    }
    if(Properties.isAIX())
    {
   	 // OVERRIDE ON AIX
   	 id = "/bin/id";
    }
    
    // "id -g -n <user>" prints the primary group name, and only its first line is read. On Windows
    // the command is not run and group stays empty; if it prints nothing, readLine leaves group
    // null.
    String[] cmd = {"-g", "-n", user};
    TFACLogger.logger.debug("getting user details using " + id + " " + Arrays.toString(cmd));
    String group = "";
    try
    {
        if(!Properties.isWindows())
        {
            Process pr = ExecUtil.execute(id, cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            group = inputReader.readLine();
            inputReader.close();
            pr.waitFor();
        }
    } catch (TFAValidationException e) {
    	TFACLogger.logger.error("validation exception while running id command" + e.getMessage());
    } catch (Exception e1) {
        e1.printStackTrace();
    }
    
    TFACLogger.logger.debug("Create keys for user : " + user + " group : " + group);
	    
    // The user directory is created only after the group lookup. It is handed to the user before
    // being set to owner-only rwx, so the user can reach its copy of the key.
    if(!f.exists())
    {
    	TFACLogger.logger.debug("Creating: " + userdir);
        f.mkdirs();
    }       
    FileHelper.copy(pbKey, dstPath, "1");
    TFACLogger.logger.debug("Copied: " + pbKey + " to " + dstPath);
    FileHelper.setOwner(userdir, user, group, false);
    TFACLogger.logger.debug("setOwner: " + dstPath + " to " + user + ":" + group);
    FileHelper.setOwner(dstPath, user, group);
    TFACLogger.logger.debug("setOwner: " + userdir + " to " + user + ":" + group);
    FileHelper.setPermission(userdir, "rwx------");
    TFACLogger.logger.debug("setPermission: " + userdir + " to " + "rwx------");
  }
  
  /**
   * Removes the user's two key files under ".root" and the whole per-user directory under dataDir.
   * It does so only when Properties.getUserName() is "root", or on Windows for an admin user;
   * otherwise it returns without deleting anything, though callers have already deleted the store
   * record. Missing files are skipped, and failed deletes and exceptions are logged, not thrown.
   */
  private static void removeKeysForUser(String user)
  {
    final String iUser = Properties.getUserName();
    String eUser = Properties.getEscapedUserName(user);
    if(Properties.isWindows()) {
	    // Only User with Administrator Privileges will be allowed to run the command
		if(!Properties.isWindowsAdminUser()) {
		    TFACLogger.logger.debug("User '"+iUser+"' do not have permissions to run removeKeysForUser.");
		    TFACLogger.logger.debug("DONE");
		    return; 
		}
    } else {	    
	    // Only User with root privileges will be allowed to run the command
	     if(!iUser.equals("root")) {
	    	TFACLogger.logger.debug("User '"+iUser+"' do not have permissions to run removeKeysForUser.");
	    	TFACLogger.logger.debug("DONE");
	    	return;
	     }
    }
    /* .root/<user>_mykey.rsa, .root/<user>_mykey.rsa.pub */
    try {
      String sp = "_";
      String p = "mykey.rsa";
      String privateFileName = eUser + sp + p;
      String publicFileName = eUser+sp+p+".pub";
      String keyDir = Properties.internalDir + File.separator + ".root";

      /* private key */
      File file = new File(keyDir + File.separator + privateFileName);
      TFACLogger.logger.info("Removing Private Key "+file.getAbsolutePath());
      if (file.exists()) {
        if (!file.delete()) {
          TFACLogger.logger.error("Failed to remove Private Key : "+file.getAbsolutePath()); 
        }
      }

      // public key
      file = new File(keyDir + File.separator + publicFileName);
      TFACLogger.logger.info("Removing Private Key "+file.getAbsolutePath());
      if (file.exists()) {
        if (!file.delete()) {
          TFACLogger.logger.error("Failed to remove Public Key : "+file.getAbsolutePath());
        }
      }

      // user's public key directory
      file = new File(Properties.dataDir + File.separator + "." + eUser);
      TFACLogger.logger.info("Removing User Public Key "+file.getAbsolutePath());
      if (file.exists()) {
        // FileUtils.deleteDirectory removes the directory and everything under it.
        FileUtils.deleteDirectory(file);
      }
    } catch (Exception e) {
        TFACLogger.logger.error("Exception in removeKeysForUser : " + e.getMessage());
        e.printStackTrace();
    }
  }


  /**
   * Collects Oracle home directories from oratab and from the central inventory, takes each one's
   * owner, and adds every distinct owner not already in userList. Owners that are root or start
   * with "ERROR:" are ignored. Returns false if any add fails, and true otherwise, including when
   * nothing is found.
   */
  private static boolean addSIOracleUsers(HashMap<String,String> userList)
  {
      String oratabPath = File.separator + "etc" + File.separator + "oratab";
      String oraInstLocPath = File.separator + "etc" + File.separator + "oraInst.loc";

      File oratabFile = new File(oratabPath);
      File oraInstLocFile = new File(oraInstLocPath);
      boolean status = true;

      // Fall back to the alternate location under /var/opt/oracle
      if(!oratabFile.exists()) {
          oratabPath = File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "oratab";
          oratabFile = new File(oratabPath);
          oraInstLocPath = File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "oraInst.loc";
          oraInstLocFile = new File(oraInstLocPath);
      }
      TFACLogger.logger.debug("Oratab File : "+oratabPath);
      TFACLogger.logger.debug("OraInst File : "+oraInstLocPath);
      
      ArrayList<String> dirs = new ArrayList<String>();
      try {
          if(oratabFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(oratabFile))) {
              String line;
              while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                  TFACLogger.logger.debug("LINE : " + line);
                  // A line such as "orcl:/u01/app/db:N" gives the home "/u01/app/db" from the
                  // second field. A non-comment line without a colon throws here, and the catch
                  // below then stops reading the rest of the file.
                  String[] lineDetails = line.split(":");
                  String home = lineDetails[1].trim();
                  File dir = new File(home);
                  if (dir.isDirectory()) {
                    dirs.add(home);
                  }
                }
              }
            } catch (Exception e) {
              TFACLogger.logger.error("Exception while processing oratabFile : " + e.getMessage());
              e.printStackTrace();
            }
          } else {
              TFACLogger.logger.error("Oratab File "+oratabPath+" not exists");
          }

          if(oraInstLocFile.exists()) {
              String inventory_loc = null;
              try (BufferedReader reader = new BufferedReader(new FileReader(oraInstLocFile))) {
                  String line;
                  while ((line = reader.readLine()) != null) {
                      line = line.trim();
                      // "inventory_loc=/u01/app/oraInventory" gives "/u01/app/oraInventory". The
                      // loop does not break, so the last such line wins.
                      if (line.length() > 0 && line.startsWith("inventory_loc=")) {
                        TFACLogger.logger.debug("LINE : " + line);
                        String[] lineDetails = line.split("=");
                        inventory_loc = lineDetails[1].trim();
                        TFACLogger.logger.debug("Inventory Location: " + inventory_loc);
                      }
                  }
              } catch (Exception e) {
                  TFACLogger.logger.error("Exception while processing oraInstFile : " + e.getMessage());
                  e.printStackTrace();
              }

              if(inventory_loc != null && inventory_loc.length() > 0) {
            	  String inventoryFilePath = inventory_loc + File.separator + "ContentsXML" + File.separator + "inventory.xml";
                  File inventoryFile = new File(inventoryFilePath);
                  TFACLogger.logger.debug("Inventory File : " +inventoryFilePath);
                  if (inventoryFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(inventoryFile))) {
                      String line;
                      while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // The LOC value is taken from the third space-separated token. For <HOME
                        // NAME="dbhome1" LOC="/u01/app/db" TYPE="O"/> that token is
                        // LOC="/u01/app/db", which becomes /u01/app/db after splitting on "=" and
                        // removing quotes.
                        if (line.length() > 0 && line.startsWith("<HOME NAME=")) {
                          TFACLogger.logger.debug("LINE : " + line);
                          String[] lineDetails = line.split(" ");
                          String loc = lineDetails[2].trim();
                          loc = loc.split("=")[1].trim();
                          loc = loc.replace("\"","");
                          TFACLogger.logger.debug("Oracle Home Location : " + loc);
                          File dir = new File(loc);
                          if (dir.isDirectory()) {
                            dirs.add(loc);
                          }
                        }
                      }
                    } catch (Exception e) {
                      TFACLogger.logger.error("Exception while processing inventoryFile : " + e.getMessage());
                      e.printStackTrace();
                    }
                  } else {
                    TFACLogger.logger.error("Inventory File "+inventoryFile+" not exists");
                  }
              }
          } else {
              TFACLogger.logger.error("OraInst File "+oraInstLocPath+" not exists");
          }

          // The set keeps each owner once even if it owns several homes; the order of adding is
          // unspecified.
          Set<String> siuserlist = new HashSet<String>();
          for(String dir : dirs) {
              // GET OWNER OF DIR IF NOT IN LIST ADD TO THE LIST
              String owner = FileHelper.getFileOwner(dir);
              TFACLogger.logger.debug("Owner of "+dir+" : "+owner);
              if(owner != null && !owner.startsWith("ERROR:") && !owner.equalsIgnoreCase("root")) {
                  if(!userList.containsKey(owner)) {
                      siuserlist.add(owner);
                  }
              }
          }
          for(String owner : siuserlist) {
      		// A failed add marks the result false but does not stop the remaining owners from
      		// being added.
      		if(!addTFAUser(owner, "USER", true)) { status = false;  TFACLogger.logger.error("Failed to add SI Oracle User :"+owner); }
          }      
      }
      catch(Exception e)
      {
          TFACLogger.logger.error("Exception while adding SI Oracle Users :" + e.getMessage());
          e.printStackTrace();
      }
      return status;
  }

}
