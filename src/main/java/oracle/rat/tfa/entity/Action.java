/*
 * Records requested operations as persistent entities in a transactional entity store, and reports
 * and repairs them as a group. Each Action starts as REQUESTED, is saved with store(), and later
 * moves to RUNNING, COMPLETE or "FAILED-<reason>". The static methods each open a transaction,
 * walk every stored Action (or only those indexed as RUNNING) with a read-uncommitted cursor,
 * filter the records, and either print "!"-separated rows to a PrintWriter or return a list. On
 * success they close the cursor and commit; on error they log it and let the finally block close
 * and abort. The private helpers getActionName, getActionStatus, getComments and
 * getReasonForFailure turn stored values into display text.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

import static oracle.rat.tfa.util.TFACLogger.logger;

/**
 * Persistent record of one requested operation. Its identity and request time live in the
 * composite key, while status, completion flag, completion time, argument text and metadata are
 * mutable fields that are saved with store().
 */
@Entity(version=2)
public class Action
{
    
    /**
     * Composite primary key built from action name, requesting host and requesting client; the
     * request time is read back through this key too, so every scan below visits records in key
     * order rather than time order.
     */
    @PrimaryKey
    ActionKey key;

    /**
     * Indexed so that many actions can share one status value; setActionsInterrupted uses this
     * index to visit only records whose status is exactly "RUNNING".
     */
    @SecondaryKey(relate = Relationship.MANY_TO_ONE)
    private String actionStatus;
    

    /**
     * Set together with actionComplete by setActionComplete and setActionFailed; stays null while
     * the action is pending, which printAll shows as a blank completion column.
     */
    private Date actionCompleteTime;
    private Boolean actionComplete;
    private String actionRequestArgs;
    /**
     * Raw list whose elements are read back as Maps; getRunningAutoCollections and
     * getIncompleteActions look up the "collectionType" and "collectionId" keys in them.
     */
    private List  metadata;
    
    /**
     * No-argument constructor, which the persistence layer needs so it can rebuild stored entities
     * before filling in their fields.
     */
    public Action( ) { }


    /**
     * Creates a new Action
     * 
     * @param actionName Name of the action
     * @param actionRequestHost Host from which the request originated
     * @param actionRequestClient ID for the request   
     * @param actionRequestArgs input arguments for the request
     * 
     */
    public Action(String actionName, String actionRequestHost,
                   String actionRequestClient,
                   String actionRequestArgs)
    {
        // The caller supplies only name, host and client; the request time is not passed in here
        // but is read later through key.getActionRequestTime().
        this.key = new ActionKey(actionName, actionRequestHost,
                                 actionRequestClient);
        this.actionComplete = false;
        // Every new action starts as REQUESTED and not complete, and printAll lists REQUESTED
        // actions whatever their age when no status filter is given.
        this.actionStatus = "REQUESTED";
        this.actionRequestArgs = actionRequestArgs;
        logger.info("Creating new Action : " + actionName);
    } // Action()

    
    
    public String getActionName()
    {
        return key.getActionName();
    } // getActionName() 
    
    public String getActionRequestHost()
    {
        return key.getActionRequestHost();
    } // getActionRequestHost() 

    public String getActionRequestClient()
    {
        return key.getActionRequestClient();
    } // getActionRequestClient() 

    /**
     * Request time comes from the key, so it cannot change after construction; printAll sorts on
     * it and the age checks subtract it from the current time.
     */
    public Date getActionRequestTime()
    {
        return key.getActionRequestTime();
    } // getActionRequestTime() 
    
    public void setActionCompleteTime(Date actionCompleteTime)
    {
        this.actionCompleteTime = actionCompleteTime;
    } // setActionCompleteTime() 

    public Date getActionCompleteTime()
    {
        return this.actionCompleteTime;
    } // getActionCompleteTime() 

    /**
     * Changes only the flag; status and completion time stay as they were, unlike the no-argument
     * setActionComplete.
     */
    public void setActionComplete(Boolean actionComplete)
    {
        this.actionComplete = actionComplete;
    } // setActionComplete() 

    /**
     * Marks the action finished with a status of "FAILED-" plus the reason, so
     * setActionFailed("INTERRUPTED") stores "FAILED-INTERRUPTED". getActionStatus keeps that one
     * value whole, while other reasons are split off for display.
     */
    public void setActionFailed(String failureReason)
    {
        this.actionComplete = true;
        this.actionCompleteTime = new Date();
        this.actionStatus = "FAILED-" + failureReason;
        return;
    }
    
    /**
     * Sets the flag, stamps the completion time with now and sets status to COMPLETE together, so
     * a completed record always carries a completion time.
     */
    public void setActionComplete()
    {
        this.actionComplete = true;
        this.actionCompleteTime = new Date();
        this.actionStatus = "COMPLETE";
        return;
    }
    
    public Boolean getActionComplete()
    {
        return actionComplete;
    } // getActionComplete() 

    /**
     * Replaces only the status text; the completion flag and time are left alone, which is how
     * getIncompleteActions relabels RUNNING actions without finishing them.
     */
    public void setActionStatus(String actionStatus)
    {
        this.actionStatus = actionStatus;
    } // setActionStatus() 

    
    public String getActionStatus()
    {
        return actionStatus;
    } // getActionStatus() 

    /**
     * Writes this entity through ActionDA's primary index and commits. Any DatabaseException,
     * including a lock conflict, is logged and the transaction aborted, and nothing is thrown, so
     * callers cannot tell whether the write took effect.
     */
    public synchronized void store()
    {
        Transaction txn = null;
        try
        {
            txn = 
            DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
            ActionDA actionDa = new ActionDA();
            try
            {
                // put inserts a new record or replaces the one with the same key, so storing again
                // after a status change overwrites the earlier state.
                actionDa.pIdx.put(this);
                txn.commit();
                logger.info("Action persisted : " + this.getActionName() +
                             ", Status : " + this.getActionStatus());
            }
            catch (LockConflictException le)
            {
                // A lock conflict is handled here and not rethrown, so the outer DatabaseException
                // handler does not run a second abort for the same transaction.
                logger.error( "Lock Conflict Exception  : " + le.getMessage(), 
                              le);
                try
                {
                    if (txn != null)
                        txn.abort();
                }
                catch (DatabaseException de)
                {
                    logger.error("Txn abort failed : " + de.toString());
                }
            }
        }
        catch (DatabaseException dbe)
        {
            // Also reached when beginTransaction itself fails; txn is then still null, and the
            // null check skips the abort.
            logger.error("Initial Transaction try failed : " + dbe.getMessage(), dbe);
            try
            {
                if (txn != null)
                    txn.abort();
            }
            catch (DatabaseException de)
            {
                logger.error("Txn abort failed : " + de.toString());
            }
        }
        return;
    } // store



    /**
     * Prints matching actions newest first, one "!"-separated row each, based on a filter of the
     * form "status[,status...][:<n>h|<n>d]". For example "COMPLETE,FAILED:2d" keeps COMPLETE or
     * FAILED actions requested within 172800 seconds. A null or empty status keeps every REQUESTED
     * or RUNNING action plus any other action newer than the window.
     */
    public static synchronized void printAll(PrintWriter stdout, 
                                             String statusAndTime)
        throws DatabaseException
    {
        String status = null;    
        String timeStr = null;
        // Default window of one hour; it applies to the no-status case even when no time spec is
        // given, and to a status filter whose time spec ends in neither h nor d.
        long diffSeconds = 3600;
        
        /* 
         * the input string will be in the following form
         * status:timeSpec
         *
         * status can be a single value or a comma separated list of values
         *
         * timeSpec is a number ending with a unit of time
         * currently supported units are h, d
         *    <num>h <num>d   
         */
        if (statusAndTime != null) 
        { 
            // Only the first two colon-separated parts are used; an empty input splits to a single
            // empty token, so status becomes "" and the no-status branch is taken.
            String[] tokens = statusAndTime.split(":");
            status = tokens[0].trim();
            if (tokens.length > 1)
                timeStr = tokens[1].trim();
        }
        
        // if no measure of time is given, go with 1h
        if (timeStr != null)
        {    
            String timeInStr = null;
    
            if (timeStr.endsWith("h"))
            {
                timeInStr = timeStr.substring(0, timeStr.indexOf("h"));
                if (timeInStr != null)
                {
                    // Parses everything before the first "h", so "12h" gives 12 and a 43200-second
                    // window. A non-numeric prefix throws NumberFormatException here, before any
                    // database work starts.
                    int timeInHours = new Integer(timeInStr);
                    diffSeconds = timeInHours * 60 * 60;
                    logger.debug("timeInHours " + timeInHours + " diffInSecs " + diffSeconds);
                }
            }
            else if (timeStr.endsWith("d"))
                {
                    timeInStr = timeStr.substring(0, timeStr.indexOf("d"));
                    if (timeInStr != null)
                    {
                        int timeInDays = new Integer(timeInStr);
                        // Days become seconds the same way: "2d" gives 2 * 24 * 60 * 60 = 172800.
                        diffSeconds = (timeInDays * 24 * 60 * 60);
                        logger.debug("timeInDays " + timeInDays + " diffInSecs " + diffSeconds);
                    }
                }
        }

        // this list will be used to collect the entities to sort based on 
        // Time. This sorted list will be used to print the actions
        List entityList = new ArrayList();
        Transaction txn = null;
        // Month, day, time and zone only, with no year, used for both the request and completion
        // columns.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss zzz");

        logger.debug("Status: " + status +
                     " difference in seconds: " + diffSeconds);

        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            CursorConfig cc = new CursorConfig();
            // Read-uncommitted lets the scan run without waiting on locks held by writers such as
            // store(), at the cost of possibly seeing changes that are later rolled back.
            cc.setReadUncommitted(true);
            EntityCursor<Action> qc = 
                DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class).
                              entities(txn, cc);
             
            try
            {
                Iterator<Action> i = qc.iterator();
                while (i.hasNext())
                {
                    // iterate thru all entity objects
                    Action amsg = (Action) i.next();
                    String actionStatus = amsg.getActionStatus();

                    // Status is normalized before comparing, so a stored "FAILED-Disk error"
                    // matches the filter "FAILED" but "FAILED-INTERRUPTED" matches only that full
                    // string.
                    actionStatus = getActionStatus(actionStatus);

                    if ( status == null || status.equals(""))
                    {
                        // if no status is given collect all

                        Date actionCreationTime = amsg.getActionRequestTime();
                        long msgTimeInMillis = actionCreationTime.getTime();
                        long diffInSecs = (Calendar.getInstance().
                                          getTimeInMillis() - msgTimeInMillis) / 
                                          1000;
 
                        // Pending actions are always listed regardless of age; finished ones
                        // appear only within the window, which is one hour unless a time spec was
                        // given.
                        if (actionStatus.equalsIgnoreCase("RUNNING") ||
                            actionStatus.equalsIgnoreCase("REQUESTED"))
                            entityList.add(amsg);
						else if (diffInSecs <= diffSeconds)
						    entityList.add(amsg);
                    }
                    else if (status.contains(","))
                    {
                        // we are given multiple status values
                        String statusArray[] = status.split(",");
                        
                        // Each listed status is trimmed and compared ignoring case. Because at
                        // most one of them can equal the single normalized status, an action is
                        // added at most once.
                        for (String s : statusArray)
                        {
                            // check if any of the statuses match
                            if (s.trim().equalsIgnoreCase(actionStatus))
                            {
                                // this status was asked for
                                if (timeStr == null)
                                    entityList.add(amsg);
                                else
                                {
                                    // time was also asked for
                                    Date actionCreationTime = amsg.getActionRequestTime();
                                    long msgTimeInMillis = actionCreationTime.getTime();
                                    long diffInSecs = (Calendar.getInstance().getTimeInMillis() -
                                               msgTimeInMillis) 
                                              / 1000;
                                    
                                    // Age is measured in whole seconds from request time to now;
                                    // with "RUNNING:1h", an action requested 3599 seconds ago is
                                    // kept and one requested 3601 seconds ago is dropped.
                                    if (diffInSecs <= diffSeconds)
                                        entityList.add(amsg);
                                }
                            }
                        }
                    } 
                    else
                    {
                        // only one status was asked for , 
                        // check if it matches
                        status = status.trim();

                        if ( actionStatus.equalsIgnoreCase(status))
                        {
                            // this status was asked for
                            if (timeStr == null)
                                entityList.add(amsg);
                            else
                            {
                                // time was also asked for
                                Date actionCreationTime = amsg.getActionRequestTime();
                                long msgTimeInMillis = actionCreationTime.getTime();
                                long diffInSecs = (Calendar.getInstance().getTimeInMillis() -
                                                   msgTimeInMillis) / 1000;
                                
                                if (diffInSecs <= diffSeconds)
                                    entityList.add(amsg);
                            }   
                        }
                    }
                    
                }
                // Closing the cursor before commit and nulling both references tells the finally
                // block that cleanup already happened; if an exception skips these lines, finally
                // closes the cursor and aborts instead.
                qc.close();
                qc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                // Exceptions from the scan are logged and swallowed, so whatever was collected
                // before the failure is still sorted and printed below.
                logger.error("Exception in printAll : " + e.getMessage());
            }
            finally
            {
                if (qc != null)
                    qc.close();

                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }

        }
        catch (DatabaseException e)
        {
            logger.error(e.toString(), e);
        }

        // we have collected all the requested entity objects,
        // sort them to get the requests listed in descending order
        // of time (newest first).
        // To sort, we will create and use a  Comparator object    
        Collections.sort(entityList, new Comparator<Action>() {
            
            // Arguments are swapped so the later request time sorts first.
            public int compare(Action a1, Action a2)
            {
                // return based on request time
                return (a2.getActionRequestTime().compareTo(a1.getActionRequestTime()));
            }
        });

        Iterator i = entityList.iterator();
        while (i.hasNext())
        {
            Action amsg = (Action) i.next();
               
            // Rows for donebuildingremotezip, and for runinventory requested by AddDirectoryThread
            // or RediscoveryThread, are left out of the output entirely.
            if ( (amsg.getActionName().equalsIgnoreCase("donebuildingremotezip")) ||
                 (amsg.getActionName().equalsIgnoreCase("runinventory") &&
                    ((amsg.getActionRequestClient().equals("AddDirectoryThread")) ||
                     (amsg.getActionRequestClient().equals("RediscoveryThread")))))
                 continue;
                    
            String actionName = amsg.getActionName();
            // Converts the stored name to its display label; the raw name is still used for the
            // filters above.
            actionName = getActionName(actionName);

            String aStat = amsg.getActionStatus();
            String comments = "";
   
            comments = getComments(amsg.getActionRequestArgs());
            aStat = getActionStatus(aStat);

            // if it is failed print reason also
            if (aStat.equalsIgnoreCase("FAILED"))
                comments = getReasonForFailure(amsg.getActionStatus());

            // Skips inventory runs whose comment is "Duplicate run"; this compares the display
            // label, so it applies only after getActionName has mapped runinventory.
            if ( comments.equals("Duplicate run") && actionName.equalsIgnoreCase("Run inventory") )
                continue;

                
            // for run inventory and collection the arguments are XML;
            // condense them to make the output sensible
            if (comments.startsWith("<components>"))
                comments = StringUtil.parseXmlString(comments).toString();
                
            // print the remaining fields

            if (amsg.getActionCompleteTime() != null)
                stdout.println(actionName + "!" +
                               Properties.getHostName() + "!" +
                               amsg.getActionRequestClient() + "!" +
                               sdf.format(amsg.getActionRequestTime()) +
                               "!" +
                               sdf.format(amsg.getActionCompleteTime()) +
                               "!" + aStat  + "!" + comments);
            else
                stdout.println(actionName + "!"   +
                               Properties.getHostName() +
                               "!" + amsg.getActionRequestClient() + "!" +
                   sdf.format(amsg.getActionRequestTime())   + "! !" +
                               aStat + "!" + comments);
         
            
        } 
    } // printAll() () 


    /**
     * Prints a "label!host!status!comments" row for each startdiagcollection action whose argument
     * text contains collName after its first character. All exceptions, including
     * DatabaseException, are logged here rather than thrown.
     */
    public static synchronized void getCollectionStatus(PrintWriter stdout, 
                                                        String collName)
    {

        Transaction txn = null;
        
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> qc = 
                DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class).
                              entities(txn, cc);
             
            try
            {
                Iterator<Action> i = qc.iterator();
                while (i.hasNext())
                {
                    Action amsg = (Action) i.next();
                    String actionName = amsg.getActionName();
                    actionName = getActionName(actionName);
            
                    String aStat = amsg.getActionStatus();
                    
                    String comments = "";
                
                    comments = getComments(amsg.getActionRequestArgs());
                    
                    aStat = getActionStatus(aStat);
                    logger.debug("Action Name : " + amsg.getActionName() +
                                 ", Args : " + amsg.getActionRequestArgs() +
                                 ", Status : " + amsg.getActionStatus());
                    
                    if (amsg.getActionName().equals("startdiagcollection"))
                    {
                        // The match uses indexOf against the raw argument text, so collName
                        // matches anywhere inside it past position zero, not only as a whole
                        // argument.
                        if (amsg.getActionRequestArgs().indexOf(collName) > 0) 
                        {
                            stdout.println(actionName + "!" +
                                            Properties.getHostName() +
                                            "!" + aStat + "!" + comments);
                        }
                    }
                }
        
                // Same cleanup order as printAll: close, commit, then null out so the finally
                // block does nothing on the success path.
                qc.close();
                qc = null;
                txn.commit();
                txn = null;

            }
            catch (Exception e)
            {
             logger.error("Exception in getCollectionStatus in DB Cursor : " + e.getMessage());
            }
            finally
            {
                if (qc != null)
                    qc.close();

                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (Exception e)
        {
         logger.error("Exception in getCollectionStatus : " + e.getMessage(), e);
        }

        return;
    } // getCollectionStatus() 



    /**
     * Prints a row for each action whose display label contains "Collect traces" and whose
     * normalized status is RUNNING. Both startdiagcollection ("Collect traces") and
     * ziptracesfordates ("Collect traces & zip") pass the label test.
     */
    public static synchronized void getOngoingCollections(PrintWriter stdout)
        throws DatabaseException
    {
        Transaction txn = null;
        
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> qc = 
                DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class).
                              entities(txn, cc);
             
            try
            {
                Iterator<Action> i = qc.iterator();
                while (i.hasNext())
                {
                    Action amsg = (Action) i.next();
                    String actionName = amsg.getActionName();
                    actionName = getActionName(actionName);
            
                    String aStat = amsg.getActionStatus();
                    
                    String comments = "";
                
                    comments = getComments(amsg.getActionRequestArgs());
                    
                    aStat = getActionStatus(aStat);
            
                    // "RUNNING" contains no hyphen, so normalizing leaves it unchanged and this is
                    // a plain case-insensitive match.
                    if ( actionName.contains("Collect traces") &&
                         aStat.equalsIgnoreCase("RUNNING"))
                    {        
                        stdout.println(actionName + "!" +                                                // Action Name
                                        Properties.getHostName() +      // ServerName
                                        "!" + aStat + "!" + comments);  // Status and other 
                    }
        
                }

                qc.close();
                qc = null;
                txn.commit();
                txn = null;
            }
            catch (Exception e)
            {
                logger.error("Exception in getOngoingCollections : " + e.getMessage());
            }
            finally
            {
                if (qc != null)
                    qc.close();

                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
         logger.error("Exception : " + dbe.toString(), dbe);
        }

        return;

    } // getOngoingCollections() 




    /**
     * Returns collection ids taken from the metadata of running "Collect traces" actions whose
     * metadata marks them as collectionType "auto". The list is empty if none match or if the scan
     * fails.
     */
    public static synchronized List<String> getRunningAutoCollections()
        throws DatabaseException
    {
        Transaction txn = null;
        List<String> autocollIds = new ArrayList<String>();
        
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> qc = 
                DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class).
                              entities(txn, cc);
             
            try
            {
                Iterator<Action> i = qc.iterator();
                while (i.hasNext())
                {
                    Action amsg = (Action) i.next();
                    String actionName = amsg.getActionName();
                    actionName = getActionName(actionName);
            
                    String aStat = amsg.getActionStatus();
                    
                    aStat = getActionStatus(aStat);
            
                    if ( actionName.contains("Collect traces") &&
                         aStat.equalsIgnoreCase("RUNNING"))
                    {        
                        List metadata = amsg.getMetadata();
                        TFACLogger.logger.debug("Collect traces metadata : " + metadata);
                        if (metadata != null) {
                            for (Object keyVal : metadata)
                            {
                                Map kvPair = (Map)keyVal;
                                // Each metadata element is cast to Map; a null element is skipped
                                // by the null check. An element that is not a Map throws
                                // ClassCastException, which the catch below logs, ending the scan
                                // with the ids found so far.
                                if ((kvPair != null && kvPair.containsKey("collectionType")) &&
                                     kvPair.get("collectionType").equals("auto"))
                                {
                                    // An auto entry without an id does not end the search; later
                                    // maps in the same metadata list are still checked.
                                    if (kvPair.get("collectionId") == null)          
                                       continue;
                                    else {
                                        autocollIds.add((String)kvPair.get("collectionId"));
                                        TFACLogger.logger.debug("collectionId: " + (String)kvPair.get("collectionId"));
                                        // Only the first auto map with an id counts, so each
                                        // action adds at most one id.
                                        break;
                                    }
                                }
                            }
                        }
                    }
        
                }
                
                qc.close();
                qc = null;
                txn.commit();
                txn = null;

            }
            catch (Exception e)
            {
                TFACLogger.logger.error("Action : Exception in getRunningAutoCollections : " + e.getMessage(), e);

            }
            finally
            {
                if (qc != null)
                    qc.close();

                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }
        }
        catch (DatabaseException dbe)
        {
             // Failures to start the transaction or open the cursor are logged at debug level
             // only, and the empty list is returned.
             TFACLogger.logger.debug("DBE Exception : " + dbe.toString(), dbe);
        }

        return(autocollIds);

    } // getRunningAutoCollections()
    public String getActionRequestArgs()
    {
        return actionRequestArgs;
    }

    public ActionKey getKey()
    {
        return key;
    }

    public void setMetadata(List metadata)
    {
        this.metadata = metadata;
    }

    public List getMetadata()
    {
        return metadata;
    }
    
    /**
     * Maps internal action names, ignoring case, to display labels; unknown names pass through
     * unchanged, so getActionName("runinventory") gives "Run inventory" and getActionName("foo")
     * gives "foo".
     */
    private static String getActionName(String name)
    {
        String str = "";
        
        if (name.equalsIgnoreCase("runinventory"))
            str = "Run inventory";
        else if (name.equalsIgnoreCase("ziptracesfordates"))
                str = "Collect traces & zip";
        else if (name.equalsIgnoreCase("startrtscan"))
                str = "Run Real Time scan";
        else if (name.equalsIgnoreCase("runodscan"))
                str = "Run On Demand scan";
        else if (name.equalsIgnoreCase("changerepositorydir"))
                str = "Change repository path";
        else if (name.equalsIgnoreCase("changerepositorysize"))
                str = "Change repository size";
        else if (name.equalsIgnoreCase("startdiagcollection"))
                str = "Collect traces";
        else if (name.equalsIgnoreCase("processcollection"))
                str = "Process Collection";
        else if (name.equalsIgnoreCase("readtfactldbutlschedule"))
                str = "Read tfactldbutlschedule.xml file";
        else
            str = name;
        
        return str;
    }



    /**
     * Keeps only the text before the first hyphen, except for "FAILED-INTERRUPTED" in any case,
     * which is returned whole; "FAILED-Disk full" becomes "FAILED", and "COMPLETE" is returned as
     * is.
     */
    private static String getActionStatus(String actionStatus)
    {
        String str = "";

        // split up the failure reason and print only the status part
        if (actionStatus.contains("-") && !actionStatus.equalsIgnoreCase("FAILED-INTERRUPTED"))
        { 
            String[] parts = (actionStatus.split("-"));
            str = parts[0];
        }
        else
            str = actionStatus;
            
        return str;
    }


    /**
     * Null arguments become an empty string, and the bare option "-c" is shown as "Requested in
     * all nodes"; any other text is only trimmed.
     */
    private static String getComments(String requestArgs)
    {
        String str = null;  
        
        if (requestArgs == null )
            return "";
            
        // if this was given as a -c option , say so for 
        // documentation
        str = requestArgs.trim();
            
        if (str.equals("-c"))
            str = "Requested in all nodes";
                
        return str;
    }


    private static String getReasonForFailure(String actionStatus)
    {
        String str = "";
        if (actionStatus.contains("-"))
        { 
            // Only the second hyphen-separated segment is returned, so "FAILED-Timeout-Node"
            // yields "Timeout", and a status with nothing after the hyphen, such as "FAILED-",
            // yields "".
            String[] parts = (actionStatus.split("-"));
            if (parts.length > 1)
                str = parts[1];
        }
        
        return str;
    } // getReasonForFailure()

    public void setActionRequestArgs(String actionRequestArgs)
    {
        this.actionRequestArgs = actionRequestArgs;
    }

    /**
     * Finds collection actions that may need restarting. startdiagcollection and zipTracesForDates
     * actions under four hours old, with metadata not marked "manual", have RUNNING relabeled to
     * FAILED-INTERRUPTED and saved. Such an interrupted action is returned only while its age is
     * below Global.actionRestartLimit minutes.
     */
    public static List<Action> getIncompleteActions()
    {
        Transaction txn = null;
        List<Action> incompActions = new ArrayList<Action>();
        logger.debug("Getting IncompleteActions");
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);
            CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            EntityCursor<Action> qc = 
                DbManager.getInstance().getEntityStore().getPrimaryIndex(ActionKey.class,
                                                               Action.class).
                              entities(txn, cc);
             
            long curTimeInMillis = Calendar.getInstance().getTimeInMillis();
    
            // timeout = 4 hours
            long timeOutSecs = 4 * 60 * 60; // 4 hours
            try
            {
                logger.info("Action Restart Limit : " + Global.actionRestartLimit + " minutes");
                // Converts the restart limit from minutes to seconds; a limit of 60 gives 3600,
                // and a limit of 0 disables restarts through the timeAllowed != 0 check below.
                long timeAllowed = Global.actionRestartLimit * 60; 

                Iterator<Action> i = qc.iterator();
                while (i.hasNext())
                {
                    Action amsg = (Action) i.next();
                    // Age is computed against one time taken before the scan, so every record is
                    // measured from the same instant.
                    long amsgCreationTimeInMillis = (amsg.getKey().getActionRequestTime()).getTime();
                    long seconds = (curTimeInMillis - amsgCreationTimeInMillis) / 1000;

                    String actionArgs = amsg.getActionRequestArgs();
                    // Condensed only for logging; the stored argument text on the action is left
                    // unchanged.
                    if (actionArgs != null && actionArgs.startsWith("<components>"))
                        actionArgs = StringUtil.parseXmlString(actionArgs).toString();
                    logger.info("Action Name : " + amsg.getActionName() + " Status : " + amsg.getActionStatus() +
                                " ActionArgs : " + actionArgs);
                    // The name comparison ignores case, so "zipTracesForDates" also matches the
                    // lowercase "ziptracesfordates" that getActionName recognizes; actions at or
                    // past four hours are not touched at all.
                    if (seconds < timeOutSecs &&
                       (amsg.getActionName().equalsIgnoreCase("startdiagcollection") ||
                        amsg.getActionName().equalsIgnoreCase("zipTracesForDates")))
                    {
                        List metadata = amsg.getMetadata();

                        if (metadata != null) {
                            for (Object keyVal : metadata)
                            {
                                Map kvPair = (Map)keyVal;
                                // A map qualifies when it has no collectionType or one other than
                                // "manual", so metadata without the key is treated as automatic.
                                if ((kvPair != null) && (!kvPair.containsKey("collectionType") ||
                                     (kvPair.containsKey("collectionType") &&  
                                      !kvPair.get("collectionType").equals("manual"))))
                                {
                                    String status = amsg.getActionStatus();
                                    if (status.equals("RUNNING")) {
                                        logger.info("Setting FAILED-INTERRUPTED : Action RUNNING " + amsg.getActionName());
                                        logger.info("Action getActionRequestArgs : " + actionArgs);
                                        // Uses setActionStatus, not setActionFailed, so the
                                        // completion flag and time stay unset; store() commits
                                        // this change in its own transaction while the scan's
                                        // cursor is still open.
                                        amsg.setActionStatus("FAILED-INTERRUPTED");
                                        amsg.store();
                                        status = "FAILED-INTERRUPTED";
                                    }
                                    // set only failed-interrupted messages to be incomplete so that restarting can be done
                                    // other messages are assumed completed 
                                    if (status.equals("FAILED-INTERRUPTED")) {
                                        // Only a relabeled action, or one already
                                        // FAILED-INTERRUPTED, can be returned. With a 60-minute
                                        // limit, one requested 1800 seconds ago is added and one
                                        // requested 5400 seconds ago is not. The list is added to
                                        // once for each qualifying metadata map.
                                        logger.info("Action FAILED-INTERRUPTED : " + amsg.getActionName());
                                        logger.info("Action getActionRequestArgs : " + actionArgs);
                                        // getting only the autosubmitted actions which are still within the restart limit
                                        if ( !"manual".equals(kvPair.get("collectionType")) && seconds < timeAllowed && timeAllowed != 0) {
                                            logger.info("Adding back to Actions  : " + amsg.getActionName());
                                            incompActions.add(amsg);
                                        }
                                        else
                                            logger.info("Not to Actions action name : " + amsg.getActionName());
                                    }
                                }
                            }
                        } 
                    }
                }
                // Success path closes and commits; if an exception occurred, the finally block
                // aborts the scan transaction, but statuses already saved by store() remain.
                qc.close();
                qc = null;
                txn.commit();
                txn = null;

            } catch (Exception e)
            {
                logger.error("Action : Exception in getIncompleteActions : " + e.getMessage());
            }
            finally
            {
                if (qc != null)
                    qc.close();

                if (txn != null)
                {
                    txn.abort();
                    txn = null;
                }
            }

        }
        catch (DatabaseException dbe)
        {
            logger.error(dbe.toString());
        }
       logger.info("Total Incomplete Actions : " + incompActions.size());
       return(incompActions);

    } // getIncompleteActions

   /**
    * Returns stored actions whose full stored status equals status (ignoring case). With
    * prefixScan false the name must equal name ignoring case; with it true the name must start
    * with name, compared case-sensitively. Statuses are not normalized, so "FAILED" does not match
    * "FAILED-Timeout".
    */
   public static List<Action> getAction(String name, String status,
                                          boolean prefixScan)
    {
        List<Action> action = new ArrayList<Action>();
        Transaction txn = null;

        CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);

        PrimaryIndex<ActionKey, Action> pi = DbManager.getInstance().getEntityStore().
                            getPrimaryIndex(ActionKey.class, Action.class);
        // The transaction and cursor are opened outside the try, so a DatabaseException from
        // either goes to the caller instead of being logged.
        txn = DbManager.getInstance().getEnvironment().beginTransaction(null,null);        
        EntityCursor<Action> actEC = pi.entities(txn, cc);

        try
        {
            logger.debug("Requested action " + name + " of status " + status);
            Iterator<Action> i = actEC.iterator();
            while (i.hasNext())
            {
                // Both branches add the entity instance the cursor returns, so callers can change
                // it and call store() to persist the change.
                Action actionDb = (Action) i.next();

                logger.debug("Action found in DB: " + actionDb.getActionName() + ":" + actionDb.getActionStatus());

                // match entire name or match only a prefix
                if ((prefixScan == false) &&
                    (actionDb.getActionName()).equalsIgnoreCase(name))
                {
                    if ((actionDb.getActionStatus()).equalsIgnoreCase(status))
                    {
                        // name and status match, add to the list to be returned
                         action.add(actionDb);
                    }    
                }
                else if ((prefixScan == true) &&
                         ((actionDb.getActionName()).startsWith(name)) &&
                          (actionDb.getActionStatus()).equalsIgnoreCase(status))
                {
                        action.add(actionDb);
                }
                
            }

            actEC.close();
            actEC = null;
            
            txn.commit();
            txn = null;
        } catch (Exception e)
        {
            logger.error("Action : Exception in getAction : " + e.getMessage(), e);
        }
        finally
        {
            if (actEC != null)
                actEC.close();

            if (txn != null)
            {
                txn.abort();
                txn = null;
            }
        }
        // Scan failures are logged in the catch above, so a short or empty list here can mean
        // either no matches or a failed scan.
        logger.debug("No of requested actions found in DB = " + action.size());
        return(action);

    } // getAction
   
   
   /**
    * Marks every action indexed as RUNNING as FAILED-INTERRUPTED, complete, with a completion time
    * of now. It returns quietly when there is no manager or environment, and logs rather than
    * throws on failure.
    */
   public static void setActionsInterrupted()
   {
       try {
           EntityCursor<Action> ec = null;
           DbManager currentDB = DbManager.getInstance();
           // Guards against running before the environment exists, so calling this when the store
           // is not open does nothing.
           if (currentDB == null || (currentDB != null && currentDB.getEnvironment() == null)) {
               return;
           }
           
           Transaction txn = 
               currentDB.getEnvironment().beginTransaction(null,
                                                                         null);                                                        
           CursorConfig cc = new CursorConfig();
           cc.setReadUncommitted(true);
           SecondaryIndex<String, ActionKey, Action> sIdx =
                           new ActionDA().sIdx;
           // The secondary index restricted to the exact key "RUNNING", so only actions whose
           // stored status is exactly RUNNING are visited.
           EntityIndex<ActionKey, Action> eIdx = 
                           sIdx.subIndex("RUNNING");
           try
           {
               ec =  eIdx.entities(txn, cc);
               for (Iterator<Action> ait = ec.iterator();
                   ait.hasNext(); )
               {
                 Action amsg = (Action) ait.next();
                 logger.debug("Action: " + amsg.getActionName());
                 // Changing the status moves the record out of the RUNNING key of the secondary
                 // index once store() commits it in its own transaction.
                 amsg.setActionFailed("INTERRUPTED");
                 amsg.store();
               }

               // Close, commit, then null out, so the finally block skips cleanup on success and
               // aborts only after an exception.
               ec.close();
               ec = null;
               txn.commit();
               txn = null;
           }
           catch (Exception e)
           {
                logger.error("Exception in setting action status before shutdown : " + e.getMessage(), e);
           }
           finally
           {
               if (ec != null)
                   ec.close();
   
               if (txn != null)
               {
                   txn.abort();
                   txn = null;
               }
           }
       }
       catch (Exception se)
       {
           logger.error("Exception in setActionsInterrupted() : " + se.getMessage(), se);
       }
       return;
   
   }
}
