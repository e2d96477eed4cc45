/*
 * Stores, finds, lists, prints and deletes schedule records in a Berkeley DB Java Edition entity
 * store, where a record is matched by its type, category id and command id. The add methods follow
 * one pattern: look the record up through getSchedule, build a new one if the lookup returns null,
 * overwrite its time and purge categories (and, in two variants, a last-run or last-purge date),
 * then put it through the data accessor's primary index. Each reader, printer and deleter begins a
 * transaction from the DbManager singleton's environment, walks every entity with a cursor, closes
 * the cursor and commits. If an exception occurs, it is logged, and the finally block closes the
 * cursor and aborts. All methods except the two deletes are static synchronized, so those calls
 * run one at a time on the class object.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFADbUtlScheduleDA;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.entity.entitykey.TFADbUtlScheduleKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Element;

/**
 * Stateless holder of static methods; it keeps no fields, and all data lives in the entity store
 * reached through DbManager.
 */
public class TFADbUtlScheduleManager
{
	/**
	 * Method for adding TFADbUtlSchedule
	 * @param node
	 */
	public static synchronized void addTFADbUtlSchedule(Element node)
	{
		// The first three attributes select the record, and the last two are the values written
		// onto it.
		String type = node.getAttribute("type");
		String categoryid = node.getAttribute("categoryid");
		String commandId = node.getAttribute("commandid");
		String timecategory = node.getAttribute("timecategory");
		String purgetimecategory = node.getAttribute("purgetimecategory");
		
		// The lookup is a full cursor scan, and it returns null both when nothing matches and when
		// the scan throws, since getSchedule logs the exception instead of rethrowing it.
		TFADbUtlSchedule schedule = getSchedule(type, categoryid, commandId);
		
		if(schedule == null)
		{
			schedule = new TFADbUtlSchedule(type, categoryid, commandId, timecategory, purgetimecategory);
		}
		
		// Both setters also run on an existing record, so a found schedule has its stored
		// categories replaced by the ones passed in.
		schedule.setTimeCategory(timecategory);
		schedule.setPurgeTimeCategory(purgetimecategory);
						
		TFADbUtlScheduleDA scheduleDa = new TFADbUtlScheduleDA();
		// PrimaryIndex.put inserts the entity or replaces the stored entity that has the same
		// primary key.
		scheduleDa.pIdx.put(schedule);
	}
	
	/**
	 * Method for adding TFADbUtlSchedule
	 * @param type
	 * @param categoryid
	 * @param commandId
	 * @param timecategory
	 * @param purgetimecategory
	 */
	public static synchronized void addTFADbUtlSchedule(String type, String categoryid, String commandId,
			String timecategory, String purgetimecategory)
	{
		// Same find-or-create and overwrite steps as the Element variant, taking the five values
		// directly instead of reading them from attributes.
		TFADbUtlSchedule schedule = getSchedule(type, categoryid, commandId);
		
		if (schedule == null)
		{
			schedule = new TFADbUtlSchedule(type, categoryid, commandId, timecategory, purgetimecategory);
		}
		
		schedule.setTimeCategory(timecategory);
		schedule.setPurgeTimeCategory(purgetimecategory);
		
		
		TFADbUtlScheduleDA scheduleDa = new TFADbUtlScheduleDA();
		scheduleDa.pIdx.put(schedule);
	}
	
	/**
	 * Method for adding TFADbUtlSchedule TimeCategory
	 * @param type
	 * @param categoryid
	 * @param commandId
	 * @param timecategory
	 * @param purgetimecategory
	 * @param d 
	 */
	public static synchronized void addTFADbUtlScheduleTimeCategory(String type, String categoryid, String commandId,
			String timecategory, String purgetimecategory, Date d )
	{
		TFADbUtlSchedule schedule = getSchedule(type, categoryid, commandId);
		if (schedule == null)
		{			
			schedule = new TFADbUtlSchedule(type, categoryid, commandId, timecategory, purgetimecategory);
		}
		
		schedule.setTimeCategory(timecategory);
		schedule.setPurgeTimeCategory(purgetimecategory);
		// Only the last-run date is set here, so an existing record keeps its stored last-purge
		// date unchanged.
		schedule.setLastRun(d);
		
		TFADbUtlScheduleDA scheduleDa = new TFADbUtlScheduleDA();
		scheduleDa.pIdx.put(schedule);
	}
	
	/**
	 * Method for adding TFADbUtlSchedule PurgeTimeCategory
	 * @param type
	 * @param categoryid
	 * @param commandId
	 * @param timecategory
	 * @param purgetimecategory
	 * @param d 
	 */
	public static synchronized void addTFADbUtlSchedulePurgeTimeCategory(String type, String categoryid, String commandId,
			String timecategory, String purgetimecategory, Date d)
	{
		TFADbUtlSchedule schedule = getSchedule(type, categoryid, commandId);
		if (schedule == null)
		{			
			schedule = new TFADbUtlSchedule(type, categoryid, commandId, timecategory, purgetimecategory);
		}
		
		schedule.setTimeCategory(timecategory);
		schedule.setPurgeTimeCategory(purgetimecategory);
		// Mirror of the time-category variant: the last-purge date is set and the last-run date is
		// left as it was.
		schedule.setLastPurge(d);
		
		TFADbUtlScheduleDA scheduleDa = new TFADbUtlScheduleDA();
		scheduleDa.pIdx.put(schedule);
	}
	
	/**
	 * Method to getSchedule
	 * @param type
	 * @param categoryid
	 * @param commandid
	 * @return
	 * @throws DatabaseException
	 */
	public static synchronized TFADbUtlSchedule getSchedule(String type,String categoryid,String commandid) throws DatabaseException
	{
		TFADbUtlSchedule tfaDbUtlSchedule = null;
		// These setup calls sit outside the try block, so a DatabaseException thrown while
		// beginning the transaction or opening the cursor reaches the caller instead of being
		// logged.
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		EntityStore entityStore = DbManager.getInstance().getEntityStore();
		PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pidx = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
		EntityCursor<TFADbUtlSchedule> ce = pidx.entities();
		try
		{	
		    Iterator<TFADbUtlSchedule> itr = ce.iterator();
	
		    // The first record whose three fields all match wins, and the loop stops there. A null
		    // argument never equals a stored value, so it yields no match and a null result.
		    while(itr.hasNext())
		    {
		        TFADbUtlSchedule tfadbutlschedulevar = itr.next();
		        if(tfadbutlschedulevar.getType().equals(type) )
		        {
		        	if(tfadbutlschedulevar.getCategoryId().equals(categoryid))
		        	{
		        		if(tfadbutlschedulevar.getCommandId().equals(commandid) )
				        {
				        	tfaDbUtlSchedule = tfadbutlschedulevar;
				        	break;
				        }
		        	}
		        }
		    }
		      
		    // Nulling ce and txn after a normal close and commit tells the finally block not to
		    // close the cursor twice, and to abort only when commit was never reached.
		    ce.close();
		    ce = null;
	
		    txn.commit();
		    txn = null;
	
		}catch(Exception e)
		{
			// Whatever was found before the exception is still returned. For example, a failure
			// inside commit after a match still returns that match, while a failure during the
			// scan before any match returns null.
			TFACLogger.logger.error("TFADbUtlScheduleManager : Exception in getSchedule : "+e.getMessage());
		}
		finally
		{
			if(ce != null)
				ce.close();
		    if(txn != null)
		    {
		    	txn.abort();
			    txn = null;
		    }    
		}
	
		return (tfaDbUtlSchedule);
	}
	
	/**
	 * Method to getTFADbUtlSchedule
	 * @return
	 * @throws DatabaseException
	 */
	public static synchronized List<TFADbUtlSchedule> getAllTFADbUtlSchedule() throws DatabaseException
	{  
	    List<TFADbUtlSchedule> tfadbUtlScheduleList = new ArrayList<TFADbUtlSchedule>();
	    // The map is keyed by command id alone, so when two records share a command id but differ
	    // in type or category, the one reached later by the cursor replaces the earlier one.
	    HashMap<String,TFADbUtlSchedule> tfaDbUtlScheduleMap = new HashMap<String,TFADbUtlSchedule>();
	    Transaction txn = null;

	    try 
	    {
	    	txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

	    	CursorConfig cc = new CursorConfig();
	    	cc.setReadUncommitted(true);

	    	EntityStore entityStore = DbManager.getInstance().getEntityStore();
	    	PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pidx = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
	    	EntityCursor<TFADbUtlSchedule> ce = pidx.entities();
	    
	    
	    	try {
	    
	    		Iterator<TFADbUtlSchedule> itr = ce.iterator();
	    		while(itr.hasNext()) 
	    		{
	    			TFADbUtlSchedule tfadbutlschedulevar = itr.next();
	    			tfaDbUtlScheduleMap.put(tfadbutlschedulevar.getCommandId(), tfadbutlschedulevar);
	    		}
				
				// The result follows the order of Global.dbUtlProfileOrderList rather than store
				// order, and it includes only command ids named there. A listed id with no record
				// adds a null. For example, a list of A, B, C with only A and C stored gives A's
				// record, null, C's record.
				for (String s : Global.dbUtlProfileOrderList)
				{
					tfadbUtlScheduleList.add(tfaDbUtlScheduleMap.get(s));	 
				}
	    		
	    		ce.close();
	    		ce = null;
	    
	    		txn.commit();
	    		txn = null;
	     
	    	} catch(Exception e)
	    	{
	    		// On a failure part way through, the partially filled list is still returned. If
	    		// the transaction could not be started, the outer catch leaves it empty.
	    		TFACLogger.logger.error("TFADbUtlScheduleManager : Exception in getAllTFADbUtlSchedule : "+e.getMessage());
	    	} finally 
	    	{
	    		if(ce != null)
	    	    	ce.close();
	
	    	    if(txn != null)
	    	    {
	    	    	txn.abort();
	    	    	txn = null;
	    	    }
	    	}
	    } catch (DatabaseException dbe) 
	    {
	    	TFACLogger.logger.error(dbe.toString());
	    } 
	
		return tfadbUtlScheduleList;
	}
	
	/**
	 * 
	 * @param pw
	 * @param type
	 * @param categoryid
	 * @param commandId
	 * @throws DatabaseException
	 */
	public static synchronized void printSchedule(PrintWriter pw,String type,String categoryid,String commandId) throws DatabaseException
	{
		// Set once a matching record is printed, so the "No Data Found !" line can be written only
		// when the scan found no match.
		boolean foundData = false;
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);

		EntityStore entityStore = DbManager.getInstance().getEntityStore();
		PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pidx = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
		EntityCursor<TFADbUtlSchedule> ce = pidx.entities();
		try
		{
		    Iterator<TFADbUtlSchedule> itr = ce.iterator();
	
		    while(itr.hasNext())
		    {
		        TFADbUtlSchedule tfadbutlschedulevar = itr.next();
		        if(tfadbutlschedulevar.getType().equals(type) )
		        {
		        	if(tfadbutlschedulevar.getCategoryId().equals(categoryid) )
		        	{	
		        		if(tfadbutlschedulevar.getCommandId().equals(commandId)) 
		        		{
		        			// Prints one line separated by '!' characters, leaving out the type.
		        			// For example, category c1, command x, time daily and purge weekly
		        			// print as c1!x!daily!weekly.
		        			pw.println(tfadbutlschedulevar.getCategoryId() + "!" + tfadbutlschedulevar.getCommandId()
		        					+ "!" + tfadbutlschedulevar.getTimeCategory() + "!" + tfadbutlschedulevar.getPurgeTimeCategory());
		        			foundData = true;
		        			break;		        		
		        		}
		        	}
		        }
		    }
		    ce.close();
		    ce = null;

		    txn.commit();
		    txn = null;
		    // This check runs after the commit, so if an exception occurs earlier in the try
		    // block, neither the record line nor this message is printed.
		    if(!foundData)
		    	pw.println("No Data Found !");
		  
		} catch(Exception e)
		{
			TFACLogger.logger.error("TFADbUtlScheduleManager : Exception in printSchedule : "+e.getMessage());
		} finally 
		{
			if(ce != null)
		    	ce.close();

		    if(txn != null)
		    {
		    	txn.abort();
		    	txn = null;
		    }
		}
	}
	
	/**
	 * Method for printing All
	 * @param pw
	 * @throws DatabaseException
	 */
	public static synchronized void printAll(PrintWriter pw) throws DatabaseException
	{
		Transaction txn = null;

		// Counts every record printed, for the total line written after the loop.
		long i = 0L;
		try
		{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		
			CursorConfig cc = new CursorConfig();
		    cc.setReadUncommitted(true);

		    EntityStore entityStore = DbManager.getInstance().getEntityStore();
		    PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> pidx = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
		    EntityCursor<TFADbUtlSchedule> ce = pidx.entities();

		    try
		    {
			    Iterator<TFADbUtlSchedule> itr = ce.iterator();
			    while(itr.hasNext())
			    {
			        TFADbUtlSchedule tfadbutlschedulevar = itr.next();
			        // Each record writes its own fields through its print method, so the format of
			        // these lines is set by the entity class.
			        tfadbutlschedulevar.print(pw);
			        ++i;
			    }	
				
				// The total is printed even for an empty store, in which case it reads 0.
				pw.println("Total TFADbUtlScheduleManager found in database: "+ i);
			  
				ce.close();
				ce = null;
			
				txn.commit();
				txn = null;
			
			} catch(Exception e)
			{
				TFACLogger.logger.error("TFADbUtlScheduleManager : Exception in printAll : "+e.getMessage());
			} finally 
			{
				if(ce != null)
				    ce.close();
		
				if(txn != null)
				{
					txn.abort();
				    txn = null;
				}
			}
		} catch (DatabaseException dbe)
		{
			TFACLogger.logger.error(dbe.toString());
		}
	}
	
	/**
	 * Method to delete All 
	 * @return
	 */
	public  static boolean deleteAllTFADbUtlSchedule()
	{
		// Becomes true on the first delete call and stays true even if the later close or commit
		// throws. An empty store leaves it false.
		Transaction txn = null;
		boolean isDeleted = false;

		try
		{	
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);

			EntityStore entityStore = DbManager.getInstance().getEntityStore();

			PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> primaryIndex = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
			// Unlike the readers above, this cursor is opened with the transaction and the
			// read-uncommitted config.
			EntityCursor<TFADbUtlSchedule> entityCursor = primaryIndex.entities(txn, cc);

			try
			{
				Iterator<TFADbUtlSchedule> itr = entityCursor.iterator();
				while (itr.hasNext()) 
				{
					TFADbUtlSchedule tadDbUtlSchedule = itr.next();
					// Each record is removed by its own key while the cursor is still positioned
					// on it.
					primaryIndex.delete(tadDbUtlSchedule.getKey());
					isDeleted = true;
				}

				entityCursor.close();
				entityCursor = null;

				txn.commit();
				txn = null;
	
			} catch (Exception e) 
			{
				TFACLogger.logger.error("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
				e.printStackTrace();
			} finally 
			{
				if (entityCursor != null)
					entityCursor.close();

				if (txn != null) 
				{
					txn.abort();
					txn = null;
				}
			}		
		} 
		catch(Exception e)
		{
			// This outer catch takes any Exception, not only DatabaseException, so failures in
			// beginTransaction or getPrimaryIndex are logged and the method returns false.
			TFACLogger.logger.error("Exception in deleteAllTFADbUtlSchedule: " + e.getMessage());
			e.printStackTrace();
		}

		return isDeleted;
	}
	
	/**
	 * Method for delete Tfa
	 * @param type
	 * @param categoryid
	 * @param commandId
	 * @return
	 */
	public static boolean deleteTFADbUtlSchedule(String type,String categoryid,String commandId)
	{
		Transaction txn = null;
		// True when at least one record matching all three fields was deleted.
		boolean isDeleted = false;

		try
		{	
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);

			EntityStore entityStore = DbManager.getInstance().getEntityStore();

			PrimaryIndex<TFADbUtlScheduleKey, TFADbUtlSchedule> primaryIndex = entityStore.getPrimaryIndex(TFADbUtlScheduleKey.class, TFADbUtlSchedule.class);
			EntityCursor<TFADbUtlSchedule> entityCursor = primaryIndex.entities(txn, cc);

			try
			{
				Iterator<TFADbUtlSchedule> itr = entityCursor.iterator();
				// Unlike getSchedule, the loop does not stop at the first match, so every record
				// whose type, category id and command id all match is deleted.
				while (itr.hasNext()) 
				{
					TFADbUtlSchedule tfaDbUtlSchedule = itr.next();
					if(tfaDbUtlSchedule.getType().equals(type) )
			        {
			        	if(tfaDbUtlSchedule.getCategoryId().equals(categoryid) )
			        	{
					        if(tfaDbUtlSchedule.getCommandId().equals(commandId) )
					        {
					        	primaryIndex.delete(tfaDbUtlSchedule.getKey());
					        	isDeleted = true;
					        }
			        	}
			        }
				}

				entityCursor.close();
				entityCursor = null;

				txn.commit();
				txn = null;

			}
			catch (Exception e) 
			{
				TFACLogger.logger.error("Exception in deleteTFADbUtlScheduleManager: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if (entityCursor != null)
					entityCursor.close();

				if (txn != null) {
					txn.abort();
					txn = null;
				}
			}
		}
		catch (Exception e)
		{
			// Failures while setting up the transaction or cursor are logged here, and the method
			// returns false.
			TFACLogger.logger.error("Exception in deleteTFADbUtlSchedule: " + e.getMessage());
			e.printStackTrace();
		}
		return isDeleted;
	}
}
