/*
 * Helpers for deciding whether lifecycle management is set up and for tagging a directory's logs
 * by product and database.
 */
package oracle.tfa.lcm.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.TFADirectory;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

public class LCMUtils {
	public static boolean isLcmConfigured() {
		try {
			String archLocn = LCMPolicy.instance().archiveLocation();
			// Configured only when the archive location is non-null and non-empty; any
			// LCMException while reading the policy counts as not configured.
			if (archLocn != null && archLocn.length() > 0)
				return true;
			else 
				return false;
		} catch (LCMException e) {
			return false;
		}
	}

	public static List<String> getLogInfo(TFADirectory d) {
		List<String> logInfo = new ArrayList<String>();
		List<String> components = d.getComponents();
		// RDBMS wins over component order: for components ["CRS","RDBMS"] the result starts
		// "prod:RDBMS", not "prod:CRS".
		if (components.contains("RDBMS")) {
			// for database the product is "RDBMS"
			logInfo.add("prod:RDBMS");
			Map<String, String> subComponents = d.getSubComponents();
			if (subComponents != null && subComponents.containsKey("RDBMS|database"))
				logInfo.add("db:"+subComponents.get("RDBMS|database"));
		} else if (components.size() > 0)
			logInfo.add("prod:"+components.get(0));
		return Collections.unmodifiableList(logInfo);
	}

}
