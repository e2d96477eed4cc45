/*
 * Lazily creates one shared ProfileFSCache and, each time one is created, writes a
 * ProfileFSCache_ticker record through TFADbUtlHelper.indexFields. A failed write sets the
 * inherited setupStatus to FAILED.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Class to handle FSCache for Profile operations
 *
 */
public class ProfileFSCache extends BaseFSCache
{
    private static ProfileFSCache instance = null;

    private ProfileFSCache()
    {
    }

    /**
     * Replaces the shared instance and writes a new ticker; it does not reset a FAILED status.
     */
    public static synchronized void refreshInstance()
    {
        instance = new ProfileFSCache();
        ticker();
    }

    public static synchronized ProfileFSCache getInstance()
    {
        // Once setupStatus is FAILED, every call clears the instance and returns null. A ticker
        // failure during creation still returns the new instance on that call, and null from the
        // next call on.
        if (setupStatus.equalsIgnoreCase("FAILED"))
        {
            instance = null;
            TFACLogger.isalogger.error("ProfileFSCache FAILED");
        }
        else if (instance == null)
        {
            TFACLogger.isalogger.debug("ProfileFSCache alive init");
            instance = new ProfileFSCache();
            ticker();
        }
        else
        {
            TFACLogger.isalogger.debug("ProfileFSCache alive ready");
        }
        return instance;
    }

    /**
     * Create ProfileFSCache_ticker record in the index; marks the setup as
     * FAILED if the record cannot be written.
     */
    private static synchronized void ticker()
    {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("data_type", "ProfileFSCache_ticker");
        fields.put("timestamp", "");
        try
        {
            TFADbUtlHelper.indexFields(fields, instance);
        }
        catch (Exception ex)
        {
            TFACLogger.isalogger.error(
                    "ProfileFSCache initial record was not created. Message:"
                            + ex.getMessage());
            setupStatus = "FAILED";
        }
    }
}
