/*
 * Runs as a one-pass thread that purges aged records in three stages. Generic entities whose event
 * time is older than purgePeriod days are deleted first. Next, Action entities older than that
 * period are deleted, grouped by action name, so that each name keeps at least one record. Each of
 * these two database stages uses its own transaction with a read-uncommitted cursor, and it
 * commits on success or aborts on error. Finally, UploadCollection.purgeTFAUploads is given the
 * same period in seconds. The stopThread flag is checked between stages.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.common.HsJvmHeapDumper;

public class PurgeTFAMetadata extends Thread{

	private Date lastRun = null;
	/**
	 * Measured in days and converted to seconds in run.
	 */
	private long purgePeriod = 7 ; // No of days after which generics have to be purged
	private boolean stopThread = false;
	
	public void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}
	
	public Date getLastRun()
	{
		return this.lastRun;
	}
	
	public void setPurgePeriod(long purgePeriod) {
		this.purgePeriod = purgePeriod;
	}
	
	public long getPurgePeriod() {
		return this.purgePeriod;
	}
	public PurgeTFAMetadata() {
		HsJvmHeapDumper.installDumper(this);	
	}
	
	/**
	 * Unlike the no-argument constructor, this one does not install the heap dumper.
	 */
	public PurgeTFAMetadata(long purgePeriod) {
		this.purgePeriod = purgePeriod;
	}
	
	@Override
	public void run()
	{
		setName("PurgeTFAMetadata");
		TFACLogger.logger.info("Thread PurgeTFAMetadata Started..." );
		EntityCursor<Action> cursor = null;
		EntityCursor<Generic> cursor1 = null;
		Transaction txn = null;
		// purgePeriod is a long, so the product is computed in long arithmetic. The default of 7
		// days gives 604,800 seconds.
		long daysInSeconds = purgePeriod * 24 * 60 * 60 ;
		this.lastRun = new Date();
		CursorConfig cc = null;
		
		if(stopThread)
			return;

		try {
				txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
				cc = new CursorConfig();
				cc.setReadUncommitted(true);
				cursor1 = new GenericDA().pIdx.entities(txn, cc);
				long genericsPurged = 0;
				try	{
					for(Generic generic : cursor1)
					{
						if(generic.getEventTime() != null)
						{
							long eventTimeMilis = generic.getEventTime().getTime();
							// The age is whole seconds between now and the event time. A record
							// exactly purgePeriod days old is deleted. Generics with no event time
							// are kept.
							if((Calendar.getInstance().getTimeInMillis() - eventTimeMilis) / 1000 >= daysInSeconds )
							{
								TFACLogger.logger.info("Deleting Generic " + generic.getFileName() + " : "+generic.getEventTime());
								genericsPurged++;
								generic.delete();
							}
						}
					}
					TFACLogger.logger.info("Total Generics Purged : "+genericsPurged);
					
					// The cursor is closed before commit because Berkeley DB JE does not allow a
					// transaction to end while it still has open cursors.
					cursor1.close();
					cursor1 = null;
					txn.commit();
					txn = null;
				}catch(Exception exception) {
					TFACLogger.logger.error("Exception while purging TFA Generics : "+exception.getMessage(), exception);
					exception.printStackTrace();
					if (cursor1 != null) 
						cursor1.close();
					if (txn != null) 
	                {
						txn.abort();
						txn = null;
	                }
					
				} 
		} catch (Exception e) {
				TFACLogger.logger.error("Exception while puging TFA Generics : " + e.getMessage(), e);
		}
			
			
		if(stopThread)
			return;
		
		// A period of zero or less is replaced with 7 days for actions only. The generics stage
		// has already run with the unadjusted value.
		if(daysInSeconds<=0)
			daysInSeconds = 7*24*60*60 ;
			
		try {
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
			cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex pIdx = new ActionDA().pIdx;
			cursor = pIdx.entities(txn, cc);
			long actionsPurged = 0;
			
			// Every action is loaded into memory and grouped before any deletion, so the deletes
			// below do not run while the cursor is being iterated.
			HashMap<String, ArrayList<Action>> groupedActions = groupActionsByActionName(cursor);
			
			/* Age based purging for actions - start */
			try	{
				for (Map.Entry<String, ArrayList<Action>> entry : groupedActions.entrySet()){
					ArrayList<Action> actions = entry.getValue();
					
					int totalActionsCount = actions.size();
					int purgedActionsCount = 0;	
					
					// Sorting actions of same type based on Action Request Time
					Collections.sort(actions, new Comparator<Action>() {
				        @Override
				        public int compare(final Action object1, final Action object2) {
				            return object1.getActionRequestTime().compareTo(object2.getActionRequestTime());
				        }
				    });
					
					
					for(Action action : actions)
					{
						// Purge actions which are older than purgePeriod and keep only latest action per action type
						if(action.getKey().getActionRequestTime() != null)
						{
							long actionRequestTime = action.getKey().getActionRequestTime().getTime();
							if((Calendar.getInstance().getTimeInMillis() - actionRequestTime) / 1000 >= daysInSeconds )
							{
								// Each name keeps at least one action. With three old actions of
								// one name, the first two are deleted and the newest survives. A
								// name with a single action is never purged.
								if((purgedActionsCount + 1) < totalActionsCount) {
									TFACLogger.logger.info("Deleting action "  + action.getActionName() + " : "+action.getActionRequestTime());
									actionsPurged++;
									pIdx.delete(action.getKey());
									purgedActionsCount++;
								}
							}
						}
					}
				}
				
				TFACLogger.logger.info("Total Actions Purged : "+actionsPurged);
					
				cursor.close();
				cursor = null;
				txn.commit();
				txn = null;
			} catch(Exception exception) {
				TFACLogger.logger.error("Exception while purging TFA Actions : "+exception.getMessage(), exception);
				exception.printStackTrace();
				if (cursor != null) 
					cursor.close();
				if (txn != null) 
	            { 
					txn.abort(); 
					txn = null;
	            }					
			} 
			/* Age based purging for actions - end */
		} catch (Exception e) {
					TFACLogger.logger.error("Exception while puging TFA Actions : " + e.getMessage(), e);
		}
						
		if(stopThread)
			return;
		
		if(daysInSeconds<=0)
			daysInSeconds = 1*24*60*60 ;
		
		// Purge uploads older than the purge period
		UploadCollection.purgeTFAUploads(daysInSeconds);
	}
	
	public void stopThread()
    {
        this.stopThread = true;
    }
	
	/**
	 * Groups actions into lists by name in cursor order. A HashMap is used, so the order in which
	 * the groups are visited is unspecified.
	 */
	private HashMap<String, ArrayList<Action>> groupActionsByActionName(EntityCursor<Action> cursor){
		
		HashMap<String, ArrayList<Action>> groupedActions = new HashMap<String, ArrayList<Action>>();
		
		for(Action action : cursor) {
			String actionName = action.getActionName();
			if(!groupedActions.containsKey(actionName)) {
				groupedActions.put(actionName, new ArrayList<Action>());
				groupedActions.get(actionName).add(action);
			} else {
				groupedActions.get(actionName).add(action);
			}
		}
		
		return groupedActions;
	}
}
