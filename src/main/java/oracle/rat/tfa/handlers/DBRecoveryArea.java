/*
 * Reports fast recovery area usage for each database from fetchDBs by querying
 * V$RECOVERY_FILE_DEST joined with V$FLASH_RECOVERY_AREA_USAGE as sysdba. Each file-type row
 * becomes a record of this handler's type, and the net used percentages of a database's rows are
 * summed into one extra fra_used record. Both kinds are cached per database through
 * TelemetryHandler under their own data types and indexed in two batches at the end. calculateFRA
 * builds the same fra_used summary from a map of file-type records that has already been built.
 */
package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class DBRecoveryArea extends TFAQueryLucene implements TFAHandler {
	public static boolean excludeSqltickerDbs=true;

	@SuppressWarnings("unchecked")
	public static void execute(String inputType)
	{
        // Sizes are divided by 1024*1024 to give megabytes, e.g. a space_limit of 10737418240
        // bytes becomes 10240. The ninth column is the used percent minus the reclaimable percent,
        // e.g. 30 used and 10 reclaimable gives 20.
        final String sql = "set linesize 1000\\n" +
                "set colsep ' | '\\n" +
                "select a.name, (a.space_limit)/(1024*1024)SPACE_LIMIT, b.file_type," +
                "((b.PERCENT_SPACE_USED/100)*a.SPACE_LIMIT)/(1024*1024) " +
                " TOTAL_SPACE_USED, b.PERCENT_SPACE_USED TOTAL_PERCENT_SPACE_USED, " +
                "((b.PERCENT_SPACE_RECLAIMABLE/100)*a.SPACE_LIMIT)/(1024*1024) space_reclaimable," +
                "b.PERCENT_SPACE_RECLAIMABLE," +
                " (((b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE)/100)*a.SPACE_LIMIT)/(1024*1024), " +
                "b.PERCENT_SPACE_USED-b.PERCENT_SPACE_RECLAIMABLE PERCENT_SPACE_USED " +
                "from V\\$RECOVERY_FILE_DEST a, V\\$FLASH_RECOVERY_AREA_USAGE b order by b.file_type;";

        // Databases are fetched before the healthy marker is set, so an exception from fetchDBs
        // leaves the marker untouched.
        List<HashMap<String, String>> dbs = fetchDBs(excludeSqltickerDbs);

        TFAHandler.setHandlerLastHealthyRun(inputType, true);

        TFACLogger.handlerlogger.debug("Fetched dbs :" + dbs.size());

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

        String dateStr = TFAQueryLucene.dateFormat.get().format(new java.util.Date());
        List<HashMap<String, String>> dbFileRecords = new ArrayList<HashMap<String, String>>();
        List<HashMap<String, String>> dbFRARecords = new ArrayList<HashMap<String, String>>();

		for ( HashMap<String, String> db : dbs ) {
			HashMap<String,HashMap<String, String>> mapRes_db_file = new HashMap<String,HashMap<String, String>>();
            HashMap<String,HashMap<String, String>> mapRes_db_fra = new HashMap<String,HashMap<String, String>>();
			String sid = db.get("oracle_sid");
			String owner = db.get("oracle_owner");
			String oraHome = db.get("oracle_home");
			String hostname = db.get("hostname");
			String dbname = db.get("db_name");
			String db_unique_name = db.get("db_unique_name");
			String retval = "";
			// Reset for each database so that every fra_used total covers only that database's
			// rows.
			double TOTAL_PERCENT_SPACE_USED_SUM = 0;

			try
			{
				// The home directory is not checked before runSql is called, and no explicit time
				// limit is passed.
				retval = TFADbUtlHelper.runSql (oraHome, sid, sql, "sysdba", owner);
				TFACLogger.isalogger.debug("Reval: " + retval + "handler->" + className);
				// Each line yields nine fields in query column order; fields 4, 6 and 7 (percent
				// used, percent reclaimable and net MB) are captured but not stored.
				ArrayList<ArrayList<String>> tempres = TFADbUtlHelper.getNGroups("(.+?)\\s+\\|(.+)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+?)\\s+\\|(.+)", retval, 9);

				for ( ArrayList<String> agroup : tempres ) {
					HashMap<String, String> mapRes_file = new HashMap<String, String>();
					mapRes_file.put("data_type", inputType);
					mapRes_file.put("timestamp", dateStr);
					mapRes_file.put("hostname", hostname);
					mapRes_file.put("db_name", dbname);
					mapRes_file.put("db_unique_name", db_unique_name);
					mapRes_file.put("name", agroup.get(0).trim());
					mapRes_file.put("space_limit_mb", (agroup.get(1).trim()));
					// File types with spaces get underscores, e.g. ARCHIVED LOG becomes
					// ARCHIVED_LOG, so this part of the cache key holds no spaces.
					mapRes_file.put("file_type", agroup.get(2).trim().replace(" ", "_"));
					mapRes_file.put("total_used", (agroup.get(3).trim()));
					mapRes_file.put("reclaimable", (agroup.get(5).trim()));
					// used_pct is the net figure from the ninth column, not the raw percent used.
					mapRes_file.put("used_pct", (agroup.get(8).trim()));
					// Example key: host1_INT_ORCL_A_INT_ORCL_INT_<dest name>_INT_ARCHIVED_LOG, one
					// entry per file type.
					mapRes_db_file.put(
                        mapRes_file.get("hostname") 
                            + "_INT_" + mapRes_file.get("db_unique_name")
                            + "_INT_" + mapRes_file.get("db_name")
                            + "_INT_" + mapRes_file.get("name")
                            + "_INT_" + mapRes_file.get("file_type")
						, mapRes_file );
					dbFileRecords.add(mapRes_file);
					// The record is already in dbFileRecords when this parse runs, so a
					// non-numeric value throws after that row is kept, and the catch then skips
					// the fra_used record and both cache updates for this database.
					TOTAL_PERCENT_SPACE_USED_SUM += Double.parseDouble(agroup.get(8).trim());
				}
				// With no parsed rows the sum stays 0, and an fra_used record of 0.0 is still
				// written.
				HashMap<String, String> mapRes_fra = new HashMap<String, String>();
				mapRes_fra.put("data_type","fra_used");
                mapRes_fra.put("timestamp", dateStr);
                mapRes_fra.put("hostname", hostname);
                mapRes_fra.put("db_name", dbname);
                mapRes_fra.put("db_unique_name", db_unique_name);
                mapRes_fra.put("fra_used_pct", String.valueOf(TOTAL_PERCENT_SPACE_USED_SUM));
                mapRes_db_fra.put(mapRes_fra.get("hostname") + "_INT_" + mapRes_fra.get("db_unique_name")
                                                             + "_INT_" + mapRes_fra.get("db_name"), mapRes_fra);
                dbFRARecords.add(mapRes_fra);

                // File records are cached under inputType and the summary under fra_used, keeping
                // the two in separate cache types.
                TelemetryHandler.upsertDbRecordsInMem(inputType, hostname, db_unique_name, mapRes_db_file);// upsert fra_used separately
                TelemetryHandler.upsertDbRecordsInMem("fra_used", hostname, db_unique_name, mapRes_db_fra);

			}
			catch ( Exception e )
			{
				TFACLogger.handlerlogger.debug("Exception running " + className + " handler " + e.getMessage() + " db: " + db_unique_name + " output: " + retval, e);
			}
		}

        List<String> uniqueKeys = new ArrayList<String>();
		uniqueKeys.add("timestamp");

		// File rows and summaries are indexed as two batches, each with timestamp as the unique
		// key.
		TFAHandler.indexUniqueData(dbFileRecords , uniqueKeys, false );
        TFAHandler.indexUniqueData(dbFRARecords  , uniqueKeys, false );

        // Reached whenever the loop completes, even if every database failed.
        Global.dbUtlCrsResourceHash.put(inputType, "true");
        Global.dbUtlHandlerHash.put(inputType, "");

	}

    /**
     * Sums used_pct over all entries, skipping any entry without it, e.g. entries with 12.5 and
     * 7.5 give fra_used_pct 20.0; identity fields are copied from whichever entry the HashMap
     * iterates last, so all entries are expected to belong to one database.
     */
    public static HashMap<String,HashMap<String, String>> calculateFRA(HashMap<String,HashMap<String, String>> mapRes_db_file){
        double TOTAL_PERCENT_SPACE_USED_SUM = 0;
        HashMap<String, String> current_mapRes_file = null;
        HashMap<String, String> mapRes_fra = new HashMap<String, String>();
        HashMap<String,HashMap<String, String>> mapRes_db_fra = new HashMap<String,HashMap<String, String>>();

        for (String metricKey : mapRes_db_file.keySet()) {
            current_mapRes_file = mapRes_db_file.get(metricKey);

            if (current_mapRes_file.containsKey("used_pct")) {
                TOTAL_PERCENT_SPACE_USED_SUM += Double.parseDouble(current_mapRes_file.get("used_pct"));
            }
        }
        // Stays null when the input map is empty, and then the returned map is empty.
        if (current_mapRes_file != null) {
            mapRes_fra.put("data_type", "fra_used");
            mapRes_fra.put("timestamp", current_mapRes_file.get("timestamp"));
            mapRes_fra.put("hostname", current_mapRes_file.get("hostname"));
            mapRes_fra.put("db_name", current_mapRes_file.get("db_name"));
            mapRes_fra.put("db_unique_name", current_mapRes_file.get("db_unique_name"));
            mapRes_fra.put("fra_used_pct", String.valueOf(TOTAL_PERCENT_SPACE_USED_SUM));
            mapRes_db_fra.put(mapRes_fra.get("hostname") + "_INT_" + mapRes_fra.get("db_unique_name")
                    + "_INT_" + mapRes_fra.get("db_name"), mapRes_fra);
        }

        return mapRes_db_fra;

    }
}
