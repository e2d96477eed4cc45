package oracle.rat.tfa.singletons;

import java.util.List;
import java.util.Vector;

/**
 * Name patterns of the OSWatcher and ExaWatcher archive files. The inventory
 * keeps them out of the normal file processing and takes their first and last
 * timestamps from the date in their names (TFAInventoryManager.processSpecialFiles).
 * The patterns match the whole path and are used upper-cased, so they use no
 * lower-case escapes such as \d.
 */
public class SpecialFilePatterns {
	private static SpecialFilePatterns instance = null;

	public static synchronized SpecialFilePatterns getInstance() {
		if (instance == null) {
			instance = new SpecialFilePatterns();
		}
		return instance;
	}

	private Vector<String> namePatterns = new Vector<String>();

	private SpecialFilePatterns() {
		// OSWatcher archive: <host>_<tool>_yy.MM.dd.HHmm.dat[.gz|.bz2]
		namePatterns.add(".*_[0-9]{2}\\.[0-9]{2}\\.[0-9]{2}\\.[0-9]{4}\\.DAT(\\.GZ|\\.BZ2)?");
		// ExaWatcher archive: yyyy_MM_dd_HH_mm_ss_<tool>ExaWatcher_<host>.dat[.bz2]
		namePatterns.add(".*[0-9]{4}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[^/]*EXAWATCHER[^/]*\\.DAT(\\.GZ|\\.BZ2)?");
	}

	public List<String> getNamePatterns() {
		return namePatterns;
	}
}
