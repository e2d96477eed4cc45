/*
 * Holds one document cache that is emptied of all documents when first created and then given a
 * ticker record; refreshInstance swaps in a new instance that keeps existing documents and only
 * adds the ticker. Once the shared setupStatus is FAILED, getInstance discards the instance and
 * returns null.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class IMCache extends BaseFSCache {
	private static IMCache instance = null;

	/* Private constructor that ensures singleton type */
	private IMCache() {}

	public static synchronized  void refreshInstance() {
		instance = new IMCache();
		ticker ();
	}

	/**
	 * Gets instance of the cache
	 * @return Instance of the IMCache
	 */
	public static synchronized IMCache getInstance() {
		if (setupStatus.equalsIgnoreCase("FAILED")) {
			// On failure set instance to null.
			instance = null;
			TFACLogger.isalogger.error("IMCache setup FAILED");
		} else if (instance == null) {
			// Create instance
			TFACLogger.isalogger.info("IMCache init");
			instance = new IMCache();
		    try {
		      // A failed delete is only logged; the ticker is still written.
		      TFADbUtlHelper.deleteAllDocuments(instance, new CaseInsensitiveWhitespaceAnalyzer());
		      TFACLogger.isalogger.debug("IMCache deleteAllDocuments() succeeded for cache type IMCache");
		      TFACLogger.isalogger.debug("IMCache cache uid " + System.identityHashCode(instance));
		    } catch (Exception e) {
		      TFACLogger.isalogger.error("SrvmHelper deleteAllDocuments() failed for cache type IMCache");
		    }
			ticker ();
		} else {
			TFACLogger.isalogger.debug("IMCache ready");
		}
		return instance;
	}

	/**
	 * Indexes against the current static instance, so callers must assign instance first; a
	 * failure marks setup FAILED, which nulls the cache on the next getInstance call while this
	 * one still returns it.
	 */
	private static synchronized void ticker () {
		HashMap<String, String> fields = new HashMap<String,String>();
		fields.put("data_type", "imcache_ticker");
		fields.put("timestamp", "");
		try {
			TFADbUtlHelper.indexFields(fields, instance);
		} catch (Exception e) {
			TFACLogger.isalogger.error("IMCache initial record was not created. Message:"+e.getMessage());
			setupStatus = "FAILED";
		}
	}
}
