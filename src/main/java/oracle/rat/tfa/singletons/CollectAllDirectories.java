/*
 * Lazily created singleton holding directory-by-file entries read once from XML.
 * getExclusionDirectories returns the live list.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.CollectAllDirectoryByFile;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.CollectAllDirectoryByFileXMLReader;

public class CollectAllDirectories {
	private static CollectAllDirectories instance = null;

	private Vector<CollectAllDirectoryByFile> allExclusionDirs = new Vector<CollectAllDirectoryByFile>();

	/**
	 * Each new object starts false, so the guard only stops a repeat setup within the same
	 * instance.
	 */
	private boolean setupComplete = false;

	public static CollectAllDirectories getInstance() {
		if (instance == null) {
			instance = new CollectAllDirectories();
		}
		return instance;
	}

	private CollectAllDirectories() {
		setup();
	}

	private void setup() {
		if (!setupComplete) {
			TFACLogger.collectionlogger.info("Start Read collect_all_directories.xml");
			CollectAllDirectoryByFileXMLReader.processXML(allExclusionDirs);
			TFACLogger.collectionlogger.info("End Read All collect_all_directories.xml");
			setupComplete = true;
		}
	}

	public Vector<CollectAllDirectoryByFile> getExclusionDirectories() {
		return this.allExclusionDirs;
	}

}
