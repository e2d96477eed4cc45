package oracle.rat.tfa.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.SqlTickerHeartBeat;
import oracle.rat.tfa.util.SqlTickerUtilities;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class TFAQueryLucene implements TFAHandler
{	
	/* The databases of dbHosts (database -> host) that run on host, separated by spaces. */
	public static String dbsOnHost(Map<?, ?> dbHosts, Object host)
	{
		String dbs = "";
		for (Object db : dbHosts.keySet()) {
			if (Objects.equals(dbHosts.get(db), host))
				dbs = dbs + db + " ";
		}
		return dbs.trim();
	}

	/**
	 * Returns the name after "owner:" up to the next colon. For example, "owner:dbuser:rwx" gives
	 * "dbuser". It returns an empty string when the entry is null or has no such field.
	 */
	public static String getOracleOwnerFromACL(String aclEntry)
	{
		String oracleOwner = "";
		
		if (aclEntry == null)
			return oracleOwner;
		
		try
		{
			Pattern ownerPattern = Pattern.compile("owner:(\\w+):.*");
			Matcher matchOwner = ownerPattern.matcher(aclEntry);
			if (matchOwner.find())
				oracleOwner = matchOwner.group(1);
		}
		catch (Exception e)
		{
			oracleOwner = "";
		}
		return oracleOwner;
	}
	public static List<HashMap<String, String>> fetchDBs()
	{
		return fetchDBs(false);
	}
	
	/**
	 * Returns the running databases of this host from the db_instance records. With
	 * skipSqlTickerDbs, databases with a recent sqlticker heartbeat are left out. An exception
	 * ends the scan and returns what was gathered so far.
	 */
	public static List<HashMap<String, String>> fetchDBs(boolean skipSqlTickerDbs)
	{
		List<HashMap<String, String>> retHashMap = new ArrayList<HashMap<String, String>>();
		try
		{
			HashMap dbs = TelemetryHandler.getAllInMemCopy("db_instance");
			// The cutoff is now minus sqltickerdelay minutes. A heartbeat at or after it counts as
			// recent.
			Date twoDelays = Utilities.addToCurrentTime("-"+ Global.kvInt.get("sqltickerdelay") + "M");
			for (String oraSid : (Set<String>) dbs.keySet())
			{
				HashMap<String, String> record = (HashMap<String, String>) (dbs.get(oraSid));
				String oraSidName = (String) record.get("oracle_sid");
				String acl = (String) record.get("acl");
				String dbState = (String) record.get("state");
				String targetState = (String) record.get("target");
				
				/* Mark old entries as invalid */ 
				if (!record.containsKey("db_unique_name"))
					record.put("db_unique_name", "");
				if (!record.containsKey("db_name"))
					record.put("db_name", "");
				String dbUniqueName = (String) record.get("db_unique_name");
				TFACLogger.handlerlogger.debug("Fetching dbs, entry : " + record.entrySet());
				
				// Other hosts' entries are skipped, as are entries without db_unique_name, which
				// is the key of the sqlticker heartbeat maps.
				if (!((String) record.get("hostname")).equals(Global.myhostname) || dbUniqueName.isEmpty())
					continue;

				if ((dbState != null && Pattern.compile("^online", Pattern.CASE_INSENSITIVE).matcher(dbState).find()) /* An INTERMEDIATE state counts as running when the target is ONLINE */
					|| (dbState != null && targetState != null && Pattern.compile(Pattern.quote("INTERMEDIATE"), Pattern.CASE_INSENSITIVE).matcher(dbState).find() && Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE).matcher(targetState).find())
					)
				{
					String oracleOwner = getOracleOwnerFromACL(acl);
					// A running database without an oracle_sid is left out without a log line.
					if (oraSidName != null && !oraSidName.equals(""))
					{
						record.put("oracle_sid", oraSidName);
						record.put("oracle_owner", oracleOwner);
						TFACLogger.handlerlogger.debug("Fetching dbs, added db for oracle_sid: " + oraSidName);
						if (skipSqlTickerDbs && SqlTickerUtilities.sqlTickerHeartbeatsContainsKey(dbUniqueName) && Global.kvBool.get("sqlticker")) {
							//If dbName is in sqlTickerHearbeats HashMap we exclude it
							SqlTickerHeartBeat sqlTickerHeartbeat = SqlTickerUtilities.getSqlTickerHeartbeat(dbUniqueName);
							// Once the alarm has fired, this check is skipped and the database
							// stays in the result on every later run.
							if (sqlTickerHeartbeat.dbStatus && !sqlTickerHeartbeat.isAlarmAlreadyFired) {
								if (!sqlTickerHeartbeat.lastHeartbeat.before(twoDelays)) {
									/* Excluding dbName for fetched dbs as we have processed sqlticker data during the last sqltickerdelay minutes */
									TFACLogger.isalogger.debug("Excluding sqlticker db: "+dbUniqueName);
									continue;
								} else {
									/* 
									 * No SqlTicker data during the last sqltickerdelay minutes:
 									 * raise an alarm for this db and fall back to sql queries
 									 */
									TFACLogger.isalogger.info("Switch back to sql queries for db: "+dbUniqueName+" last hearbeat: "+sqlTickerHeartbeat.lastHeartbeat);
									// Raises the alarm once. Marking it fired makes later runs
									// fall back to sql queries without alarming again.
									SqlTickerUtilities.putSqlTickerDbAlarm(dbUniqueName,new Date());
									SqlTickerUtilities.setSqlTickerHeartbeatAlarmFired(dbUniqueName);
								}
							}
						}
						retHashMap.add(record);
					}
				}
				else
				{
					TFACLogger.handlerlogger.info("Fetching dbs, ignoring oracle_sid : " + oraSidName + " as DB is not running. state=" + dbState);
					//A db that is not running sends no sqlticker data, so its heartbeat is marked as dbStatus off to avoid a false alarm
					if (SqlTickerUtilities.sqlTickerHeartbeatsContainsKey(dbUniqueName)) {
						SqlTickerHeartBeat sqlTickerHeartbeat = SqlTickerUtilities.getSqlTickerHeartbeat(dbUniqueName);
						if (sqlTickerHeartbeat.dbStatus && !sqlTickerHeartbeat.isAlarmAlreadyFired) {
							SqlTickerUtilities.changeDbStatusForHeartbeat(dbUniqueName);
							TFACLogger.isalogger.info("DB: "+dbUniqueName +" is not running, update heartbeat as dbStatus = off to avoid to trigger any false alarm");
						}
					}

				}
			}
		} catch (Exception e) {
			TFACLogger.handlerlogger.error("Exception while fetching dbs");
		}
		return retHashMap;
	}
}
