package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.TFACLogger;

public class FSCache extends BaseFSCache {
	private static FSCache instance = null;

	/* Private constructor that ensures singleton type */
	private FSCache() {}

	/**
	 * Gets instance of the cache
	 * @return Instance of the FSCache
	 */
	public static synchronized FSCache getInstance() {
		// Once setupStatus is FAILED, every call returns null, and this method never resets it.
		if (setupStatus.equalsIgnoreCase("FAILED")) {
			// On failure set instance to null.
			instance = null;
			TFACLogger.isalogger.error("FSCache FAILED");
		} else if (instance == null) {
			// Create instance
			TFACLogger.isalogger.debug("FSCache alive init");
			instance = new FSCache();
			// Indexes a ticker record on first creation. If that throws, this call still returns
			// the new instance but marks setup FAILED, so later calls get null.
			HashMap<String, String> fields = new HashMap<String,String>();
			fields.put("data_type", "FSCache_ticker");
			fields.put("timestamp", "");
			try {
				TFADbUtlHelper.indexFields(fields, instance);
			} catch (Exception e) {
				TFACLogger.isalogger.error("FSCache initial record was not created. Message:"+e.getMessage());
				setupStatus = "FAILED";
			}
		} else {
			TFACLogger.isalogger.debug("FSCache alive ready");
		}
		return instance;
	}
}
