/*
 * Lazily creates one in-memory cache backed by a new TFAIndexer and its writer, then indexes a
 * ticker record into it. A failed ticker sets the inherited setupStatus to FAILED, after which
 * getInstance logs an error and returns null.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.TFACLogger;

public class RuntimeIMCache extends BaseIMCache
{
    private static RuntimeIMCache instance;

    private RuntimeIMCache()
    {
    }

    public static synchronized RuntimeIMCache getInstance()
    {
        // Checked first, so a failed setup makes every later call return null.
        if (setupStatus.equalsIgnoreCase("FAILED"))
        {
            RuntimeIMCache.instance = null;
            TFACLogger.isalogger.error("RuntimeIMCache FAILED");
        }
        else if (RuntimeIMCache.instance == null)
        {
            TFACLogger.isalogger.info("RuntimeIMCache init");
            RuntimeIMCache.instance = new RuntimeIMCache();
            // The indexer and writer are attached before the ticker is indexed into this instance.
            RuntimeIMCache.instance.setCacheIndexer(new TFAIndexer());
            RuntimeIMCache.instance.setIndexWriter(instance.getCacheIndexer().getWriter());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("data_type", "RuntimeIMCache_ticker");
            map.put("timestamp", "");
            
            try
            {
                TFADbUtlHelper.indexFields(map, RuntimeIMCache.instance);
            }
            catch (Exception e)
            {
                TFACLogger.isalogger.error("RuntimeIMCache initial record was not created. Message:" + e.getMessage());
                // The call that hits this failure still returns the new instance; only later calls
                // get null.
                setupStatus = "FAILED";
            }
        }
        else
        {
            TFACLogger.isalogger.debug("RuntimeIMCache ready");
        }

        return RuntimeIMCache.instance;
    }
}
