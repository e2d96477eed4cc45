/*
 * Discovers single-instance databases, their listeners and their services on the local host, and
 * indexes them as server resources, but only when Grid Infrastructure is not present. getDBandLSNR
 * reads the directories file for RDBMS and TNS entries. It resolves each database's Oracle home
 * from oratab, then from oraInventory, then from the running process's working directory, and it
 * checks listener state against pgrep output. getServices then queries each local database for its
 * services, which join the listeners under crs_resource. execute indexes every record, groups
 * database and typed CRS records in memory, sends the rest to the Lucene cache, and launches
 * follow-up database handlers. The static oratab and inventory caches are shared by the lookup
 * methods, and execute resets them once per run.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.LuceneCache;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;

public class SIDatabaseHandler extends TFAQueryLucene implements TFAHandler{
  /**
   * While true, the next oratab lookup rereads /etc/oratab and then clears the flag; execute sets
   * it back to true, so the file is read at most once per run.
   */
  private static boolean updateOracleHomeFromOraTab = true;
  private static boolean updateOracleHomeFromOraInventory = true;
  /**
   * Instance name to Oracle home, as parsed from oratab; rebuilt whenever the refresh flag is set.
   */
  private static HashMap<String, String> oracleHomesFromOraTab = new HashMap<String, String>();
  /**
   * Oracle homes listed by the inventory, searched in order by getOracleHomeFromOraInventory.
   */
  private static List<String> oracleHomesFromOraInventory = new ArrayList<String>();


  /**
   * Runs one discovery pass. The handler is marked healthy before the Grid Infrastructure check,
   * so an early exit still counts as a healthy run. The "running" marker is cleared only after
   * every data type has been processed.
   */
  @SuppressWarnings({ "unused", "rawtypes" })
  public static void execute(String handler) {
    boolean isGI = Properties.isGridInfrastructure();
    TFAHandler.setHandlerLastHealthyRun(handler, true);
    if (isGI) {
      TFACLogger.handlerlogger.debug("Exiting as no required to execute SIDatabaseHandler");
      return;
    }
    Global.dbUtlHandlerHash.put(handler, "running");
    // Forces both Oracle home caches to reload during this pass, so homes added since the last run
    // are seen.
    updateOracleHomeFromOraTab = true;
    updateOracleHomeFromOraInventory = true;

    TFACLogger.handlerlogger.debug("Entering SIDatabase Handler Handler");

    HashSet<String> dbunameset = new HashSet<String>();
    HashMap db_lsnrInfo = null;
    HashMap<String, List<HashMap<String, String>>> resources = null;

    HashMap<String, String> recordTypeHash = new HashMap<String, String>();

    //populating recorddtype hash
    recordTypeHash.put("db_instance", "ora.database.type");
    // Record types for one data type are joined by "_TFASEP_". For crs_resource this splits into
    // ora.listener.type and ora.service.type, and an empty group is seeded for each, so both
    // groups reach the in-memory index even when nothing of that type is found.
    recordTypeHash.put("crs_resource", "ora.listener.type_TFASEP_ora.service.type");

    resources = getDBandLSNR();
    // Services are looked up from a copy of the database records. The copy depends on getDBandLSNR
    // always putting a db_instance list.
    List resource_services = getServices(new ArrayList<>(resources.get("db_instance")));

    if(!resources.containsKey("crs_resource"))
    {
      resources.put("crs_resource", new ArrayList());
    }
    // Service records are appended to the listeners, so both are indexed together as crs_resource.
    resources.get("crs_resource").addAll(resource_services);

    for (String data_type : resources.keySet()) {

      HashMap datatypeRecordHash = new HashMap<>();

      if (recordTypeHash.containsKey( data_type)) {
        datatypeRecordHash.put(data_type, new HashMap<String, String>());
        String recordTypeArr[] = recordTypeHash.get( data_type).split("_TFASEP_");
        for (String type : recordTypeArr) {
          datatypeRecordHash.put(type, new HashMap<String, String>());
        }
      }

      HashMap datatypekeyHash = new HashMap();
      List datatyperecordlist = (List) resources.get(data_type);
      // One timestamp is shared by all records of this data type.
      String collectionTimestamp = dateFormat.get().format(new Date());
      TFACLogger.handlerlogger.debug("Total records: " + datatyperecordlist.size() + " for data_type: " + data_type);
      
      for (HashMap record : (List<HashMap>) datatyperecordlist) {
        int mimicFlagMatch = 0;
        String type = (String) record.get("type");
        String name = (String) record.get("name");

        record.put("timestamp", collectionTimestamp);
        List snippetList = new ArrayList();
        snippetList.add("timestamp");
        // A record is treated as deleted only when its data type equals the mimic data type and
        // every field in the mimic hash is present with an equal value. For example, a mimic hash
        // of {name=ora.LISTENER.lsnr} matches only that listener. A matched record is skipped by
        // every indexing step below.
        if (Global.mimicResDelDataType != null && Global.mimicResDelDataType.equals(data_type) && Global.mimicResDelDataHash != null && Global.mimicResDelDataHash.size() > 0) {
          mimicFlagMatch = 1;
          for (String mimicField : Global.mimicResDelDataHash.keySet()) {
            if (!record.containsKey(mimicField) || 
              !((String) record.get(mimicField)).equals(Global.mimicResDelDataHash.get(mimicField))) {
              mimicFlagMatch = 0;
              break;
            } 
          } 
        } 
        String idxKeyName = "";
        String idxKeyValue = "";
        String idxType = "server_resource";
        String dataType = data_type; 

        String hostname = (String) record.get("hostname");
        // The key field is db_unique_name for databases and name for CRS resources. Any other data
        // type leaves the key name empty and the key value null.
        if (data_type.equals("db_instance")) {
          idxKeyName = "db_unique_name";
        } else if (data_type.equals("crs_resource")) {
          idxKeyName = "name";
        }

        idxKeyValue = (String) record.get(idxKeyName);
        if (hostname == null) {
          hostname = "";
        }
        HashMap crsDataTypeHash = new HashMap<>();
        if (!datatypekeyHash.containsKey(dataType)) {
          crsDataTypeHash = new HashMap<>();
        } else {
          crsDataTypeHash = (HashMap) datatypekeyHash.get(dataType);
        } 
        // Builds a key such as "name_SEP_ora.LISTENER.lsnr_SEP_hostname_SEP_host1". The map of
        // keys gathered so far is handed to indexFields on each record.
        crsDataTypeHash.put(String.valueOf(idxKeyName) + "_SEP_" + idxKeyValue + "_SEP_hostname_SEP_" + hostname, "T");
        if (mimicFlagMatch == 0) {
          datatypekeyHash.put(dataType, crsDataTypeHash);

          if (TFADbUtlIndexer
            .updateServerResource(record, idxKeyName, idxKeyValue)) {
            TFACLogger.handlerlogger.debug("TFADbUtlIndexer, updateServerResource() succeeded.");
          } else {
            TFACLogger.handlerlogger.error("TFADbUtlIndexer, updateServerResource() failed. EntrySet : " + 
              record.entrySet() + ", keyname: " + 
              idxKeyName + ", keyvalue: " + idxKeyValue);
          } 
        } 
        if (mimicFlagMatch == 0) {
          // Receives the key map as accumulated up to and including this record, not the full set
          // for the data type.
          TFADbUtlIndexer.indexFields(record, true, snippetList, true, true, datatypekeyHash);
        } else {
          TFACLogger.handlerlogger.debug("SIDatabase mimicking resource deletion. Entryset : " + record.entrySet());
        } 
        if (mimicFlagMatch == 0) {
          HashMap csvHash = null;

          // Database and typed CRS records go to the in-memory cache, the rest to the Lucene cache
          if ((data_type.equalsIgnoreCase("crs_resource") && type != null) || 
            data_type.equalsIgnoreCase("db_instance")) {
            String configkey = "";
            // Uses lower-case "crs_resource" as the group key whatever case data_type has, so the
            // group matches the seeded entry.
            String DATA_TYPE = data_type;
            if (data_type.equalsIgnoreCase("crs_resource")) {
              DATA_TYPE = "crs_resource";
            }
            csvHash = null;
            if (datatypeRecordHash.containsKey(DATA_TYPE)) {
              csvHash = (HashMap) datatypeRecordHash.get(DATA_TYPE);
            } else {
              csvHash = new HashMap<>();
            } 
            // Each record is stored twice: under its data type and under its type. Both entries
            // are keyed "hostname|type|name", for example "host1|ora.database.type|ora.ORCL.db".
            // Each stores a new map copied from the record.
            csvHash.put(String.valueOf(record.get("hostname")) + "|" + type + "|" + name, new HashMap<String, String>(record));
            datatypeRecordHash.put(DATA_TYPE, csvHash);
            TFACLogger.handlerlogger.debug("SIDatabase added for type " + DATA_TYPE + ". Entryset : " + record.entrySet());
            csvHash = null;
            if (datatypeRecordHash.containsKey(type)) {
              csvHash = (HashMap) datatypeRecordHash.get(type);
            } else {
              csvHash = new HashMap ();
            } 
            csvHash.put(String.valueOf(record.get("hostname")) + "|" + type + "|" + name, new HashMap<String, String>(record));
            datatypeRecordHash.put(type, csvHash);
            TFACLogger.handlerlogger.debug("SIDatabase added for type " + type + ". Entryset : " + record.entrySet());
          } else {
           LuceneCache.indexUniqueFields(record, snippetList, false);
          } 
          TFACLogger.handlerlogger.debug("SIDatabase alive, LuceneCache.indexUniqueFields(" + record.entrySet() + ") succeeded.");
        } else {
          TFACLogger.handlerlogger.debug("SIDatabase mimicking resource deletion for LuceneCache. Entryset : " + record.entrySet());
        } 
      } 

      // Runs after all records of this data type, once per group, including any seeded groups that
      // stayed empty.
      for (String type : (Set<String>) datatypeRecordHash.keySet()) {
        TFAHandler.indexInMem("SIDatabase " + type, type, (HashMap) datatypeRecordHash.get(type));
      } 
      // The tablespace, recovery area and backup handlers start only after the database records
      // have been indexed in memory.
      if(data_type.equals("db_instance")) {
        TFADbUtlRunnerThread.runHandler("db_tablespace");
        TFADbUtlRunnerThread.runHandler("db_recovery_area");
        TFADbUtlRunnerThread.runHandler("db_backup");
      }

      // Marks this data type, and at the end the whole handler, as processed.
      Global.dbUtlCrsResourceHash.put(data_type, "true");
    } 
    Global.dbUtlCrsResourceHash.put(handler, "true");
    Global.dbUtlHandlerHash.put(handler, "");
  }
  
  /**
   * For each database record on this host, runs a service query as sysdba under the home owner
   * taken from the record's acl, and builds one ora.service.type record per usable row. A null or
   * empty input returns an empty list.
   */
  private static List<HashMap<String, String>> getServices(List<HashMap<String, String>> dbRecords)
  {
    List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
    // Lists every service with its container, creation date and network name. The status is ONLINE
    // only when the name also appears in the active services view.
    String sql = "set linesize 1000\\n set heading off\\nselect a.name, a.pdb, a.creation_date, a.network_name, (case when a.name in (select name from v\\$active_services) then 'ONLINE' else 'OFFLINE' END) status from cdb_services a;";
    // The first four columns are captured lazily as single whitespace-separated tokens, and
    // everything after them falls into the fifth group, the status.
    String regex="(.+?)\\s+(.+?)\\s+(.+?)\\s+(.+?)\\s+(.+)";
    if(dbRecords == null || dbRecords.size() <= 0)
    {
      return records;
    }
    for(HashMap<String, String> record : dbRecords)
    {
      String sid = record.get("oracle_sid");
      String acl = record.get("acl");
      String oh = record.get("oracle_home");
      String db_unique_name = record.get("db_unique_name");
      String hostname = record.get("hostname");
      try
      {
        // Reduces an acl such as "owner:dbuser:" to "dbuser". A non-matching acl is passed through
        // unchanged, and a null acl throws inside the try and becomes "".
        Pattern pattern = Pattern.compile("owner:(\\w+):.*");
        Matcher matcher = pattern.matcher(acl);
    
        if (matcher.find())
        {
          acl = matcher.group(1);
        }
      }catch(Exception ex)
      {
        acl = "";
      }

      try
      {
        // Only databases on this host are queried; any failure in the query or the parsing is
        // logged per database, and the remaining databases are still processed.
        if(hostname.equals(Global.myhostname))
        {
          String output = TFADbUtlHelper.runSql(oh, sid, sql, "sysdba", acl);
          List<ArrayList<String>> svcnames = TFADbUtlHelper.getNGroups(regex , output, 5);

          for(ArrayList<String> svc : svcnames)
          {
            // Skips rows whose service name equals its container name.
            if(svc.get(0).equalsIgnoreCase(svc.get(1)))
            {
              continue;
            }
            // Rows without a creation date or network name are dropped.
            if(svc.get(2) == null || svc.get(2).trim().isEmpty() || svc.get(3) == null || svc.get(3).trim().isEmpty())
            {
              continue;
            }

            HashMap<String, String> svc_rec = new HashMap<String, String>();
            svc_rec.put("data_type", "crs_resource");
            svc_rec.put("hostname", hostname);
            svc_rec.put("last_server", hostname);
            svc_rec.put("instance_name", sid);
            // Service names follow "ora.<db_unique_name>.<service>.svc", the same form as the name
            // used for CRS resources.
            svc_rec.put("name", "ora." + db_unique_name + "." + svc.get(0) + ".svc");
            svc_rec.put("res_name", "ora." + db_unique_name + "." + svc.get(0) + ".svc");
            svc_rec.put("oracle_sid", sid);
            svc_rec.put("pluggable_database", "");
            // Services in the root container get an empty pluggable_database.
            if(!svc.get(1).equalsIgnoreCase("CDB$ROOT"))
            {
              svc_rec.put("pluggable_database", svc.get(1));
            }
            svc_rec.put("state", svc.get(4));
            svc_rec.put("type", "ora.service.type");

            records.add(svc_rec);
          }
        }
      }catch(Exception ex)
      {
        TFACLogger.handlerlogger.error("Exception for DB: " + db_unique_name + " while processing services due to: " + ex.getMessage());
      }
    }

    return records;
  }

  /**
   * Builds database and listener records from the directories file. Each resource string is
   * handled once per call, and entries that fail are remembered as well, so they are not retried
   * in the same pass. Both result lists always exist, even when the file cannot be read.
   */
  private static HashMap<String, List<HashMap<String, String>>> getDBandLSNR() 
  {
    BufferedReader br = null;
    String line = "";
    String oracle_home = "";
    String dbname = "";
    String instance = "";
    String hostname = Global.myhostname;;
    HashMap<String, List<HashMap<String, String>>> resources = new HashMap<String, List<HashMap<String, String>>>();
    resources.put("db_instance", new ArrayList());
    resources.put("crs_resource", new ArrayList());

    Set<String> resourceSet = new HashSet<String>();
    String os = System.getProperty("os.name").toLowerCase();
    String sh = HandlersUtil.getCommandLocation("sh");
    String pgrep = HandlersUtil.getCommandLocation("pgrep");
    String tnslsnrCmd = "";

    if(os.contains("linux"))
    {
      // On Linux, pgrep -a prints the full command line. Elsewhere -fl is used, and the output is
      // split into lines for the listener checks below; the command has a three-second limit.
      tnslsnrCmd = pgrep + " -a tnslsnr";
    }
    else
    {
      tnslsnrCmd = pgrep + " -fl tnslsnr";
    }
    String[] tnslsnrProcs = ExecUtil.execCommand(new String[] {sh, "-c", tnslsnrCmd}, 3, TimeUnit.SECONDS).split("\n");

	try
	{
		TFACLogger.handlerlogger.debug("Reading Directories File: " + Properties.tfaDirectoriesFile);
		br = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));

		while ((line = br.readLine()) != null)
		{
		if (!line.contains("RDBMS|") && !line.contains("TNS|")) {
        continue;
      }
		TFACLogger.handlerlogger.debug("Matched RDBMS| or TNS| :: Read Line " + line);
		// Directory entries ending in /rdbms/log are not used to build resources.
		if (!line.endsWith("/rdbms/log"))
		{
			HashMap record = new HashMap();
			// Fields are separated by '%', and the second field names the resource. For example,
			// "RDBMS|ORCL|orcl1" has three tokens and describes a database instance, while
			// "TNS|LISTENER" has two and describes a listener.
			String[] items = line.split("%");
			if (items.length >= 3)
			{

				String resource = items[1];

				TFACLogger.handlerlogger.debug("Extracting from Resource: " + resource);

				if ((!resource.startsWith("RDBMS")) && (!resource.startsWith("TNS")))
				{
				continue;
				}
				String dataType = "";
				String[] tokens = resource.split("\\|");

				if (resourceSet.contains(resource)) {
				continue;
				}
				String dbPid=" ";
				if(tokens.length == 3)
				{
					dataType = "db_instance";
					dbname = tokens[1];
					instance = tokens[2];

					TFACLogger.handlerlogger.debug("Extracted DB: " + dbname + " Instance: " + instance + "From Resource: " + resource);

					String isDbRunning = TFADbUtlHelper.isDbRunning(instance);
					TFACLogger.handlerlogger.debug("Checking which dbs are running, isDbRunning: "+TFADbUtlHelper.dbsRunning.toString());
					// The home is looked up from oratab first, then from the inventory, and only
					// then from a running process. A later source is consulted only when the
					// earlier ones returned an empty string.
					String oracle_home_tmp = getOracleHomeFromOratab(instance);					
					TFACLogger.isalogger.debug("First try getting ORACLE_HOME from oratab, ORACLE_HOME: " + oracle_home_tmp + " Instance: " + instance);
					if(oracle_home_tmp.isEmpty()) 
					{
						oracle_home_tmp = getOracleHomeFromOraInventory(instance);
						TFACLogger.handlerlogger.debug("Second try getting ORACLE_HOME from oraInventory, ORACLE_HOME: " + oracle_home_tmp + " Instance: " + instance);
						if(oracle_home_tmp.isEmpty()) 
						{
							TFACLogger.handlerlogger.debug("dbsRunning: "+TFADbUtlHelper.dbsRunning.toString());
							if(isDbRunning.equals("RUNNING"))
							{
                dbPid = TFADbUtlHelper.dbsRunning.get(instance);
								// The canonical working directory of the database process is used;
								// when it ends in /dbs, the home is its parent. For example,
								// /u01/app/db/dbs gives /u01/app/db. Errors here are ignored and
								// leave the home empty.
								File f = new File("/proc/"+dbPid+"/cwd");
								if(f.exists())
								{
									try
									{
										String srcPath = f.getCanonicalPath();
										TFACLogger.handlerlogger.debug("Path from cdw process, RealPath: " + srcPath + " Instance: " + instance);
										if(srcPath.endsWith("/dbs")) 
										{
											oracle_home_tmp = srcPath.substring(0, srcPath.lastIndexOf("/dbs"));
											TFACLogger.handlerlogger.debug("Third try getting ORACLE_HOME from cdw process, ORACLE_HOME: " + oracle_home_tmp + " Instance: " + instance);
										}
									}
									catch(Exception ex)
									{

									}
								}
							}
						}
					}
					// A database whose home stays empty is logged, marked as seen and skipped.
					if(oracle_home_tmp != null && oracle_home_tmp.isEmpty())
					{
						TFACLogger.handlerlogger.info("TFA couldn't find ORACLE_HOME for DB: " + dbname + " Instance: " + instance);
						resourceSet.add(resource);
						continue;
					} else {
						oracle_home = oracle_home_tmp;
					}
					
					String username = "";
					// The owner of the home becomes the acl username. If the home directory does
					// not exist, the acl is "owner::".
					File OH = new File(oracle_home);
					if(OH.exists()) 
					{
						try {
							Path path = OH.toPath();           
							username = Files.getOwner(path).getName();
						}catch(IOException ex) 
						{
							TFACLogger.isalogger.error("Failed to get OH owner for: " + OH.toString());
							resourceSet.add(resource);
							continue;
						}
					}					
							
					try {
						// The instance name is validated before it is stored or later passed to
						// the SQL runner. A name that fails validation skips the database.
						instance = Security.validate(instance, ValidateType.STRINGWITHCOMMONCHARS);
					}catch(TFAValidationException ex){
						TFACLogger.isalogger.error("Message: "+ ex.getMessage(), ex);
						resourceSet.add(resource);
						continue;
					}
					// State carries the host, for example "ONLINE on host1", while target is just
					// ONLINE or OFFLINE.
					String state = isDbRunning.equals("RUNNING") ? "ONLINE on " + hostname : "OFFLINE";
					String target_state = isDbRunning.equals("RUNNING") ? "ONLINE" :"OFFLINE";
					record.put("db_unique_name", dbname);
					record.put("db_name", dbname);
					record.put("oracle_sid", instance);
					
					record.put("data_type", dataType);
					record.put("hostname", hostname);
					record.put("last_server", hostname);
					record.put("oracle_home", oracle_home);
					record.put("acl", "owner:" + username + ":");
					record.put("state", state);
					record.put("target", target_state);
					record.put("type", "ora.database.type");
					record.put("name", "ora." + dbname + ".db");
          record.put("state_details","");
          record.put("target_server", hostname);
          record.put("dbtimezone","");

					TFACLogger.handlerlogger.debug("Built Database record: " + record.toString());
				}
				else if(tokens.length == 2)
				{
					dataType = "crs_resource";

					String listener = tokens[1];
					if(listener.equals("TNS")) //Excludes "TNS|TNS"
					{
						continue;
					}
					TFACLogger.handlerlogger.debug("Extracted TNS: Listener: " + listener + "From Resource: " + resource);

					boolean isListenerRunning = false;
					// A listener counts as running when any process line contains "tnslsnr"
					// followed by the upper-cased listener name.
					for(String p : tnslsnrProcs)
					{
						if(p.contains("tnslsnr " + listener.toUpperCase()))
						{
							isListenerRunning = true;
							break;
						}
					}
					String state = isListenerRunning ? "ONLINE on "+ hostname : "OFFLINE";
					String target_state = isListenerRunning ? "ONLINE" : "OFFLINE";

					record.put("data_type", dataType);
					record.put("hostname", hostname);
					record.put("last_server", hostname);
					record.put("name", "ora." + listener + ".lsnr");
					record.put("state", state);
					record.put("target", target_state);
					record.put("type", "ora.listener.type");

					TFACLogger.handlerlogger.debug("Built Database record: " + record.toString());

				}

				// Entries with a token count other than two or three leave dataType empty. They
				// are neither recorded nor added to the seen set.
				if (!dataType.isEmpty())
				{
				TFACLogger.handlerlogger.debug("data_type: " + dataType + " discovered record: " + record.toString());
				resourceSet.add(resource);
				if (resources.containsKey(dataType)) {
					resources.get(dataType).add(record);
				} else {
					List records = new ArrayList();
					records.add(record);
					resources.put(dataType, records);
				}
				}
			}
		}
		}
	}
	catch (IOException e)
	{
		// A read error ends the scan, and the records found so far are still returned.
		TFACLogger.logger.error("IOException in reading tfa_directories.txt");
	}
	finally
	{
		try
		{
			if (null != br)
			br.close();
		}
		catch (IOException ex)
		{
			TFACLogger.logger.error("Exception in reading tfa_directories.txt while closing resources: " + ex.getMessage());
		}
	}
    return resources;
  }

  /**
   * Returns the oratab home for the instance, or "" when none is known. The flag is cleared before
   * reading, so a missing or unreadable file is not retried until the next execute.
   */
  private static String getOracleHomeFromOratab(String instance) {
    if(updateOracleHomeFromOraTab) {
      updateOracleHomeFromOraTab = false;
      oracleHomesFromOraTab = new HashMap<String, String>();
      BufferedReader br = null;
      File oratab = new File(File.separator + "etc" + File.separator + "oratab");
      try
      {
        if(oratab.exists() && oratab.canRead()){
          TFACLogger.logger.debug("Reading oratab File: /etc/oratab for Instance " + instance);
          br = new BufferedReader(new FileReader(oratab.getAbsolutePath()));
          String line = "";
          while ((line = br.readLine()) != null) {
            if(!line.startsWith("#")) {
              String[] tokens = line.split(":");
              // Only non-comment lines with exactly three colon-separated fields are kept. For
              // example, "orcl:/u01/app/db:N" maps orcl to /u01/app/db.
              if(tokens.length == 3) {
                TFACLogger.logger.debug("Extracted Oracle_home: " + tokens[1] + " for instance: " + tokens[0]);
                oracleHomesFromOraTab.put(tokens[0], tokens[1]);
              }
            }
          }
        }
        else {
			TFACLogger.logger.info("Unable to Read: " +oratab);
		}
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("IOException in reading " + oratab);
      }
      finally
      {
        try
        {
          if (null != br)
            br.close();
        }
        catch (IOException ex)
        {
          TFACLogger.logger.error("Exception in reading " + oratab + " while closing resources: " + ex.getMessage());
        }
      }

      if(oracleHomesFromOraTab == null || oracleHomesFromOraTab.isEmpty())
      {
        TFACLogger.handlerlogger.info("TFAC couldn't find any Oracle_home from oratab");
      }
    }

    String oracle_home = "";
    if(oracleHomesFromOraTab.containsKey(instance))
    {
      oracle_home = oracleHomesFromOraTab.get(instance);
    }

    return oracle_home;
  }

  /**
   * Returns the first inventory home whose dbs directory holds a file for this instance, or ""
   * when none does. The inventory is fetched once per run, under the same flag scheme as oratab.
   */
  private static String getOracleHomeFromOraInventory(String instance) {
    if(updateOracleHomeFromOraInventory) {
      updateOracleHomeFromOraInventory = false;
      oracleHomesFromOraInventory = Utilities.getOracleHomesFromOraInventory();
      if(oracleHomesFromOraInventory == null || oracleHomesFromOraInventory.isEmpty())
      {
        TFACLogger.handlerlogger.info("TFAC couldn't find any Oracle_home from oraInventory");
      }
    }

    String oracle_home = "";
    for(String OH : oracleHomesFromOraInventory) {
      File initfile = new File(OH + File.separator + "dbs");
      if(initfile.isDirectory()) {
        // Accepts init<sid>.ora, spfile<sid>.ora, hc_<sid>.dat or orapw<sid>; only exact names
        // match.
        File[] files = initfile.listFiles(file -> file.getName().contains(instance) && (file.getName().equals("init" + instance + ".ora") || file.getName().equals("spfile" + instance + ".ora") || file.getName().equals("hc_" + instance + ".dat")|| file.getName().equals("orapw" + instance)));
        if (files != null && files.length > 0) {
          oracle_home = OH;
          break;
        }
      }
    }

    return oracle_home;
  }
}
