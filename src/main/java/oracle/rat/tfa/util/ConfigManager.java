package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TreeSet;

import oracle.rat.tfa.DefaultValues;

/** Prints the configuration of this node (tfactl print config). */
public class ConfigManager {

	/**
	 * Prints "Node: host" and then one "key=value" line per setting of config.properties, with the
	 * defaults for settings the file does not set. name "all" (or none) selects every setting;
	 * otherwise the setting named so (case-insensitive), or with match every setting whose name
	 * contains name.
	 */
	public static void printConfig(PrintWriter out, String name, Boolean match) {
		java.util.Properties prop = new java.util.Properties();
		if (Properties.configPropertiesFile != null) {
			try (FileInputStream in = new FileInputStream(Properties.configPropertiesFile)) {
				prop.load(in);
			} catch (IOException e) {
				TFACLogger.logger.error("printConfig cannot read " + Properties.configPropertiesFile + " : " + e.getMessage());
			}
		}
		TreeSet<String> keys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		keys.addAll(prop.stringPropertyNames());
		keys.addAll(DefaultValues.configPropertiesDefaults.keySet());

		String filter = (name == null || name.trim().isEmpty() || name.trim().equalsIgnoreCase("all")) ? null : name.trim().toLowerCase();
		out.println("Node: " + Properties.getHostName());
		for (String key : keys) {
			String lower = key.toLowerCase();
			if (filter != null && !(Boolean.TRUE.equals(match) ? lower.contains(filter) : lower.equals(filter))) {
				continue;
			}
			out.println(key + "=" + Properties.getTFAProperty(prop, key));
		}
	}
}
