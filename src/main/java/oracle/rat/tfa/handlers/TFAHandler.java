/*
 * Shared contract and static helpers for data-collection handlers: per-thread date formats, a
 * handler type enum, in-memory storage of handler results, pass-through indexing to
 * TFADbUtlHelper, and health-run bookkeeping. indexInMem uses a per-data-type status string to
 * avoid replacing a TelemetryHandler table while it reads as "consuming". Health start and end
 * times go to the "last_tfa_health" table under the key hostname + handler + "last_tfa_health".
 * getHandlerLastHealthyRun reads back that key and defaults to one year ago.
 */
package oracle.rat.tfa.handlers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Define TFA Handler(s) interface
*/
public interface TFAHandler {


  // common format for all handlers
  public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>(){
  // SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance.
  @Override protected SimpleDateFormat initialValue(){
	return new SimpleDateFormat("yyyyMMddHHmmssSSS");
	}
  };

  // used by health status to display date properly
  public static ThreadLocal<SimpleDateFormat> dateWithTZFormat = new ThreadLocal<SimpleDateFormat>(){
  @Override protected SimpleDateFormat initialValue(){
	// The XXX pattern emits the zone offset as "Z" or a value like "+05:30", which this format
	// includes.
	return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}
  };

  // class name resolved when the interface is initialized
  public static String className=Thread.currentThread().getStackTrace()[1].getClassName();


  /**
   * Each constant carries the lowercase data type string, which is returned by type().
   */
  enum Handler {DB_BACKUP("db_backup"),
		DB_RECOVERY_AREA("db_recovery_area"),
		PDB("pdb"),
		DB_TABLESPACE("db_tablespace"),
		TFA_HEALTH("tfa_health"),
		CSTATE("cstate"),
		DB_DATAGUARD("db_dataguard"),
		PDB_BACKUP("pdb_backup");

	private String name;

 	public String type(){
	return this.name;
	}

	private Handler(String name){
	this.name = name;
	}
  }	

  /**
   * Static interface methods are not inherited, so a handler's own static execute is a separate
   * method, not an override of this empty one.
   */
  public static void execute(String hndlerName) {};

  //
  // Store Handler Result data in the inmemory hashmap, up to 3 attempts
  //
  public static void indexInMem(String callerClassName, String dataType, HashMap<String, HashMap<String, String>> retMap){

	int handlerFlag=0;
  
	// At most three attempts are made; while the status is "consuming", each attempt sleeps 100
	// ms. After three busy checks, about 300 ms, the method returns with nothing stored.
	for (int retryCount=0; retryCount < 3 && handlerFlag == 0; retryCount++) {

		TFACLogger.handlerlogger.debug(callerClassName+" setting multiListHash, key : "+dataType+".TelemetryHandler.getResourceStatusHash(() : "+TelemetryHandler.getResourceStatusHash(dataType));

		if (TelemetryHandler.getResourceStatusHash(dataType).equalsIgnoreCase("consuming")){
			try {
		  	Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		} else {
			// Reserve this data type
			TelemetryHandler.setResourceStatusHash(dataType,"setting");

			// The whole table for the data type is replaced by retMap, not merged with it.
			TelemetryHandler.setCrsResHash(dataType, retMap);

			TFACLogger.handlerlogger.debug(callerClassName+" CrsResource for data_type "+dataType+". "+dataType+" size = "+ retMap.size());

			// "populated" releases the reservation made just above, leaving the table readable.
			TelemetryHandler.setResourceStatusHash(dataType,"populated");
			TFACLogger.handlerlogger.debug(callerClassName+" CrsResource "+dataType+" populated.");
			
			handlerFlag=1;
		}
	}	

  }
  //
  // index the data to lucene index files
  //
  public static void indexData(List<HashMap<String,String>> listHash){
  	// Forwards the list unchanged; the index handling is left to TFADbUtlHelper.
  	TFADbUtlHelper.indexRecords(listHash);
  }

  //
  // index the data to lucene index files
  //
  public static void indexUniqueData(List<HashMap<String, String>> listHash, List<String> indexes, boolean indexSorted){
  	// indexes and indexSorted are passed straight to TFADbUtlHelper.
  	TFADbUtlHelper.indexUniqueData(listHash, indexes, indexSorted);
  }


  public static void setHandlerLastHealthyRun(String dataType, boolean wasHealthy){
	// A false value records nothing, so the previous start time stays in place.
	if(wasHealthy){
	  String currDate = dateFormat.get().format(new Date());
	  HashMap<String,String> recordHash = new HashMap<String,String>();

	  recordHash.put("data_type", "last_tfa_health");
	  recordHash.put("handler", dataType);
	  recordHash.put("starttime", currDate);
	  recordHash.put("hostname", Properties.getHostName());

	  TelemetryHandler.upsertInMem("last_tfa_health",recordHash.get("hostname")+recordHash.get("handler")+recordHash.get("data_type"),recordHash);
	}
  }

  public static void setHandlerEndTime(String dataType){
	  String currDate = dateFormat.get().format(new Date());
	  HashMap<String,String> recordHash = new HashMap<String,String>();

	  recordHash.put("data_type", "last_tfa_health");
	  recordHash.put("handler", dataType);
	  recordHash.put("endtime", currDate);
	  recordHash.put("hostname", Properties.getHostName());

	  TelemetryHandler.upsertInMem("last_tfa_health",recordHash.get("hostname")+recordHash.get("handler")+recordHash.get("data_type"),recordHash);
  }


  // last recorded health run of the handler, if none default to a year ago
  public static HashMap<String,String> getHandlerLastHealthyRun(String dataType){
	HashMap<String, String> retHashMap=null;

	  
	  Calendar cal = Calendar.getInstance();
	  cal.setTime(new Date());
	  // This one-year-back time is used as the default when no run has been recorded.
	  cal.add(Calendar.YEAR, -1);
	  String getHealthFrom = dateFormat.get().format(cal.getTime());

	  retHashMap=TelemetryHandler.getInMem("last_tfa_health",Properties.getHostName()+dataType+"last_tfa_health");
	   // Both null and empty results fall back to start and end times one year ago.
	   if(retHashMap == null || retHashMap.isEmpty()){

		retHashMap = new HashMap<String, String> ();
		retHashMap.put("starttime", getHealthFrom);
		retHashMap.put("endtime", getHealthFrom);
	   } 
	  
	return retHashMap;

  }

}
