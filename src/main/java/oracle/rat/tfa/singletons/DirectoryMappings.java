/*
 * Loads directory patterns and components from their XML readers, and the directory mapping list
 * from TFADirectoryManager, once when the single instance is built, and answers lookups against
 * them. The collection and action component lists are filtered from the components on first
 * request and cached. lookForDirectory picks the best mapping for a file path, and
 * lookForDeletedDirectory reports whether a path is absent from the mappings; resetMappings
 * reloads only the mapping list.
 */
package oracle.rat.tfa.singletons;

import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.ComponentXMLReader;
import oracle.rat.tfa.xml.DirectoryPatternXMLReader;

public class DirectoryMappings {

	public static DirectoryMappings getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * The holder class is loaded, and the instance built, only on the first getInstance call;
	 * class initialization runs it once.
	 */
	private static class SingletonHolder {
		private static final DirectoryMappings instance = new DirectoryMappings();
	}

	private DirectoryMappings() {
		setup();
	}

	private Vector directoryMappings = new Vector();
	private Vector<DirectoryPattern> validDirPatterns = new Vector<DirectoryPattern>();
	private Vector<Component> validComponents = new Vector<Component>();
	private Vector<Component> collectionComponents = null;
	private Vector<Component> actionComponents = null;

	private boolean setupComplete = false;

	public Vector getDirectories() {
		return (directoryMappings);
	}

	/**
	 * @category Used to read xml files.
	 */
	private void setup() {
		// The flag makes repeat calls from the lookup methods no-ops once the constructor has
		// loaded everything.
		if (!setupComplete) {
			TFACLogger.inventorylogger.info("Start Read directory_patterns.xml");
			DirectoryPatternXMLReader.processXML(validDirPatterns);
			TFACLogger.inventorylogger.info("End Read directory_patterns.xml");

			TFACLogger.inventorylogger.info("Start Read components.xml");
			ComponentXMLReader.processXML(validComponents);
			TFACLogger.inventorylogger.info("End Read components.xml");

			TFACLogger.inventorylogger
					.info("Start setting up array of directoryMappings");
			directoryMappings = TFADirectoryManager.getDirectoryMappings();
			TFACLogger.inventorylogger
					.info("Done setting up array of directory mappings");
			setupComplete = true;
		}
	}

	/**
	 * @category Static collection of directory patterns
	 * @return Vector<DirectoryPattern>
	 */
	public Vector<DirectoryPattern> getValidDirectoryPatterns() {
		return (validDirPatterns);
	}
	
	/**
	 * @category Static collection of components
	 * @return Vector<Component>
	 */
	public Vector<Component> getValidComponents() {
		return (validComponents);
	}

	/**
	 * @category List of components marked for collection
	 */
	public Vector<Component> getCollectionComponents() {

		// Built once from validComponents; components added later are not reflected in the cached
		// list.
		if (collectionComponents == null) {
			collectionComponents = new Vector<Component>();

			for (Component comp : validComponents) {
				if (comp.isCollection()) {
					collectionComponents.add(comp);
				}
			}
		}

		return (collectionComponents);
	}

	/**
	 * @category List of components marked as actions
	 */
	public Vector<Component> getActionComponents() {

		if (actionComponents == null) {
			actionComponents = new Vector<Component>();

			for (Component comp : validComponents) {
				if (comp.isAction()) {
					actionComponents.add(comp);
				}
			}
		}

		return (actionComponents);
	}


	public void resetMappings() {
		directoryMappings = TFADirectoryManager.getDirectoryMappings();
	}

	public void dump() {
		Iterator<DirectoryMappingType> iter = directoryMappings.iterator();
		DirectoryMappingType obj;
		while (iter.hasNext()) {
			obj = iter.next();
			TFACLogger.inventorylogger.debug(obj.directoryPath);
		}
	}

	public DirectoryMappingType lookForDirectory(String filePath) {

		setup();

		Vector vctDirectoryMappings = directoryMappings;
		DirectoryMappingType item;
		DirectoryMappingType foundDirectoryMapping = null;
		int maxLength = Integer.MIN_VALUE;

		String tempFilePath = filePath;
		// Off Windows, backslashes are turned into forward slashes so paths written either way
		// match the mapping paths; on Windows the path is compared as given.
		if (!(System.getProperty("os.name").toLowerCase()
				.indexOf("windows") < 0)) {
			// matched, so this is windows
		} else {
			// not matched, so this is not windows
			tempFilePath = tempFilePath.replaceAll("\\\\", "/");
		}

		// pick the longest directory path contained in the file path
		for (Iterator itrDirectoryMapping = vctDirectoryMappings.iterator(); itrDirectoryMapping
				.hasNext();) {
			item = (DirectoryMappingType) itrDirectoryMapping.next();
			String directoryPath = item.directoryPath;
			// A mapping wins if its path appears anywhere in the file path, not only as a prefix;
			// the longest one wins and, on equal length, the first found stays because the
			// comparison is strict. For example, with mappings /u01/app and /u01/app/oracle/diag,
			// the file /u01/app/oracle/diag/x.trc matches both and gets the second (20 characters
			// against 8). No match, or an empty list, returns null.
			if (tempFilePath.contains(directoryPath)) {
				if (maxLength < directoryPath.length()) {
					maxLength = directoryPath.length();
					foundDirectoryMapping = item;
				}
			}
	    }
		if (foundDirectoryMapping != null) {
			return foundDirectoryMapping;
		}
		else {
			return null;
		}
	}
	
	/**
	 * @category Look for directory in the list of directory mappings.
	 * @param fileName
	 * @return true if the directory is not found in the list.
	 */
	public boolean lookForDeletedDirectory(String fileName) {

		setup();

		boolean isDeleted = true;

		for (Iterator itrDirectoryMapping = directoryMappings.iterator(); itrDirectoryMapping.hasNext();) {
			DirectoryMappingType item = (DirectoryMappingType) itrDirectoryMapping.next();
			String dirPath = item.directoryPath;
			// Only an exact string match counts as present, so with an empty mapping list every
			// name is reported deleted.
			if (fileName.equals(dirPath)) {
				isDeleted = false;
				break;
			}
		}

		return (isDeleted);
	}


}
