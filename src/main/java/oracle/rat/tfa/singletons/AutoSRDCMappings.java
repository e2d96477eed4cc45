/*
 * Lazily created singleton that fills a map of mappings from XML once, on first use, and never
 * reloads it. getAutoSrdcs returns the live map.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.xml.MappingAutoSrdcXMLReader;

public class AutoSRDCMappings {
	private static AutoSRDCMappings instance = null;
	private HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

	private AutoSRDCMappings() {
		MappingAutoSrdcXMLReader.processXML(autoSrdcs);
	}

	public static AutoSRDCMappings getInstance() {
		if (instance == null) {
			instance = new AutoSRDCMappings();
		}
		return instance;
	}

	public HashMap<String, AutoSRDCType> getAutoSrdcs() {
		return autoSrdcs;
	}

}
