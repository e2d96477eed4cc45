/*
 * Lazily creates one file-system cache and indexes a ticker record into it on creation or refresh.
 * A ticker failure sets the inherited setupStatus to FAILED, after which getInstance logs an error
 * and returns null.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class RuntimeFSCache extends BaseFSCache
{

    private static RuntimeFSCache instance;

    private RuntimeFSCache()
    {
    }

    /**
     * Replaces the instance and writes a new ticker without touching setupStatus.
     */
    public static synchronized void refreshInstance()
    {
        RuntimeFSCache.instance = new RuntimeFSCache();
        ticker();
    }

    public static synchronized RuntimeFSCache getInstance()
    {
        // Checked first, so once FAILED every later call returns null until setupStatus changes
        // elsewhere.
        if (setupStatus.equalsIgnoreCase("FAILED"))
        {
            RuntimeFSCache.instance = null;
            TFACLogger.isalogger.error("RuntimeFSCache FAILED");
        }
        else if (RuntimeFSCache.instance == null)
        {
            TFACLogger.isalogger.debug("RuntimeFSCache alive init");
            RuntimeFSCache.instance = new RuntimeFSCache();
            ticker();
        }
        else
        {
            TFACLogger.isalogger.debug("RuntimeFSCache alive ready");
        }

        return RuntimeFSCache.instance;
    }


    /**
     * Any indexing exception sets FAILED, but the getInstance call that triggered it still returns
     * the new instance; the next call returns null.
     */
    private static synchronized void ticker()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("data_type", "RuntimeFSCache_ticker");
        map.put("timestamp", "");
        try
        {
            TFADbUtlHelper.indexFields(map, RuntimeFSCache.instance);
        }
        catch (Exception e)
        {
            TFACLogger.isalogger.error("RuntimeFSCache initial record was not created. Message:" + e.getMessage());
            setupStatus = "FAILED";
        }
    }

}
