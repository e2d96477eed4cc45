/*
 * Collects tablespace usage for each container of every discovered database and publishes one
 * record per tablespace to the in-memory cache and the index. The static execute method marks the
 * handler as running in the shared Global hashes and builds one SQL*Plus query. For each database
 * it runs that query as sysdba, parses the output rows, registers each pdb resource and upserts
 * that database's records in memory. After the loop it purges resources not seen in this run,
 * indexes all records together keyed on timestamp, removes parentless entries per host and resets
 * the handler state.
 */
package oracle.rat.tfa.handlers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.TFACLogger;

public class DBTablespace extends TFAQueryLucene implements TFAHandler
{
    
    /**
     * Shared by all calls: only the first execute waits ten seconds before querying, and this is
     * cleared after that wait.
     */
    public static boolean firstRun = true;
    /**
     * Passed to fetchDBs to choose which databases are returned, and set back to true on every run
     * once the query is built.
     */
    public static boolean excludeSqltickerDbs = true;
    /**
     * Gets the table_space slice of DB Utilization
    */
    public static void execute (final String data_type) 
    {
        String hostname = "";
        String record_hostname = "";
        String db_unique_name = "";
        //fetch the dbs list
        List dbs = fetchDBs(excludeSqltickerDbs);
	// Recorded as healthy before the database check, so a host with no databases still counts as a
	// healthy run.
	TFAHandler.setHandlerLastHealthyRun(data_type, true);
        TFACLogger.handlerlogger.debug("Fetched dbs :"+dbs.size());
	// With no databases, execute returns before marking itself running. This data type's
	// collection flag is set only if a db_instance entry already exists.
	if (dbs.size() == 0)
	{
                TFACLogger.handlerlogger.debug("Exiting as there are no databases available.");
                //need to add specific handler conditional to ensure that data_collection for the choosen handler will be triggered, for now only for db_instance
                if (Global.dbUtlCrsResourceHash.containsKey("db_instance"))
                {
                        Global.dbUtlCrsResourceHash.put(data_type, "true");
                }

		return;
	}
	else {
		// Cleared back to an empty string at the end of a normal run.
		Global.dbUtlHandlerHash.put(data_type, "running");
	  }
        // host_res_list maps the data type to every resource key seen in this run and is what
        // purgeDeletedResources compares against. primary_res_list maps each db_name to the host
        // it was last seen on.
        HashMap host_res_list = new HashMap();
        HashMap primary_res_list = new HashMap();
        //enter the sqlplus loop
        TFACLogger.handlerlogger.debug ("Entering db_tablespace Handler");
	// If the sleep is interrupted, the interrupt flag is restored and collection goes on without
	// waiting further.
	if (firstRun){
	    try {
		TimeUnit.SECONDS.sleep(10);
	    } catch (InterruptedException ie) {
		Thread.currentThread().interrupt();
	    }
	    firstRun = false;
	}
        // Heading off leaves only data rows in the output. Sizes are block counts times block size
        // divided by 1024^3, and max_size uses bytes where maxbytes is 0. Example: 131072 used
        // blocks of 8192 bytes is 1 GB, and against a 4 GB max_size pct is 25. UNDO tablespaces
        // are excluded, and the last column is 'pdb' or 'cdb'.
        String sql_q = "set linesize 1000\\n"+
        "set heading off\\n"+
        "col max_size format 999,999 heading 'MAX SIZE(GB)'\\n"+
        "col pct format 999.999 heading 'TOTAL|PCT USED'\\n"+
        "col used_space format 999,999.99 heading 'USED|SPACE(GB)'\\n"+
        "col current_size format 999,999.99 heading 'CURRENT|SIZE(GB)'\\n"+
        "col name format a30\\n"+
        "select a.name, b.tablespace_name, (b.tablespace_size*d.block_size)/(1024*1024*1024) CURRENT_SIZE, (b.used_space*d.block_size)/(1024*1024*1024) used_space,"+
        "c.max_size/(1024*1024*1024) max_size, 100*(b.used_space*d.block_size/c.max_size) pct, "+ 
        "(case when a.name in (select name from v\\$pdbs) then 'pdb' else 'cdb' END) TYPE "+
        "from v\\$containers a,cdb_tablespace_usage_metrics b, (select con_id, tablespace_name, sum(decode(maxbytes,0,bytes,maxbytes)) max_size  from cdb_data_files group by con_id, tablespace_name) c,  cdb_tablespaces d  "+
        "where a.con_id = b.con_id and b.con_id = c.con_id  and b.con_id = d.con_id  and b.tablespace_name = c.tablespace_name  and b.tablespace_name = d.tablespace_name  and d.contents != 'UNDO'  "+
        "order by a.name, b.tablespace_name;";
         
       // A single timestamp is used for every record of this run, which is the field
       // indexUniqueData is keyed on.
       String now = dateFormat.get().format(new Date());
        
        List db_resList = new ArrayList();
        
        excludeSqltickerDbs = true;
        
        for (Iterator iter = dbs.iterator(); iter.hasNext(); )
        {
                HashMap db = (HashMap) iter.next();
                HashMap dbRes = new HashMap();
                String oracle_sid = (String) db.get("oracle_sid");
                String oracle_owner = (String) db.get("oracle_owner");
                String oracle_home = (String) db.get("oracle_home");
                hostname = (String) db.get("hostname");
                String db_name = (String) db.get("db_name");
                db_unique_name = (String) db.get("db_unique_name");
                String retval = "";
                try
                {
                        // An empty or missing home throws, and the catch below then skips this
                        // database, including its in-memory upsert.
                        if (!oracle_home.equals("") && (new File(oracle_home)).isDirectory())
                        {
                                retval = TFADbUtlHelper.runSql(oracle_home, oracle_sid, sql_q, "sysdba", oracle_owner);
                                TFACLogger.handlerlogger.debug("Query for oracle_sid "+oracle_sid+" => "+ sql_q);    
                                TFACLogger.handlerlogger.debug("Retval: "+retval+"handler->"+className+db_name);
                                
                                // The first six columns must be separated by at least two spaces
                                // and the last by at least one. For "PDB1   USERS   1.50   0.75
                                // 32   2.344 pdb", the groups are name, tablespace, current size,
                                // used space, max size, pct and type. Only indices 0, 1, 2, 5 and
                                // 6 are stored.
                                String nmatches =  "(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s{2,}(.+?)\\s+(.+)";
                                ArrayList<ArrayList<String>> allTblMatches = TFADbUtlHelper.getNGroups(nmatches, retval, 7);
                                
                                for (ArrayList<String> reslines : allTblMatches)
                                {
                                        HashMap new_record = new HashMap();

                                        new_record.put("data_type", data_type);
                                        new_record.put("timestamp", now);
                                        new_record.put("hostname", hostname);
                                        new_record.put("db_name", db_name);
                                        new_record.put("db_unique_name", db_unique_name);
                                        new_record.put("pdb_name", reslines.get(0));
                                        new_record.put("tablespace", reslines.get(1));
                                        new_record.put("size_gb", reslines.get(2));
                                        new_record.put("used_pct", reslines.get(5));
                                        new_record.put("type", reslines.get(6));
                                        // For example, db_unique_name ORCL with container PDB1
                                        // gives "ORCL_INT_PDB1".
                                        String resource_name = new_record.get("db_unique_name")+"_INT_"+new_record.get("pdb_name");

                                        String dbResType = "db_unique_name_INT_pdb_name";
                                        String dbResName = (String) new_record.get("db_unique_name")+"_INT_"+(String) new_record.get("pdb_name");
                                    
                                        // update the host_res_list map
                                        HashMap tmphostResList = null;
                                        // One map per data type is created on the first row and
                                        // then reused, so keys from every database accumulate in
                                        // it.
                                        if (!host_res_list.containsKey(data_type)) {
                                            tmphostResList = new HashMap();
                                        }
                                        else {
                                            tmphostResList = (HashMap) host_res_list.get(data_type);
                                        }
                                        record_hostname = (String) new_record.get("hostname");
                                        // Replacing null with an empty string keeps the literal
                                        // "null" out of the resource key.
                                        if(record_hostname == null) {
                                            record_hostname = "";
                                        }
                                        // Example key:
                                        // "db_unique_name_INT_pdb_name_SEP_ORCL_INT_PDB1_SEP_hostname_SEP_host1".
                                        tmphostResList.put(dbResType+"_SEP_"+dbResName+"_SEP_hostname_SEP_"+record_hostname, "T");
                                        // A later database with the same db_name overwrites the
                                        // host stored here.
                                        primary_res_list.put(db_name, hostname);
                                        host_res_list.put(data_type, tmphostResList);
                                        
                                        // update db-resource document in index.
                                        if (TFADbUtlIndexer.updateServerResource(new_record, dbResType, dbResName)) {
                                       	     TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() succeeded.");
                                       	} else {
                                       	     TFACLogger.handlerlogger.debug("DBTablespace, updateServerResource() failed.");
                                       	}

                                        // When DBTablespace handler index data into InMemory Cache upon successful execution, 
                                        // we need to do a post process to ensure the resources in the cache will be cleared of any
                                        // resources that are not returned by the handler for this run.
                                        dbRes.put((String) new_record.get("hostname")+"_INT_"+resource_name+"_INT_"+(String) new_record.get("tablespace"), new_record);
                                        // The logged key has the form
                                        // host_INT_resource_INT_tablespace, for example
                                        // "host1_INT_ORCL_INT_PDB1_INT_USERS".
                                        TFACLogger.handlerlogger.debug("DBTablespace, recordsMap added key = " + (String) new_record.get("hostname")+"_INT_"+resource_name+"_INT_"+(String) new_record.get("tablespace") + ". entrySet => " + new_record.entrySet());

                                        // Records from all databases are collected here for one
                                        // indexing call after the loop.
                                        db_resList.add(new_record);
                                }
                        }
                        else
                                throw new Exception ("ORACLE_HOME "+oracle_home+" does not exist!");
                        // Called for each database whose query ran, even when no rows matched and
                        // dbRes is empty.
                        TelemetryHandler.upsertDbRecordsInMem(data_type, hostname, db_unique_name, dbRes);
                }
                catch (Exception e)
                {
                        // A failure for one database is logged with its raw output, and the loop
                        // continues with the next database.
                        TFACLogger.handlerlogger.debug("Exception running "+className+" handler "+e.getMessage()+" db: "+db_unique_name+ " output: "+retval, e);
                }
        }

        // update class map, remove entries for pdb's, if necessary
        if (TFADbUtlIndexer.purgeDeletedResources(host_res_list)) {
             TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() succeeded.");
        } else {
             TFACLogger.handlerlogger.debug("DBTablespace, purgeDeletedResources() failed.");
        }
                
        // With timestamp as the unique field, all of this run's records share the one value set
        // above.
        List uniqueFields = new ArrayList();
        uniqueFields.add("timestamp");

        TFAHandler.indexUniqueData(db_resList,uniqueFields,false);
        
       // In order to honor db_unique_name variations, 
        // Check if any records need to be deleted because they don't have a parent entry.
        // Go through the list of dbs to delete any corresponding records w/o parent.

        for (Object key : primary_res_list.keySet()) {
           // Each db_name yields a filter on the data type and its host, with dbsOnHost's result
           // for that host under the key "!db_name". Index documents matching that filter are
           // deleted.
           String hName = (String) primary_res_list.get(key);
	    // entry does NOT exist
	   HashMap fieldHash = new HashMap();
           fieldHash.put("data_type", data_type);
           fieldHash.put("hostname", hName);
           fieldHash.put("!db_name", dbsOnHost(primary_res_list, hName));

           // Exceptions from the lookup or the delete are swallowed, so one failing host does not
           // stop the others.
           try {
		if (TFADbUtlHelper.existsIndexEntry(fieldHash)) {
       		   TFADbUtlHelper.deleteDocument(fieldHash);
       		   TFACLogger.handlerlogger.debug("DBBackUp, deleted records w/o a parent.");
           	}
	    } catch (Exception ee) {
	    }
	}       

        // The collection-done flag is set and the running state is cleared after every run that
        // had databases.
        Global.dbUtlCrsResourceHash.put(data_type, "true");
        Global.dbUtlHandlerHash.put(data_type, "");
                
        
    }
}
