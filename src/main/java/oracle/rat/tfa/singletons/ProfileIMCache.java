/*
 * Lazily creates one shared ProfileIMCache with its own TFAIndexer and writer, and writes a
 * ProfileIMCache_ticker record when it is created. Once the inherited setupStatus is FAILED, every
 * call returns null.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Class to handle IMCache for Profile operations
 * 
 */
public class ProfileIMCache extends BaseIMCache
{
    private static ProfileIMCache instance = null;

    public static synchronized ProfileIMCache getInstance()
    {
        if (setupStatus.equalsIgnoreCase("FAILED"))
        {
            instance = null;
            TFACLogger.isalogger.error("ProfileIMCache FAILED");
        }
        else if (instance == null)
        {
            TFACLogger.isalogger.info("ProfileIMCache init");
            instance = new ProfileIMCache();
            // The indexer is set first because the writer is taken from it, and both are in place
            // before indexFields is given this instance.
            instance.setCacheIndexer(new TFAIndexer());
            instance.setIndexWriter(instance.getCacheIndexer().getWriter());
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("data_type", "ProfileIMCache_ticker");
            fields.put("timestamp", "");
            try
            {
                TFADbUtlHelper.indexFields(fields, instance);
            }
            catch (Exception ex)
            {
                TFACLogger.isalogger.error(
                        "ProfileIMCache initial record was not created. Message:"
                                + ex.getMessage());
                // The instance created on this call is still returned; later calls see FAILED and
                // get null.
                setupStatus = "FAILED";
            }
        }
        else
        {
            TFACLogger.isalogger.debug("ProfileIMCache ready");
        }
        return instance;
    }

    private ProfileIMCache()
    {
    }

}
