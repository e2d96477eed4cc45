/*
 * Reports the backup status of each pluggable database by querying RMAN and backup views on each
 * database and turning each matching output row into an indexed record. Records are also
 * registered as resources for purging and upserted into the in-memory telemetry store per
 * database. Two static fields carry state between runs: databases whose query returned empty
 * output are remembered, and the handler reschedules itself five minutes later for just those
 * databases. The rescheduled run clears that state, so each timeout gets at most one retry.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class PluggableDBBackup extends TFAQueryLucene implements TFAHandler
{
	/**
	 * True only while the single retry run is pending or executing.
	 */
	private static boolean handlerRescheduled = false;
	/**
	 * db_unique_name values whose backup query returned empty output on a normal run.
	 */
	private static Set<String> rescheduledDbs = new HashSet<String>();
	public static boolean excludeSqltickerDbs = true;
	
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public static void execute(final String name)
	{
		TFAHandler.setHandlerLastHealthyRun(name, true);
		
		//pdb_backup handler is not supported in FA Environment
		if(Properties.envType != null && Properties.envType.equals("FA"))
		{
			TFACLogger.handlerlogger.debug("Exiting as Environment is FA");
			Global.dbUtlCrsResourceHash.put(name, "true");
			return;
		}
		
		final List dbs = fetchDBs(excludeSqltickerDbs);
		TFACLogger.handlerlogger.debug( "Fetched dbs :" + dbs.size() + " list: " + dbs.toString());
		if(dbs.size() == 0)
		{
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			
			if( Global.dbUtlCrsResourceHash.containsKey("db_instance") ) {
				Global.dbUtlCrsResourceHash.put( name, "true" );
			}

			return;
		}
		Global.dbUtlHandlerHash.put(name, "running");
		// Set back to true only on the path that found databases.
		excludeSqltickerDbs = true;
		final HashMap<String, HashMap<String, String>> rsrcsHash = new HashMap<String, HashMap<String, String>>();
		TFACLogger.handlerlogger.debug("Entering pdb_backup Handler");
		final String timestamp = TFAQueryLucene.dateFormat.get().format(new Date());
		final List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		for(HashMap<String, String> dbRecord : (List<HashMap>) dbs)
		{
			final HashMap<String, HashMap<String, String>> rsrcs = new HashMap<String, HashMap<String, String>>();
			final String dbName = dbRecord.get("oracle_sid");
			final String dbUser = dbRecord.get("oracle_owner");
			final String oracleHome = dbRecord.get("oracle_home");
			final String dbUniqueName = dbRecord.get("db_unique_name");
			final String hostname = dbRecord.get("hostname");
			String retval = "";
			
			// if handler is rescheduled, run it only for databases whose sql timed out
			if(handlerRescheduled && !rescheduledDbs.contains(dbUniqueName)) {
				continue;
			}
			
			try
			{
				// Verify ORACLE_HOME first
				if( oracleHome.equals("") || !(new File(oracleHome)).isDirectory() )
					throw new Exception("ORACLE_HOME " + oracleHome + " does not exist!" );
				
				String sql;
				// For each PDB whose latest PDB-level RMAN backup session is found, status is 0 if
				// that session's RMAN status is FAILED and 1 otherwise; the union adds status 1
				// for every other PDB in dba_pdbs. The ',' literal columns put comma separators in
				// the output for the parser below.
				sql = "set linesize 200;\\n" +
			          "column metric format a50;\\n" +
			    	  "column pdb_name format a50;\\n" + 
		              "column status format a5;\\n" +
			    	  "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',',\\n" +
                      "       f.pdb_name pdb_name,',',\\n" + 
                      "       case\\n" + 
                      "         when a.status like 'COMPLETED%' then '1'\\n" + 
                      "         when a.status like 'FAILED'     then '0'\\n" + 
                      "         else '1'\\n" + 
                      "       end status\\n" + 
                      "       from v\\$rman_status a,\\n" + 
                      "            dba_pdbs f,\\n" + 
                      "            (select max(d.session_recid) session_recid, c.con_id\\n" + 
                      "                    from v\\$backup_piece b,\\n" + 
                      "                         v\\$backup_datafile c,\\n" + 
                      "                         v\\$rman_status d\\n" + 
                      "                    where b.set_stamp = c.set_stamp\\n" + 
                      "                          and b.set_count = c.set_count\\n" + 
                      "                          and c.backed_by_pdb = 'YES'\\n" + 
                      "                          and b.rman_status_recid = d.recid\\n" + 
                      "                          and b.rman_status_stamp = d.stamp\\n" + 
                      "                          and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" + 
                      "                    group by c.con_id) e\\n" + 
                      "       where a.session_recid = e.session_recid\\n" + 
                      "             and e.con_id = f.pdb_id\\n" + 
			          "             and operation = 'RMAN'\\n" +
			          "union\\n" +
                      "select 'HEALTH.DB.PDB_BACKUP_STATUS' metric,',', pdb_name,',', '1' status\\n" +
                      "       from dba_pdbs\\n" + 
                      "       where pdb_name not in\\n" +
                      "       (\\n" +
                      "        select f.pdb_name pdb_name\\n" +
                      "               from v\\$rman_status a,\\n" + 
                      "                    dba_pdbs f,\\n" + 
                      "                    (select max(d.session_recid) session_recid, c.con_id\\n" + 
                      "                            from v\\$backup_piece b,\\n" + 
                      "                                 v\\$backup_datafile c,\\n" + 
                      "                                 v\\$rman_status d\\n" + 
                      "                            where b.set_stamp = c.set_stamp\\n" + 
                      "                                  and b.set_count = c.set_count\\n" + 
                      "                                  and c.backed_by_pdb = 'YES'\\n" + 
                      "                                  and b.rman_status_recid = d.recid\\n" + 
                      "                                  and b.rman_status_stamp = d.stamp\\n" + 
                      "                                  and d.operation = 'BACKUP PLUGGABLE DATABASE'\\n" + 
                      "                            group by c.con_id) e\\n" + 
                      "               where a.session_recid = e.session_recid\\n" + 
                      "                     and e.con_id = f.pdb_id\\n" +
                      "                     and operation = 'RMAN'\\n" +
                      "       );";
				long start_timer = System.currentTimeMillis();
				// Unlike the v$pdbs query, no timeout is passed here.
				retval = TFADbUtlHelper.runSql(oracleHome, dbName, sql, "sysdba", dbUser);
				TFACLogger.handlerlogger.debug( "Retval for PDBSs Backup Status: " + retval + " for DB: " + dbUniqueName);
				TFACLogger.handlerlogger.debug( "pdb_backup sql, for database: " + dbUniqueName + " time taken: " 
				                                           + Utilities.elapsedTime( start_timer) + "seconds" );
				
				// Only a normal run records a timeout, so a database that returns empty output
				// again on the retry is not rescheduled a second time.
				if(retval.isEmpty() && !handlerRescheduled) {
					TFACLogger.handlerlogger.info("pdb_backup sql timed out for database: " + dbUniqueName);
					rescheduledDbs.add(dbUniqueName);
				}
				
				// E.g. "HEALTH.DB.PDB_BACKUP_STATUS , PDB1 , 0" gives the metric name, "PDB1" and
				// "0", stored as pdb_name and backup_status; '.' and '$' are in the name classes
				// so the dotted metric matches.
				final List<ArrayList<String>> filesList = TFADbUtlHelper.getNGroups( "([\\w\\$\\.]+)\\s+,\\s+([\\w\\$\\.]+)\\s+,\\s+(\\d+)\\s*", retval, 3 );
				for(ArrayList<String> data : filesList)
				{
					final HashMap<String, String> record = new HashMap<String, String>();
					record.put("data_type", name);
					record.put("timestamp", timestamp);
					record.put("hostname", hostname);			
					record.put("pdb_name", data.get(1));
					record.put("container_name", dbUniqueName);
					record.put("backup_status", data.get(2));
					
					// populate rsrcsHash, which is used to purge deleted resources
					final String rsrcs_key = "container_name_INT_pdb_name";
					final String rsrc_key = record.get("container_name") + "_INT_" + record.get("pdb_name");
					final String dataType = name;
					String record_hostname = record.get("hostname");
					HashMap<String, String> rsrc = new HashMap<String, String>();
					if(!rsrcsHash.containsKey(dataType)) {
						rsrc = new HashMap<String, String>();
					} else {
						rsrc = rsrcsHash.get(dataType);
					}
					if(record_hostname == null) {
						record_hostname = "";
					}
					// E.g. "container_name_INT_pdb_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_h1"; a
					// null hostname becomes empty.
					rsrc.put(rsrcs_key + "_SEP_" + rsrc_key + "_SEP_hostname_SEP_" + record_hostname , "T");

					rsrcsHash.put(dataType,  rsrc);

					if( TFADbUtlIndexer.updateServerResource(record, rsrcs_key, rsrc_key) ) 
						TFACLogger.handlerlogger.debug( "PluggableDB, updateServerResource() succeeded.");
					else 
						TFACLogger.handlerlogger.error( "PluggableDB, updateServerResource() failed.");


					// In-memory key is "hostname_INT_container_INT_pdb".
					rsrcs.put((String) record.get("hostname") + "_INT_" + rsrc_key, record);
					records.add(record);
				}
				
				// upsert db records in memory
				TelemetryHandler.upsertDbRecordsInMem(name, hostname, dbUniqueName, rsrcs);
				
			} catch(Exception e) {
				// A failing database is logged at debug level and skipped; other databases still
				// run.
				TFACLogger.handlerlogger.debug("Exception running " + TFAHandler.className + " handler " + e.getMessage()  + " db: " + dbUniqueName + " output: " + retval, e);
			}
		}
		
		// delete non-existent db resources
		boolean success = TFADbUtlIndexer.purgeDeletedResources(rsrcsHash);
		if(success)
			TFACLogger.handlerlogger.debug( "PluggableDB, purgeDeletedResources() succeeded.");
		else
			TFACLogger.handlerlogger.error( "PluggableDB, purgeDeletedResources() failed.");

		List<String> uniqueFields = new ArrayList<String>();
		uniqueFields.add("timestamp");
		TFAHandler.indexUniqueData(records, uniqueFields, false);
		
		// Clearing here, before the check below, makes the retry run end with an empty set, so it
		// never schedules another.
		if (handlerRescheduled) {
			// this was the rescheduled run, reset state
			rescheduledDbs.clear();
			handlerRescheduled = false;
		}
		
		// Marks this handler's resource done and clears its running state before any reschedule.
		Global.dbUtlCrsResourceHash.put(name, "true");
		Global.dbUtlHandlerHash.put(name, "");

		// Example: a normal run where DB A times out leaves {A}, sets the flag and runs again in 5
		// minutes for A only; that run clears both.
		if( !rescheduledDbs.isEmpty() ) {
			TFACLogger.handlerlogger.info("Rescheduling pdb_backup handler for databases: " + rescheduledDbs.toString());
			handlerRescheduled = true;
			TFADbUtlRunnerThread.runHandler(name, 5, TimeUnit.MINUTES);   // run again after 5 minutes
		}
	}
}
