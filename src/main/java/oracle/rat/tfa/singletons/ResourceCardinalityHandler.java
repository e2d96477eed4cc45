/*
 * Collects CRS resources reported by callers, waits until the set stops growing for a minute, then
 * checks their runtime status in one CRS query on a background thread. Resources running with
 * exactly one instance are recorded as singletons. Host entries still left after removing each
 * resource's last server have their in-memory telemetry records deleted, and virtual blackouts for
 * every checked resource are lifted. Entries added while a query runs go to a second map that is
 * merged in for the next round. The thread ends once a round leaves nothing pending, and
 * getInstance then starts a fresh one.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.handlers.CrsResource;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.crs.SrvmHelperWrapper;
import oracle.tfa.crs.TfaCrsClientFactory;

public class ResourceCardinalityHandler extends Thread
{
    /**
     * The live worker; getInstance replaces it once it is marked finished or its thread has died.
     */
    private static ResourceCardinalityHandler resourceCardinality = null;

    /**
     * Pending resources keyed "type|name"; each value maps a host to a record key, and hosts still
     * present after the CRS query have their records dropped.
     */
    private HashMap<String, HashMap<String, String>> resourcesToCheck;
    /**
     * Takes additions while crsInvocationInProgress is true, so the batch being queried is not
     * changed mid-round.
     */
    private HashMap<String, HashMap<String, String>> resourcesToCheckNext;
    private boolean crsInvocationInProgress;
    /**
     * Set only by run when a round ends with nothing pending; both getInstance and
     * addResourceToCheck then move work to a new worker.
     */
    private boolean finished;

    public static synchronized ResourceCardinalityHandler getInstance()
    {
        // Holds the same class lock as the map updates, so a worker seen as finished here can
        // never receive more entries.
        if (null == resourceCardinality || resourceCardinality.finished || !resourceCardinality.isAlive())
        {
            resourceCardinality = new ResourceCardinalityHandler();
            resourceCardinality.start();
        }

        return resourceCardinality;
    }

    private ResourceCardinalityHandler()
    {
        this.resourcesToCheck = new HashMap<>();
        this.resourcesToCheckNext = new HashMap<>();
        this.crsInvocationInProgress = false;
    }

    /**
     * A repeated type and name pair replaces the earlier host map instead of merging with it.
     */
    public void addResourceToCheck(String resourceType, String resourceName, HashMap<String, String> hostInfo)
    {
        synchronized (ResourceCardinalityHandler.class)
        {
            if (finished)
            {
                // A finished worker never reads its maps again, so the call goes to the new thread
                // from getInstance; re-entering the class lock is allowed because it is already
                // held.
                getInstance().addResourceToCheck(resourceType, resourceName, hostInfo);
                return;
            }
            if (!crsInvocationInProgress)
                resourcesToCheck.put(resourceType + "|" + resourceName, hostInfo);
            else
                resourcesToCheckNext.put(resourceType + "|" + resourceName, hostInfo);
        }
    }

    private int checkSize()
    {
        synchronized (ResourceCardinalityHandler.class)
        {
            return resourcesToCheck.size();
        }
    }

    /**
     * Keeps only the part after the first "|", which is the name form queryCrs takes.
     */
    private List<String> getResourcesList()
    {
        List<String> resources = new ArrayList();
        for (String resource : resourcesToCheck.keySet())
            resources.add(resource.split("\\|")[1]);
        return resources;
    }

    public void run()
    {
        boolean more = false;
        do
        {
            try
            {
                int size;
                // wait until no new resources arrive during one interval
                do
                {
                    size = checkSize();
                    Thread.sleep(60000);
                }
                while (size != checkSize());

                synchronized (ResourceCardinalityHandler.class)
                {
                    // From here additions are diverted to resourcesToCheckNext.
                    this.crsInvocationInProgress = true;
                }

                SrvmHelperWrapper srvmHelperWrapper = TfaCrsClientFactory.srvmHelper(Properties.getCRSHome());
                List<String> resourcesList = getResourcesList();
                // Snapshot of the full "type|name" keys, used to lift blackouts after processing.
                List<String> resourcesTocheck = new ArrayList(resourcesToCheck.keySet());

                TFACLogger.handlerlogger.debug("ResourcesTocheck: " + resourcesList.toString());

                HashMap<String, List<HashMap<String, String>>> runtime_status = srvmHelperWrapper.queryCrs(Properties.getCRSHome(), resourcesList, "-v");
                TFACLogger.handlerlogger.debug("RuntimeStatus: " + runtime_status.toString());

                for (String resourceType : runtime_status.keySet())
                {
                    for (HashMap<String, String> map : runtime_status.get(resourceType))
                    {
                        //map = {NAME={almgr, almgr1, almgr1.Generic}, LAST_SERVER=<host>, OFFLINE_PLACEMENT=0, STATUS=ONLINE, STATE_DETAILS=, PLACEMENT=restricted, RUNNING_ON=<host>, ID=, INSTANCE_COUNT=1, STATE=ONLINE, TYPE=application, CY=cymdsp, DOMAIN=, SG=sgmdsp, DATA_TYPE=almgr , CREG=cregmdsp}
                        if (resourcesToCheck.containsKey(resourceType))
                        {
                            String last_server = map.get("LAST_SERVER");
                            // The host CRS reports as last server is removed, so its record
                            // survives the drop loop below.
                            resourcesToCheck.get(resourceType).remove(last_server);
                            // Only an INSTANCE_COUNT of exactly "1" counts as a singleton; a
                            // missing count or any other value is skipped.
                            if (map.get("INSTANCE_COUNT") != null && map.get("INSTANCE_COUNT").equals("1"))
                            {

                                for (String curr_data_type : CrsResource.getLoopKeys(map.get("TYPE")))
                                {
                                    TFACLogger.handlerlogger.info("ADDED NEW SINGLETON " + map.get("NAME") + " for data_type " + curr_data_type);
                                    String key = curr_data_type + "|" + map.get("NAME");
                                    // One singleton entry per loop key from the TYPE attribute,
                                    // keyed "<loop key>|<NAME>" and valued with the last server.
                                    CrsResource.putInSingletons(key, map.get("LAST_SERVER"));
                                }
                            }
                        }
                    }
                }

                for (String resourceName : resourcesToCheck.keySet())
                {
                    // The data type is the part of the key before "|", and it selects the loop
                    // keys to delete from.
                    String dataType = resourceName.split("\\|")[0];

                    for (String recordKey : resourcesToCheck.get(resourceName).values())
                    {
                        for (String key : CrsResource.getLoopKeys(dataType))
                        {
                            if (TelemetryHandler.deleteInMem(key, recordKey))
                                TFACLogger.handlerlogger.info("DROP RESOURCE Record loopKey = " + key + ". recordKey =  " + recordKey);
                            else
                                TFACLogger.handlerlogger.info("DROP RESOURCE Record not dropped loopKey = " + key + ". recordKey =  " + recordKey);
                        }
                    }
                }

                // Blackouts are lifted for every key in the snapshot, whether or not CRS returned
                // a status for it.
                for (String resourceName : resourcesTocheck)
                {
                    String[] parts = resourceName.split("\\|");
                    Blackout.removeVirtualBlackout(Blackout.getTargetType(parts[0]), parts[1]);
                }
            }
            catch (InterruptedException ex)
            {
                // Logged without a stack trace; the round still reaches the cleanup block below.
                TFACLogger.handlerlogger.error("ResourceCardinalityCheck Failed: " + ex.getMessage());
            }
            catch (Exception ex)
            {
                TFACLogger.handlerlogger.error("ResourceCardinalityCheck Failed: " + ex.getMessage(), ex);
            }

            // Runs after success or failure, so the batch is always cleared and the in-progress
            // flag reset.
            synchronized (ResourceCardinalityHandler.class)
            {
                resourcesToCheck.clear();
                this.crsInvocationInProgress = false;
                // Cleared first and then refilled, so only additions made during the query carry
                // into the next round.
                resourcesToCheck.putAll(resourcesToCheckNext);

                if (!resourcesToCheckNext.isEmpty())
                    TFACLogger.handlerlogger.info("Needed to run ResourceCardinalityCheck for resources: " + resourcesToCheckNext.keySet().toString());
                else
                    TFACLogger.handlerlogger.debug("No needed to run another ResourceCardinalityCheck");

                resourcesToCheckNext.clear();
                more = !resourcesToCheck.isEmpty();
                // Set under the same lock addResourceToCheck uses: an addition either lands before
                // this check and keeps the loop going, or sees finished and goes to a new worker.
                if (!more)
                    this.finished = true;
            }
        }
        while (more);
    }
}
