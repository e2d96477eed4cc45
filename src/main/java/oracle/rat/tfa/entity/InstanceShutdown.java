/*
 * Persists one instance shutdown event as a Berkeley DB Java Edition entity keyed by file name
 * plus shutdown time. The event can also be rendered as text, XML fragments, timeline data or
 * '!'-separated summary lines. A new event is built with a generated or given event id, then saved
 * with store(). The static methods open a cursor over every stored shutdown to look one up, print,
 * delete or send them to an Oracle database through a PL/SQL call. Most of them share one pattern:
 * begin a transaction, iterate, close and null the cursor, commit and null the transaction, so the
 * finally block aborts only after a failure.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor.InstanceShutdownDA;
import oracle.rat.tfa.db.OracleJdbc;
import oracle.rat.tfa.entity.entitykey.InstanceShutdownKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SessionIdentifierGenerator;
import oracle.rat.tfa.xml.InstanceShutdownXMLReader;

/**
 * The entity version belongs to the persistent class definition, so changing the set or types of
 * the persisted fields below may need a higher version number.
 */
@Entity(version = 1)
public class InstanceShutdown {
	
	/**
	 * File name and shutdown time together form the primary key, so two events for the same file
	 * at the same instant share one record and the later put replaces the earlier.
	 */
	@PrimaryKey     InstanceShutdownKey key;
	                Date startupTime;
	                String type;
	                String terminatingProcessName;
	                Integer terminatingProcessID;
	                /**
	                 * Not part of the key: lookups by event id (getEvent) must scan every stored
	                 * record.
	                 */
	                String eventId;
	
	/**
	 * The persistence layer needs a no-argument constructor to rebuild entities when it reads them
	 * back.
	 */
	public InstanceShutdown() {
		
	}
	
	public InstanceShutdown(String fileName, Date shutdownTime, Date startupTime, 
							String type, String terminatingProcessName, Integer terminatingProcessID) {
		this.startupTime = startupTime;
		this.type = type;
		this.key = new InstanceShutdownKey(fileName, shutdownTime);
		this.terminatingProcessName = terminatingProcessName;
		this.terminatingProcessID = terminatingProcessID;
		final SessionIdentifierGenerator gen = new SessionIdentifierGenerator();
		// The cluster name is prefixed to a freshly generated session id, so each event built
		// through this constructor gets its own id.
		this.eventId = Properties.getClusterName() + gen.nextSessionId();
	}
	
	/**
	 * Same as the constructor above, but it takes the event id as given instead of generating one.
	 */
	public InstanceShutdown(String fileName, Date shutdownTime, Date startupTime, 
							String type, String terminatingProcessName, 
							Integer terminatingProcessID, String eventId) {
		this.startupTime = startupTime;
		this.type = type;
		this.key = new InstanceShutdownKey(fileName, shutdownTime);
		this.terminatingProcessName = terminatingProcessName;
		this.terminatingProcessID = terminatingProcessID;
		this.eventId = eventId;
	}

	public String getFileName() { return key.getFileName(); }
	public Date getStartupTime() { return startupTime; }
	public String getTerminatingProcessName() { return terminatingProcessName; }
	public Integer getTerminatingProcessID() { return terminatingProcessID; }
	public InstanceShutdownKey getKey() { return key; }
	public Date getShutdownTime() { return key.getShutdownTime(); }
	public String getType() { return type; }
	
	public void setTerminatingProcessName(String processName) { this.terminatingProcessName = processName; }
	public void setTerminatingProcessID(Integer processID) { this.terminatingProcessID = processID; }
	
	/**
	 * Writes this event through the data accessor's primary index, replacing any stored event with
	 * the same key, then commits. A lock conflict on commit aborts the transaction without a
	 * retry, and other database errors are only printed, so the caller never learns whether the
	 * write succeeded.
	 */
	public synchronized void store() {
		Transaction txn = null;
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			InstanceShutdownDA da = new InstanceShutdownDA();
			da.pIdx.put(this);
			try{
				txn.commit();
			} catch(LockConflictException lce) {
				Output.print("################# "+lce.getMessage()+" : caught Lock conflict");
				try {
					if(txn != null) {
						txn.abort();
					}	
				} catch(DatabaseException db) {
					Output.print("txn abort failed: "+db.toString());
				}
			}
		} catch(DatabaseException dbe) {
			Output.print("Initial Transaction Try failed: "+dbe.toString());
			dbe.printStackTrace();
		}
	}

	/**
	 * Requires both startup and shutdown times to be set, since toString() is called on each.
	 */
	public void print() {
		Output.print("++++++ Shutdown Start +++++");
		Output.print("Event Id     : " + eventId);
		Output.print("File Name    : " + getFileName());
		Output.print("Startup Time : " + getStartupTime().toString());
		Output.print("Shutdown Time: " + getShutdownTime().toString());
		Output.print("Shutdown Type: " + getType());
		Output.print("Term process : " + getTerminatingProcessName());
		Output.print("Term pid     : " + getTerminatingProcessID());
		Output.print("++++++ Shutdown End +++++");
	}

	/**
	 * Opens the file element that dumpXml output for this file is placed inside; dumpEndXML closes
	 * it, so a caller emits start, any number of shutdown elements, then end.
	 */
	public String dumpStartXML() {
		String xml = "";
		xml += "<file name='"+ key.getFileName() + "'>\n";
			return xml;
	}
	
	public String dumpEndXML() {
		String xml = "";
		xml += "</file>\n";
		return xml;
	}
	
	/**
	 * Dates are written with Date.toString(), and any null field appears as the literal text null
	 * through string concatenation.
	 */
	public String dumpXml() {
		String xml = "";
		xml += "<shutdown>\n";
		xml += "<eventid>" + eventId + "</eventid>\n";
		xml += "<startuptime>" + startupTime + "</startuptime>\n";
		xml += "<shutdowntime>" + this.getKey().getShutdownTime() + "</shutdowntime>\n";
		xml += "<type>" + type + "</type>\n";
		xml += "<processname>" + this.terminatingProcessName + "</processname>\n"; 
		xml += "<processid>" + this.terminatingProcessID + "</processid>\n"; 
		xml += "</shutdown>\n";
		return xml;
	}

	/**
	 * Builds one JSON-like timeline object spanning startup to shutdown. Every branch sets title
	 * and caption to typeStr, so the output does not depend on type, although type must be
	 * non-null for the comparisons. The object ends with a trailing comma, so several results can
	 * be concatenated and the caller must deal with the last comma.
	 */
	public String dumpSimileData(String trackNum, String typeStr, String color) {
		System.out.println("Inside dumpSimileData  " + trackNum + typeStr + color);
		String data = "";
		String title = "";
		String caption = "";
		if(type.equalsIgnoreCase("immediate")) {
			title = typeStr; 
			caption = typeStr;
		} else if(type.equalsIgnoreCase("crash")) {
			title = typeStr; 
			caption = typeStr;
		} else if(type.equals("abort")) {
			title = typeStr; 
			caption = typeStr;
		} else {
			title = typeStr; 
			caption = typeStr;
		}
		// For example, trackNum "2" and typeStr "crash" give {"start":"<startup>",
		// "end":"<shutdown>", "durationEvent":true, "trackNum":"2", "title":"crash",
		// "caption":"crash"}, with both dates in Date.toString() form.
		data += "{" + "\"start\":\"" + startupTime + "\", " + 
					  "\"end\":\"" + this.getKey().getShutdownTime() + "\", " +
					  "\"durationEvent\":true, " +
					  "\"trackNum\":\"" + trackNum + "\", " +
					  "\"title\":\"" + title + "\", " +
					  "\"caption\":\"" + caption + "\"},";
		System.out.println("--->>> " + data);
		return data;
	}

	/**
	 * XML counterpart of dumpSimileData that also writes the colour attribute; title is always
	 * typeStr and description stays empty, so the event element has no body text.
	 */
	public String dumpSimileXml(String trackNum, String typeStr, String color) {
		System.out.println("Inside dumpSimileXml  " + trackNum + typeStr + color);
		String xml = "";
		String title = "", description = "", caption = "";
		if(type.equalsIgnoreCase("immediate")) {
			title = typeStr; 
		} else if(type.equalsIgnoreCase("crash")) {
			title = typeStr;
		} else if(type.equals("abort")) {
			title = typeStr; 
		} else {
			title = typeStr;
		}
			
		xml += 	"<event start=\"" + startupTime + "\" " +
		"end=\"" + this.getKey().getShutdownTime() + "\" " +
		"color=\"" + color + "\" " +
		"durationEvent=\"true\" " +
		"trackNum=\"" + trackNum + "\" " +
		"title=\"" + title + "\">" + description +  
		"</event>\n"; 
		return xml;
	}
	
	/**
	 * Sends every stored shutdown to the Oracle procedure tfa_v2.addDbShut, reusing one prepared
	 * statement per row and committing once after all rows. It returns early when no connection is
	 * available. Any exception stops the remaining rows, skips the commit and is only printed.
	 */
	public static void dumpToOracle() throws DatabaseException {
		EntityCursor<InstanceShutdown> cursor = DbManager.getInstance().
		getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class).
    	entities();

		Connection conn = null;
		PreparedStatement stmt = null;
   		
		try {
			conn = OracleJdbc.getConnection();
			if(conn == null) return;
			// The eight placeholders are bound by position below, so their order here must match
			// the setXxx indexes.
			String sql = "begin tfa_v2.addDbShut("+
                    "                     srFileId => ?,"+
                    "                      fileName => ?,"+
                    "                      hostname => ?,"+
                    "                     startupTime => ?,"+
                    "                      shutdownTime => ?,"+
                    "                      shutdownType => ?,"+
                    "                      process => ?,"+
                    "                      pid => ?"+
                    "                     );"+
            		" end;";
			stmt = conn.prepareStatement(sql);
			for (InstanceShutdown shut : cursor) {	
				java.sql.Timestamp st = null;
				// Each timestamp stays null when the stored date is missing and is bound as is.
				if(shut.getStartupTime() != null) st = new java.sql.Timestamp(shut.getStartupTime().getTime());
				java.sql.Timestamp et = null;
				if(shut.getShutdownTime() != null) et = new java.sql.Timestamp(shut.getShutdownTime().getTime());
				// The same support-request file id is sent with every row; the host name is always
				// bound as SQL NULL.
				stmt.setString(1, Properties.srFileId);
				stmt.setString(2, shut.getFileName());
				stmt.setNull(3, Types.VARCHAR);
				stmt.setTimestamp(4, st);
				stmt.setTimestamp(5, et);
				stmt.setString(6, shut.getType());
				stmt.setString(7, shut.getTerminatingProcessName());
				// setInt unboxes the Integer, so a stored event with no process id throws a
				// NullPointerException here, which ends the loop through the outer catch.
				stmt.setInt(8, shut.getTerminatingProcessID());
				stmt.execute();
			}
			// A single commit covers all rows, so a failure part-way leaves every row of this run
			// uncommitted.
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				cursor.close();
				stmt.close();
				conn.close();
			} catch(Exception e) {
				Output.print("InstanceShutdown : Exception in dumpToOracle while closing resources: " + e.getMessage());
			}
		}
	}
	
	public void print(PrintWriter pw) {
		pw.println("++++++ Shutdown Start +++++");
		pw.println("Event Id       : " + eventId);
		pw.println("File Name      : " + getFileName());
		pw.println("Startup Time   : " + getStartupTime().toString());
		pw.println("Shutdown Time  : " + getShutdownTime().toString());
		pw.println("Type           : " + getType());
		pw.println("Process        : " + getTerminatingProcessName());
		pw.println("PID            : " + getTerminatingProcessID());
		pw.println("++++++ Shutdown End +++++");
	}
	
	/**
	 * Scans all stored shutdowns in key order and returns the first whose event id equals eID
	 * exactly, or null when none matches or a database error occurs.
	 */
	public static synchronized InstanceShutdown getEvent(String eID) 
	throws DatabaseException 
	{
		Transaction txn = null;
		EntityCursor<InstanceShutdown> cursor = null;
		InstanceShutdown ret = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().
			getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class).
	    	entities();
			try {
				for(InstanceShutdown shutdown : cursor){
					if(shutdown.eventId.equals(eID)) {
						ret = shutdown;
						break;
					}
				}
				cursor.close();
				// Nulling the cursor and transaction after a clean finish tells the finally block
				// there is nothing left to close or abort.
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in getEvent: " + e.getMessage());
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (DatabaseException e) {	
			Output.print(e.toString());
		}
		return ret;
	}

	/**
	 * Prints one summary line per stored shutdown whose age is within maxAge seconds, then a total
	 * line. Age is (now - shutdown time) / 1000, with now read per record; for example, a shutdown
	 * 90 000 ms ago has age 90, printed when maxAge is 120 and skipped when it is 60.
	 */
	public static synchronized void printEvents(PrintWriter pw, long maxAge)
	throws DatabaseException 
	{
		Transaction txn = null;
		EntityCursor<InstanceShutdown> cursor = null;
		long totalEvents = 0;
		java.text.SimpleDateFormat format1 = new java.text.SimpleDateFormat("MMM dd HH:mm");
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().
			getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class).
	    	entities();
			try {
				for(InstanceShutdown shutdown : cursor){
					long shutdownTimeMills = shutdown.getShutdownTime().getTime();
					long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
					long timePassed = ( currentTimeMillis - shutdownTimeMills ) / 1000;
					if(timePassed <= maxAge) {
						// Line format is eventId!host!Instance Shutdown!MMM dd
						// HH:mm!fileName!type, with the host taken from the local properties.
						pw.println(shutdown.eventId+""+'!'+Properties.getHostName()+""+'!'+"Instance Shutdown"+""+'!'+format1.format(shutdown.getShutdownTime())+""+'!'+shutdown.getFileName()+""+'!'+shutdown.getType());
						totalEvents++;
					}
				}
				pw.println("Total Shutdowns found in database: " + totalEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in printEvents: " + e.getMessage());
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (DatabaseException e) {	
			Output.print(e.toString());
		}
	}

	/**
	 * Same filter and line format as printEvents, but read from each host's
	 * <inventoryDir>/<host>_InstanceShutdown.xml file instead of the database, with the host name
	 * taken from the list. Hosts without such a file are skipped and print no total line.
	 */
	public static synchronized void printXMLEvents(PrintWriter pw, long maxAge, List<String> hosts) throws DatabaseException {
		  String fileName;
		  String invDir = Properties.inventoryDir + File.separator;
		  long totalEvents = 0;
		  java.text.SimpleDateFormat format1 = new java.text.SimpleDateFormat("MMM dd HH:mm");
		  for(String hostName: hosts) {
		    fileName = invDir + hostName + "_InstanceShutdown.xml";
		    File f = new File(fileName);
		    if(f.exists()) {
		      try {
		        InstanceShutdownXMLReader qmReader = new InstanceShutdownXMLReader(fileName);
		        List<InstanceShutdown> shutDownEntity = qmReader.getInstanceShutdownEntities();
		        for(InstanceShutdown shutdown: shutDownEntity) {
		          final long shutdownTimeMills = shutdown.getShutdownTime().getTime();
		          final long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		          final long timePassed =  (currentTimeMillis - shutdownTimeMills ) / 1000;
		          if(timePassed <= maxAge) {
		            pw.println(shutdown.eventId+""+'!'+hostName+""+'!'+"Instance Shutdown"+""+'!'+format1.format(shutdown.getShutdownTime())+""+'!'+shutdown.getFileName()+""+'!'+shutdown.getType());
		            totalEvents++;
		          }
		        }
		        // totalEvents is not reset per host, so each total is cumulative: hosts with 2 and
		        // then 3 recent events print totals of 2 and then 5.
		        pw.println("Total Shutdowns found in database: " + totalEvents);
		      }
		      catch(DatabaseException e) {
		        Output.print(e.toString());
		      }
		    }
		  }
		}
	
	/**
	 * Prints every stored shutdown in full through print(pw), with no age filter, followed by the
	 * count.
	 */
	public static synchronized void printAll(PrintWriter pw) 
	throws DatabaseException 
	{
		Transaction txn = null;
		EntityCursor<InstanceShutdown> cursor = null;
		long totalEvents = 0;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().
			getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class).
	    	entities();
			try {
				for(InstanceShutdown shutdown : cursor){
					shutdown.print(pw);
					totalEvents++;
				}
				pw.println("Total Shutdowns found in database: " + totalEvents);
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in printAll: " + e.getMessage());
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (DatabaseException e) {	
			Output.print(e.toString());
		}
	}

	/**
	 * Deletes every stored shutdown inside one transaction, reading through a read-uncommitted
	 * cursor bound to that transaction. Returns true once at least one record has been deleted,
	 * and false for an empty store or a failure before the first delete.
	 */
	public static boolean deleteAllShutdowns() {
		boolean success = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex i1 = DbManager.getInstance().getEntityStore().getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
			EntityCursor<InstanceShutdown> cursor = i1.entities(txn, cc); 
			try {
				for(InstanceShutdown shutdown : cursor){
					// Deletion goes through the index by key rather than through the cursor, so
					// the cursor keeps walking the remaining records.
					i1.delete(shutdown.getKey());
					success = true;
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("Exception in deleteAllShutdowns: " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (Exception e) {
			Output.print("Exception in deleteAllShutdowns: " + e.getMessage());
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Despite the parameter name, the value is compared with each key's file name, ignoring case,
	 * so every stored shutdown for that file is deleted, whatever its shutdown time. Returns true
	 * when at least one record matched.
	 */
	public static boolean deleteShutdownEvent(String shutdownId) {
		boolean success = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex i1 = DbManager.getInstance().getEntityStore().getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
			EntityCursor<InstanceShutdown> cursor = i1.entities(txn, cc); 
			try {
				for(InstanceShutdown shutdown : cursor){
					if(shutdown.getFileName().equalsIgnoreCase(shutdownId)) {
						i1.delete(shutdown.getKey());
						success = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("Exception in deleteShutdownEvent: " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (Exception e) {
			Output.print("Exception in deleteShutdownEvent: " + e.getMessage());
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Deletes the stored record whose key equals sd's key, found by scanning all records; only
	 * file name and shutdown time matter, not the other fields of sd. Returns false when no stored
	 * key matches.
	 */
	public static boolean deleteShutdown(InstanceShutdown sd) {
		boolean success = false;
		Transaction txn = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig  cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex i1 = DbManager.getInstance().getEntityStore().getPrimaryIndex(InstanceShutdownKey.class, InstanceShutdown.class);
			EntityCursor<InstanceShutdown> cursor = i1.entities(txn, cc); 
			try {
				for(InstanceShutdown shutdown : cursor){
					if(sd.getKey().equals(shutdown.getKey())) {
						i1.delete(shutdown.getKey());
						success = true;
					}
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("Exception in deleteShutdown: " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (Exception e) {
			Output.print("Exception in deleteShutdown: " + e.getMessage());
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Returns the stored shutdown with the latest shutdown time among those whose file name equals
	 * fileName exactly (case-sensitive), or null when none match. fileName must be non-null since
	 * equals is called on it.
	 */
	public static InstanceShutdown getLastShutdown(String fileName) {
		Transaction txn = null;
		EntityCursor<InstanceShutdown> cursor = null;
		InstanceShutdown retval = null;
		Date lastShutdownTime = null;
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().getAllEntitiesWithKeyClass(InstanceShutdownKey.class, InstanceShutdown.class).entities();
			try {
				for(InstanceShutdown shutdown : cursor){
					if(fileName.equals(shutdown.getFileName())) {
						if(lastShutdownTime != null) {
							// Using !after instead of before lets ties replace the current pick:
							// for times 10:00, 12:00 and 12:00 in cursor order, the second 12:00
							// record is returned.
							if(!lastShutdownTime.after(shutdown.getShutdownTime())) {
								lastShutdownTime = shutdown.getShutdownTime();
								retval = shutdown;
							}	
						}
						else {
							// The first matching record seeds the comparison; later matches
							// replace it only when their time is not earlier.
							lastShutdownTime = shutdown.getShutdownTime();
							retval = shutdown;
						}
					}	
				}
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch (Exception e) {
				Output.print("InstanceShutdown : Exception in getLastStartup: " + e.getMessage());
			}
			finally {
				if(cursor != null) cursor.close();
				if(txn != null) txn.abort();
				txn = null;
			}
		} catch (DatabaseException e) {	
			Output.printTrace("InstanceShutdown: Caught Exception in getLastStartup", 3);
		}
		return retval;
	}
}
