/*
 * Caches search-string patterns read from XML: every alert pattern keyed by event id, plus
 * internal patterns when Global enables them. getInstance rebuilds the instance when none exists
 * or when the modification time of Properties.searchStringsXml differs from the time recorded at
 * setup. Each rebuild first creates a new search-string indexer in IndexGlobals, then the new
 * instance, then a searcher over the indexer's in-memory index. getInstance is not synchronized.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.InternalSearchStringXMLReader;
import oracle.rat.tfa.xml.SearchStringPatternXMLReader;

public class AllSearchStrings {
	private static AllSearchStrings instance = null;
	private long lastModified = 0L;
	private HashMap<String, SearchString> allAlertSearchStrings = new HashMap<String, SearchString>();
	private Vector<InternalSearchString> internalSearchStrings = new Vector<InternalSearchString>();

	public static AllSearchStrings getInstance() {
		boolean setupStatus = false;
		if (instance == null)
			setupStatus = true;
		else {
			// File.lastModified returns 0 for a missing file. If the file disappears after loading
			// with a nonzero time, each call rebuilds. If the file was missing at setup too, 0
			// equals 0 and the instance is kept.
			if (instance.lastModified != new File(Properties.searchStringsXml).lastModified())
				setupStatus = true;
		}
		if (setupStatus) {
			// The indexer is replaced before the instance is built, and setSSIndexSearcher then
			// reads this new indexer.
			IndexGlobals.ssIndexer  = new TFAIndexer(Properties.getTFAHome());
			instance = new AllSearchStrings();
			setSSIndexSearcher();
		}
		return instance;
	}

	private AllSearchStrings() {
		setup();
	}

	public static void setSSIndexSearcher() {
		// Failures are only logged. If the index is null or construction throws,
		// IndexGlobals.ssSearcher keeps whatever value it had.
		try {
			if (IndexGlobals.ssIndexer.getIMIndex() != null) {
				IndexGlobals.ssSearcher = new TFAIndexSearcher(IndexGlobals.ssIndexer.getIMIndex());
				TFACLogger.logger.info("Search strings Searcher is constructed");
			} else {
				TFACLogger.logger.error("Search strings index not available");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while getting search strings searcher");
		}
	}

	private void setup() {
		TFACLogger.logger.debug("Start Read AllAlert search String patterns XML");
		Vector<SearchString> allAlerts = new Vector<SearchString>();
		SearchStringPatternXMLReader.processXML(allAlerts, "ALL");
		for (SearchString alert : allAlerts) {
			// A later pattern with the same event id replaces the earlier one.
			allAlertSearchStrings.put(alert.getEventId(), alert);
		}
		TFACLogger.logger.debug("End Read All Alert search String patterns XML");

		if (Global.isInternalSearchString()) {
			TFACLogger.logger.debug("Start Read Internal search String patterns XML");
			InternalSearchStringXMLReader.processXML(internalSearchStrings);
			TFACLogger.logger.debug("End Read Internal search String patterns XML");
		}

		// Recorded so that getInstance can detect a changed file on later calls.
		this.lastModified = new File(Properties.searchStringsXml).lastModified();

	}

	public Vector<SearchString> getSearchStrings() {
		// A new Vector built from the map's values, in HashMap order rather than file order.
		return new Vector<SearchString>(allAlertSearchStrings.values());
	}

	public HashMap<String, SearchString> getSearchStringsMap() {
		// Returns the live map, so changes made by the caller affect this instance.
		return allAlertSearchStrings;
	}

	public SearchString getSearchStringFromID(String id) {
		return this.allAlertSearchStrings.get(id);
	}

	public Vector<InternalSearchString> getInternalSearchStrings() {
		return this.internalSearchStrings;
	}

}
