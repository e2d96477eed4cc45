/*
 * Collects the pluggable databases of each discovered database by querying v$pdbs, turns each
 * output row into a record and indexes the records. Each record also goes into a per-data-type
 * resource map for purging and into the in-memory telemetry store. When a query returns nothing,
 * the previously stored records for that database are reused instead. PDB keys seen in this run
 * are compared with those of the previous run, and the pdb_backup handler is started when a new
 * one appears and that handler is not already running.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class PluggableDB extends TFAQueryLucene implements TFAHandler
{
	/**
	 * Passed to fetchDBs; set back to true on every run that finds databases.
	 */
	public static boolean excludeSqltickerDbs = true;
	/**
	 * Uppercase "CONTAINER_PDB" keys from the previous completed run. It starts empty, so on the
	 * first run every PDB counts as new and pdb_backup is triggered.
	 */
	private static Set<String> discoveredPdbs = new HashSet<String>();
	/**
	 * Maps db_unique_name to true when its v$pdbs query returned empty output; rebuilt each run
	 * and swapped in whole at the end.
	 */
	public static HashMap<String, Boolean> dbQueryHung = new HashMap<String, Boolean>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void execute(final String name)
	{
		@SuppressWarnings({ "static-access" })
		final List dbs = fetchDBs(excludeSqltickerDbs);
		TFAHandler.setHandlerLastHealthyRun(name, true);
		TFACLogger.handlerlogger.debug( "Fetched dbs :" + dbs.size());
		// With no databases the handler returns before being marked running, and marks its CRS
		// resource done only if a db_instance entry exists.
		if(dbs.size() == 0)
		{
			TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
			
			if(Global.dbUtlCrsResourceHash.containsKey("db_instance")) {
				Global.dbUtlCrsResourceHash.put(name, "true");
			}
			
			return;
		}

		excludeSqltickerDbs = true;
		Global.dbUtlHandlerHash.put(name, "running");
		final HashMap<String, HashMap<String, String>> rsrcsHash = new HashMap<String, HashMap<String, String>>();
		// New state is built in locals and published only after every database is processed, so
		// readers see either the whole previous run or the whole new one.
		HashMap<String, Boolean> _dbQueryHung = new HashMap<String, Boolean>();
		Set<String> newDiscoveredPdbs = new HashSet<String>();
		TFACLogger.handlerlogger.debug("Entering pdb Handler");
		final String timestamp = TFAQueryLucene.dateFormat.get().format(new Date());
		final List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		boolean newPdbDiscovered = false;
		for(HashMap<String, String> dbRecord : (List<HashMap>) dbs)
		{
			final HashMap<String, HashMap<String, String>> rsrcs = new HashMap<String, HashMap<String, String>>();
			final String dbName = dbRecord.get("oracle_sid");
			final String dbUser = dbRecord.get("oracle_owner");
			final String oracleHome = dbRecord.get("oracle_home");
			final String db_name = dbRecord.get("db_name");
			String retval = "";
			try {
				// Verify ORACLE_HOME first
				if( oracleHome.equals("") || !(new File(oracleHome)).isDirectory() )
					throw new Exception("ORACLE_HOME " + oracleHome + " does not exist!" );
				
				String sql;
				sql = "set linesize 200;\\n" +
				      "column name format a30;\\n" +
				      "column open_mode format a30;\\n" +
				      "column open_time format a50;\\n" +
				      "select name,open_mode, to_char(open_time,'yyyy-MM-dd\\\"T\\\"HH24:mi:ss.FF3TZH:TZM') from v\\$pdbs;";
				// Limited to 10 seconds; empty output is handled below as a timed-out query.
				retval = TFADbUtlHelper.runSql(oracleHome, dbName, sql, "sysdba", dbUser, 10, TimeUnit.SECONDS);
				TFACLogger.handlerlogger.debug( "Retval for DB: " + dbRecord.get("db_unique_name") + ", PDBSs General Info: " + retval);
				if(retval.isEmpty()) 
				{
					TFACLogger.isalogger.info("Preserve pdbs records for DB: " + dbRecord.get("db_unique_name") + " as sql was timed out");
					_dbQueryHung.put((String)dbRecord.get("db_unique_name"), true);
					
					// Stored records for this database are found by the
					// "hostname_INT_db_unique_name" key prefix and run through the same
					// processing, so they stay in rsrcsHash, are re-indexed and still count for
					// discovery; continue skips the in-memory upsert.
					Map<String, HashMap<String, String>> pdbRecords = (Map<String, HashMap<String, String>>)TelemetryHandler.getByPartialKeyInMem(name,
							                                                                                                                                   dbRecord.get("hostname") + "_INT_" + dbRecord.get("db_unique_name"));
					for (HashMap<String, String> pdbRecord : pdbRecords.values()) {
						processPdbRecord(pdbRecord, records, rsrcs, rsrcsHash);
						newPdbDiscovered = addNewPdb(pdbRecord, newDiscoveredPdbs) ? true : newPdbDiscovered;
					}
					
					continue;
				} else {
					_dbQueryHung.put((String)dbRecord.get("db_unique_name"), false);
				}
				// Columns are split on runs of two or more spaces, so "PDB1   READ WRITE   <time>"
				// gives "PDB1", "READ WRITE", "<time>"; the single space inside an open mode does
				// not split it.
				final List<ArrayList<String>> filesList = TFADbUtlHelper.getNGroups( "(.+?)\\s{2,}(.+?)\\s{2,}(.+)", retval, 3 );
				for(ArrayList<String> data : filesList)
				{
					final String pdbName = data.get(0); 
					// Every record gets the same fixed offset, whatever the database reports.
					final String dbTimeZone = "+00:00";
					TFACLogger.handlerlogger.debug( "Processing pdbName " + pdbName );
					final HashMap<String, String> record = new HashMap<String, String>();
					record.put("data_type", name);
					record.put("timestamp", timestamp);
					record.put("hostname", dbRecord.get("hostname"));
					record.put("name", pdbName);
					record.put("db_name", db_name);
					record.put("container_name", dbRecord.get("db_unique_name"));
					
					// When the third column reads MOUNTED, the state is stored as MOUNTED and
					// last_open as the string "NULL".
					if(data.get(2).contentEquals("MOUNTED"))
					{
						record.put("state_details", "MOUNTED");
						record.put("last_open", "NULL");
					}
					else
					{
						record.put("state_details", data.get(1));
						record.put("last_open", data.get(2));
					}
					record.put("dbtimezone", dbTimeZone);

					// Process Record
					processPdbRecord(record, records, rsrcs, rsrcsHash);
					// The flag only goes from false to true; later PDBs that are not new do not
					// reset it.
					newPdbDiscovered = addNewPdb(record, newDiscoveredPdbs) ? true : newPdbDiscovered;
				}
				
				// Insert dbRecords to TelemetryHandler
				TelemetryHandler.upsertDbRecordsInMem(name, dbRecord.get("hostname"), dbRecord.get("db_unique_name"), rsrcs);
				
			} catch(Exception e) {
				// A failure stops only this database; PDBs it handled before the exception stay in
				// records and newDiscoveredPdbs, and the loop goes on.
				TFACLogger.handlerlogger.error("Exception running " + TFAHandler.className + "handler" + e.getMessage() + " db: " + dbRecord.get("db_unique_name") + " output: " + retval, e);
			}
		}
		 
		boolean success = TFADbUtlIndexer.purgeDeletedResources(rsrcsHash);
		if(success)
			TFACLogger.handlerlogger.debug( "PluggableDB, purgeDeletedResources() succeeded.");
		else
			TFACLogger.handlerlogger.debug( "PluggableDB, purgeDeletedResources() failed.");

		List<String> uniqueFields = new ArrayList<String>();
		uniqueFields.add("timestamp");
		TFAHandler.indexUniqueData(records, uniqueFields, false);
		
		// trigger pdb_backup if necessary 
		if( (!Global.dbUtlHandlerHash.containsKey("pdb_backup")) || !Global.dbUtlHandlerHash.get("pdb_backup").equalsIgnoreCase("running") ) {
			if(newPdbDiscovered) {
				TFACLogger.handlerlogger.info("New pdbs discovered, about to run pdb_backup handler.");
				TFADbUtlRunnerThread.runHandler("pdb_backup");
			}		
		}
		
		// replace discoveredPdbs with newDiscoveredPdbs, so we will remove deleted pdbs
		discoveredPdbs = newDiscoveredPdbs;
		dbQueryHung = _dbQueryHung;
		
		// Marks this handler's resource done and clears its running state.
		Global.dbUtlCrsResourceHash.put(name, "true");
		Global.dbUtlHandlerHash.put(name, "");
	}
	
	/**
	 * Adds the PDB key to the set for this run and reports whether the previous run lacked it;
	 * e.g. container "cdb1" with PDB "pdb1" gives key "CDB1_PDB1".
	 */
	private static boolean addNewPdb(HashMap<String, String> pdbRecord, Set<String> newDiscoveredPdbs) {
		String pdbKey = (pdbRecord.get("container_name") + "_" + pdbRecord.get("name")).toUpperCase();
		newDiscoveredPdbs.add(pdbKey);
		if(!discoveredPdbs.contains(pdbKey)) {
			TFACLogger.handlerlogger.info("New pdb discovered - DB:" + pdbRecord.get("container_name") + " pdb name: " + pdbRecord.get("name") 
			                               + " discoveredPdbs: " + discoveredPdbs.toString());
			return true;
		}
		
		return false;
	}

	/**
	 * Registers one PDB record in three places: the per-data-type resource map used for purging,
	 * the server resource index, and the maps for in-memory upsert and indexing.
	 */
	private static void processPdbRecord(HashMap<String, String> record,
			List<HashMap<String, String>> records,
			HashMap<String, HashMap<String, String>> rsrcs,
			HashMap<String, HashMap<String, String>> rsrcsHash) {
		// populate rsrcsHash, which is used to purge deleted resources
		final String rsrcs_key = "container_name_INT_name";
		final String rsrc_key = record.get("container_name") + "_INT_" + record.get("name");
		final String dataType = record.get("data_type");
		String hostname = record.get("hostname");
		HashMap<String, String> rsrc = new HashMap<String, String>();
		if(!rsrcsHash.containsKey(dataType)) {
			rsrc = new HashMap<String, String>();
		} else {
			rsrc = rsrcsHash.get(dataType);
		}
		if (hostname == null) {
			hostname = "";
		}
		// E.g. container CDB1, PDB PDB1, host h1 gives
		// "container_name_INT_name_SEP_CDB1_INT_PDB1_SEP_hostname_SEP_h1"; a null hostname becomes
		// empty so the key never contains "null".
		rsrc.put(rsrcs_key + "_SEP_" + rsrc_key + "_SEP_hostname_SEP_" + hostname , "T");

		rsrcsHash.put(dataType,  rsrc);

		if( TFADbUtlIndexer.updateServerResource(record, rsrcs_key, rsrc_key) ) 
			TFACLogger.handlerlogger.debug( "PluggableDB, updateServerResource() succeeded.");
		else 
			TFACLogger.handlerlogger.error( "PluggableDB, updateServerResource() failed.");

		// In-memory key is "hostname_INT_container_INT_name", matching the prefix used to fetch
		// preserved records.
		rsrcs.put(record.get("hostname") + "_INT_" + record.get("container_name") + "_INT_" + record.get("name"), record);
		records.add(record);
	}
}
