/*
 * Gathers Data Guard figures for each database from fetchDBs: name/value pairs from
 * v$dataguard_stats, the database role (PRIMARY, the configured dest_role, or NONDG when the
 * database has no v$dataguard_config row) and the count of remote or standby archive destinations.
 * Each output line becomes a record that is registered through
 * TFADbUtlIndexer.updateServerResource, cached per database through TelemetryHandler and indexed
 * in one batch at the end, plus a STATUS=ONLINE record per database. A SqlTicker heartbeat is
 * written per queried database, and the metric keys collected in res_map go to
 * purgeDeletedResources after the loop. Stale entries per host are then deleted and
 * Global.dbUtlCrsResourceHash is set to "true".
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.TFACLogger;

public class DBDataguard extends TFAQueryLucene implements TFAHandler
{
	public static boolean excludeSqltickerDbs=true;
	public static boolean firstRun = true;

	@SuppressWarnings("unchecked")
	public static void execute(String inputType)
	{
		// The healthy marker is set before any work, so it is set even when the run returns early
		// below.
		TFAHandler.setHandlerLastHealthyRun(inputType, true);
        List<HashMap<String, String>> dbs = fetchDBs(excludeSqltickerDbs);
        TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

        // With no databases, the type is flagged done only if a db_instance entry already exists
        // in the resource hash.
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
		HashMap<String, String> defaultValues = new HashMap<String, String>();
		HashMap<String,HashMap<String, String>> res_map = new HashMap<String,HashMap<String, String>>();
		HashMap<String, String> dbHosts = new HashMap<String, String>();

		defaultValues.put("APPLY_LAG", "-1");
		defaultValues.put("TRANSPORT_LAG", "-1");
	    defaultValues.put("APPLY_FINISH_TIME", "-1");
        defaultValues.put("ESTIMATED_STARTUP_TIME", "-1");
        defaultValues.put("STATUS", "OFFLINE");


		TFACLogger.handlerlogger.debug("Entering db_dataguard Handler");
		// heading off drops column headers and col name format a40 pads the name column to 40
		// characters, so name and value are separated by at least two spaces, which the parsing
		// regex relies on.
		final String sql = "set linesize 1000\\n" + "set heading off\\n" + "col name format a40\\n" + "select name, value from v\\$dataguard_stats " +
                "union all " +
				"select 'database_role' as name, decode (dest_role, 'PRIMARY DATABASE', 'PRIMARY'," +
                "                                         dest_role) as value" +
                "           from v\\$dataguard_config a, v\\$database b" +
                "           where a.db_unique_name=b.db_unique_name " +
                "union all " +
                "select 'database_role' as name, 'NONDG' as value" +
                "           from dual where not exists (" +
                "              select 'database_role' as name, dest_role as value" +
                "              from v\\$dataguard_config a, v\\$database b" +
                "              where a.db_unique_name=b.db_unique_name ) " +
                "union all " +
                "select 'remote_arch_dest_count' as name , to_char(count(*)) as value from v\\$archive_dest where target='REMOTE' or target='STANDBY';";

        // now is shared by the record timestamp and the heartbeat calls, so both carry the same
        // instant.
        Date now = new Date();

        String dateStr = TFAQueryLucene.dateFormat.get().format(now);
		List<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();

        // The running marker is written only after the empty check, so an early return never
        // leaves it set.
        Global.dbUtlHandlerHash.put(inputType, "running");
		for ( HashMap<String, String> m : dbs ) {
			// Only the first database handled since the class was loaded waits 10 seconds before
			// querying; an interrupt ends the wait early and restores the thread's interrupt flag.
			if (firstRun) {
				try {
					TimeUnit.SECONDS.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				firstRun = false;
			}
			HashMap<String, HashMap<String, String>> mapRes_db = new HashMap<String, HashMap<String, String>>();
			String sid = m.get("oracle_sid");
			String owner = m.get("oracle_owner");
			String oraHome = m.get("oracle_home");
			String hostname = m.get("hostname");
			String dbname = m.get("db_name");
			String db_unique_name = m.get("db_unique_name");
			String retval = "";
			try
			{
				if (!oraHome.equals("") && (new File(oraHome)).isDirectory()) {
					// runSql is called without an explicit time limit; an empty result is treated
					// below as a timeout.
					retval = TFADbUtlHelper.runSql(oraHome, sid, sql, "sysdba", owner);
					TFACLogger.handlerlogger.debug("Retval: " + retval + "handler->" + className + dbname);

					ArrayList<ArrayList<String>> tempres;
                    //No output means the sql timed out; keep the cached role entry.
                    if ( !retval.isEmpty() ) {
                        // A "no rows" reply still records a heartbeat, then continue skips parsing
                        // and the cache update for this database.
                        if ( retval.contains("no rows") ) {
                            SqlTickerUtilities.putSqlTickerHeartbeatFromSqlQuery(db_unique_name, now);
                            continue;
                        }
                    } else {
                        TFACLogger.handlerlogger.info("db_dataguard sql timed out for database: " + db_unique_name);
                        // The role key joins hostname and sid with no separator, e.g. host1, ORCL1
                        // and ORCL give host1ORCL1_INT_ORCL_INT_DATABASE_ROLE.
                        final String inMemKey = hostname + sid + "_INT_" + dbname + "_INT_DATABASE_ROLE";

                        HashMap<String,String> tempDbRecords = TelemetryHandler.getInMem(inputType, inMemKey);
                        if(tempDbRecords != null){
                            TFACLogger.handlerlogger.debug("database role entry: " + tempDbRecords.toString());
                            // A copy of the cached role entry goes into mapRes_db, so the upsert
                            // below still carries a role although no role row is parsed.
                            mapRes_db.put(inMemKey, new HashMap<>(tempDbRecords));
                        }else{
                            TFACLogger.handlerlogger.info("database role data not found");
                        }
                    }
                    // On a timeout retval is empty, so tempres holds only the STATUS row added
                    // next.
                    tempres = TFADbUtlHelper.getNGroups("(.+?)\\s{2,}(.+)", retval, 2);
					// Every database whose query returned output or timed out gets a STATUS row,
					// and its value here is always ONLINE.
					tempres.add(new ArrayList<String>(Arrays.asList("STATUS", "ONLINE")));

					for ( ArrayList<String> agroup : tempres ) {
						TFACLogger.handlerlogger.debug("DBName: " + dbname + "name: " + agroup.get(0) + " value: " + agroup.get(1));
						HashMap<String, String> mapRes = new HashMap<String, String>();
						mapRes.put("data_type", inputType);
						mapRes.put("timestamp", dateStr);
						mapRes.put("hostname", hostname);
						mapRes.put("db_name", dbname);
						mapRes.put("db_unique_name", db_unique_name);
						// Names are upper-cased with spaces turned into underscores, e.g. apply
						// lag becomes APPLY_LAG; values are stored as captured, without trimming.
						mapRes.put("name", agroup.get(0).replace(" ", "_").toUpperCase());
						mapRes.put("value", agroup.get(1));

                        // A NONDG role row is dropped, so a database outside Data Guard gets no
                        // role record, no resource update and no res_map key.
                        if( mapRes.get("name").equalsIgnoreCase("database_role") &&
                            mapRes.get("value").equalsIgnoreCase("NONDG") ) {
                            continue;
                        }

                        // Example: db ORCL with name TRANSPORT_LAG gives the value
                        // ORCL_INT_TRANSPORT_LAG; the res_map key wraps it with the literal key
                        // name and the hostname.
                        final String metric_name_key = "db_name" + "_INT_" + "name";
                        final String metric_name_value = mapRes.get("db_name") + "_INT_" + mapRes.get("name");

						String serverType = inputType;
                        String compName   = (String) mapRes.get("hostname");
                        HashMap<String,String> tempUpdated = null;

                        if ( !res_map.containsKey(serverType) )
                            tempUpdated = new HashMap<String, String>();
                        else
                            tempUpdated = (HashMap<String, String>) res_map.get(serverType);

                        // A null hostname becomes an empty string, so the res_map key ends in
                        // _SEP_ rather than _SEP_null.
                        if (compName == null)
                            compName = "";

                        // create a distinct map, implicitly. First de-duplicating at this level.

                        tempUpdated.put( metric_name_key + "_SEP_" + metric_name_value + "_SEP_" + "hostname" + "_SEP_" + compName, "T" );
                        // dbHosts keeps one host per db_name; if the same name appears on two
                        // hosts, the later one wins.
                        dbHosts.put( dbname, hostname );
                        res_map.put(serverType,tempUpdated);

                        if(TFADbUtlIndexer.updateServerResource(mapRes,metric_name_key,metric_name_value)) {
                            TFACLogger.handlerlogger.debug("DBDataguard, updateServerResource() succeeded.");
                        }
                        else {
                            TFACLogger.handlerlogger.error("DBDataguard, updateServerResource() failed.");
                        }

						resultList.add(mapRes);
						// The cache key prefixes hostname and db_unique_name, e.g.
						// host1_INT_ORCL_A_INT_ORCL_INT_APPLY_LAG.
						mapRes_db.put(mapRes.get("hostname")+"_INT_"+db_unique_name+"_INT_"+metric_name_value,mapRes);
					}
                    // Heartbeat and cache upsert run for every database that did not answer no
                    // rows, timed-out ones included.
                    SqlTickerUtilities.putSqlTickerHeartbeatFromSqlQuery(db_unique_name, now);
                    TelemetryHandler.upsertDbRecordsInMem(inputType, hostname, db_unique_name, mapRes_db);
				}else {
					// An empty or non-directory home raises an exception that the catch logs,
					// skipping only this database.
					throw new Exception ("ORACLE_HOME " + oraHome + " does not exist!");
				}
			}
			catch ( Exception e )
			{
				// Failures are logged at debug level, and only the current database is skipped.
				TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage() + " db: " + db_unique_name + " output: " + retval, e);
			}
		}
		// Called once with the key sets from every database, after all queries.
		if(TFADbUtlIndexer.purgeDeletedResources(res_map)) {
            TFACLogger.handlerlogger.debug("DBDataguard, purgeDeletedResources() succeeded.");
            }
        else {
            TFACLogger.handlerlogger.error("DBDataguard, purgeDeletedResources() failed.");
            }
		List<String> uniqueKeys = new ArrayList<String>();

		uniqueKeys.add("timestamp");

		// All records are indexed in one batch with timestamp passed as the unique key.
		TFAHandler.indexUniqueData(resultList, uniqueKeys, false);

		// For each database's host, entries of this type on that host are matched with a !db_name
		// condition built by dbsOnHost from dbHosts and deleted if any exist; errors are ignored.
		for (String eachDb: dbHosts.keySet()) {

			String indexContent = (String) dbHosts.get(eachDb);
			HashMap<String, String> where = new HashMap<String, String>();

			where.put("data_type", inputType);
			where.put("hostname", indexContent);
			where.put("!db_name", dbsOnHost(dbHosts, indexContent));

			try {
				if (TFADbUtlHelper.existsIndexEntry(where)) {
					TFADbUtlHelper.deleteDocument(where);

					TFACLogger.handlerlogger.debug("DGDataguard, deleted records w/o a parent.");
				}
			} catch (Exception e) {}
		}

		// Reached whenever the loop completes, even if every database failed.
		Global.dbUtlCrsResourceHash.put(inputType, "true");
		Global.dbUtlHandlerHash.put(inputType, "");
	}
}
