/*
 * Collects, for each database returned by fetchDBs, the most recent RMAN database backup and
 * archive-log backup recorded in v$rman_status, by running one SQL script as sysdba under the
 * database owner. Each parsed row becomes a record that is registered through
 * TFADbUtlIndexer.updateServerResource, cached per database through TelemetryHandler and indexed
 * in one batch at the end. The distinct metric keys gathered in res_map go to
 * purgeDeletedResources after the loop, and stale entries per host are then deleted.
 * Global.dbUtlHandlerHash marks the type as running while the loop works, and
 * Global.dbUtlCrsResourceHash is set to "true" when the run finishes.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class DBBackUp extends TFAQueryLucene implements TFAHandler {

	public static boolean excludeSqltickerDbs=true;
	public static boolean firstRun = true;

	@SuppressWarnings("unchecked")
	public static void execute(String inputType)
	{
		// The healthy marker is set before any work, so it is set even when the run returns early
		// below.
		TFAHandler.setHandlerLastHealthyRun(inputType, true);

		// In an FA environment no query runs, but the resource hash is still set to "true" so the
		// type reads as done.
		if (Properties.envType != null
				&& Properties.envType.equals("FA"))
		{
			TFACLogger.handlerlogger.debug("Exiting as Environment is FA");
			Global.dbUtlCrsResourceHash.put(inputType, "true");
			return;
		}

        List<HashMap<String, String>> dbs = fetchDBs(excludeSqltickerDbs);
        TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

        // With no databases, the type is flagged done only if a db_instance entry already exists
        // in the resource hash; the running marker is never written on this path.
        if ( dbs.size() == 0 ) {
            TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
            if (Global.dbUtlCrsResourceHash.containsKey("db_instance")){
				Global.dbUtlCrsResourceHash.put(inputType, "true");
            }
            return;
        }

		// Restoring the flag to true after the fetch means a false value set elsewhere applies to
		// a single fetch only.
		excludeSqltickerDbs = true;
		Global.dbUtlHandlerHash.put(inputType, "running");
		HashMap<String, HashMap<String, String>> res_map = new HashMap<String, HashMap<String, String>>();
		HashMap<String, String> dbHosts = new HashMap<String, String>();
		TFACLogger.handlerlogger.debug("Entering db_backup Handler");
		// The query returns at most two rows per database: the highest recid among DB% backups and
		// the highest among ARCHIVELOG backups. Times are cast to a zoned timestamp and printed
		// with milliseconds and a TZH:TZM offset, and the ' | ' column separator is what the
		// parsing regex splits on.
		String sql = "set linesize 500 \\n" +
                "set colsep ' | '\\n" +
                "select status, to_char(cast(start_time as timestamp with time zone),'yyyy-MM-dd\\\"T\\\"HH24:mi:ss.FF3TZH:TZM'), " +
                "      to_char(cast(end_time as timestamp with time zone),'yyyy-MM-dd\\\"T\\\"HH24:mi:ss.FF3TZH:TZM'), object_type, operation from v\\$rman_status " +
                "where recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type like 'DB%') " +
                "or recid = (select max(recid) from v\\$rman_status where operation = 'BACKUP' and object_type = 'ARCHIVELOG');";

        TFACLogger.handlerlogger.debug("SQL to Execute :" + sql);
		// One timestamp is taken before the loop, so every record of this run carries the same
		// value.
		String dateStr = TFAQueryLucene.dateFormat.get().format(new java.util.Date());
		List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		for ( HashMap<String, String> db : dbs ) {
			if (firstRun) {
				firstRun = false;
			}
			HashMap<String, HashMap<String, String>> mapRes_db = new HashMap<String, HashMap<String, String>>();
			String sid = db.get("oracle_sid");
			String owner = db.get("oracle_owner");
			String oraHome = db.get("oracle_home");
			String dbname = db.get("db_name");
			String db_unique_name = db.get("db_unique_name");
			String hostname = db.get("hostname");
			String retval = "";
			try
			{
				TFACLogger.handlerlogger.debug("SID:" + sid + " Owner:" + owner + " HOME:" + oraHome + " dbname:" + dbname);
				// An empty or non-directory home raises an exception that the catch below logs,
				// skipping only this database; a null home fails here too and lands in the same
				// catch.
				if (!oraHome.equals("") && (new File(oraHome)).isDirectory()) {
					// runSql is given a 10 second limit.
					retval = TFADbUtlHelper.runSql(oraHome, sid, sql, "sysdba", owner, 10, TimeUnit.SECONDS);
                    TFACLogger.handlerlogger.debug("Retval :" + retval);
					// Each matched line yields five fields: status, start time, end time, object
					// type and operation; the operation field is not copied into the record.
					ArrayList<ArrayList<String>> tempres = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|(.+)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)", retval, 5);
					for (ArrayList<String> agroup: tempres) {
						HashMap<String, String> mapRes = new HashMap<String, String>();
						mapRes.put("data_type", inputType);
						mapRes.put("timestamp", dateStr);
						mapRes.put("hostname", hostname);
						mapRes.put("db_name", dbname);
						mapRes.put("db_unique_name", db_unique_name);
						mapRes.put("status", agroup.get(0).trim());
						mapRes.put("start_time", agroup.get(1).trim());
						mapRes.put("end_time", agroup.get(2).trim());
						mapRes.put("type", agroup.get(3).trim());

						// The key name is the literal db_name_INT_type, while the value joins the
						// real names, e.g. db ORCL with type DB INCR gives ORCL_INT_DB INCR.
						final String metric_name_key = "db_name" + "_INT_" + "type";
                        final String metric_name_value = mapRes.get("db_name") + "_INT_" + mapRes.get("type");

						String serverType = inputType;
                        String compName   = (String) mapRes.get("hostname");
                        HashMap<String, String> tempUpdated = null;

						if ( !res_map.containsKey(serverType) )
                            tempUpdated = new HashMap<String, String>();
						else
                            tempUpdated = (HashMap<String, String>) res_map.get(serverType);

						// A null hostname becomes an empty string, so the res_map key ends in
						// _SEP_ rather than _SEP_null.
						if(compName == null)
							compName = "";

						//Create a distinct map, implicitly. First de-duplicating at this level.
						tempUpdated.put( metric_name_key + "_SEP_" + metric_name_value + "_SEP_" + "hostname" + "_SEP_" + compName, "T" );
						// dbHosts keeps one host per db_name; if the same name appears on two
						// hosts, the later one wins.
						dbHosts.put( dbname, hostname );
						res_map.put(serverType, tempUpdated);

                        if(TFADbUtlIndexer.updateServerResource(mapRes,metric_name_key,metric_name_value)) {
                            TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() succeeded.");
                        }
                        else {
                            TFACLogger.handlerlogger.debug("DBBackUp, updateServerResource() failed.");
                        }

						// The per-database cache key prefixes hostname and db_unique_name, e.g.
						// host1_INT_ORCL_A_INT_ORCL_INT_DB INCR.
						mapRes_db.put(mapRes.get("hostname")+"_INT_"+db_unique_name+"_INT_"+metric_name_value, mapRes);
						resultList.add(mapRes);
					}
					// Reached only when the query ran, so a failing database gets no cache update
					// in this run.
					TelemetryHandler.upsertDbRecordsInMem(inputType, hostname, db_unique_name, mapRes_db);
				}
				else
				{
					throw new Exception ("ORACLE_HOME " + oraHome + " does not exist!");
				}
			}
			catch ( Exception e )
			{
				TFACLogger.handlerlogger.error("Exception running " + className + " handler " + e.getMessage() + " db: " + db_unique_name + " output: " + retval, e);
			}
		}

		// Called once with the key sets from every database, after all queries, whether or not any
		// of them succeeded.
		if(TFADbUtlIndexer.purgeDeletedResources(res_map)) {
            TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() succeeded.");
        }
        else {
            TFACLogger.handlerlogger.debug("DBBackUp, purgeDeletedResources() failed.");
        }

		List<String> uniqueKeys = new ArrayList<String>();

		uniqueKeys.add("timestamp");

		// All records are indexed in one batch with timestamp passed as the unique key.
		TFAHandler.indexUniqueData(resultList, uniqueKeys, false);

		// For each database's host, entries of this type on that host are matched with a !db_name
		// condition built by dbsOnHost from dbHosts and deleted if any exist; a host with several
		// databases is checked once per database, and errors are ignored.
		for (String eachDb: dbHosts.keySet()) {

			String indexContent = (String) dbHosts.get(eachDb);
			HashMap<String, String> where = new HashMap<String, String>();

			where.put("data_type", inputType);
			where.put("hostname", indexContent);
			where.put("!db_name", dbsOnHost(dbHosts, indexContent));

			try {
				if (TFADbUtlHelper.existsIndexEntry(where)) {
					TFADbUtlHelper.deleteDocument(where);

					TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
				}
			} catch (Exception e) {}
		}

		// Reached whenever the loop completes, even if every database failed.
		Global.dbUtlCrsResourceHash.put(inputType, "true");
		Global.dbUtlHandlerHash.put(inputType,"");
	}
}
