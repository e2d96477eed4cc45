/*
 * Describes one scan event: a regular expression matched against whole log lines, the files to
 * search, an event id, trim buffers around the event, extra files to collect and a growing list of
 * action strings, plus flags and a score. ismatchString decides whether a line triggers the event;
 * the other members hold settings for code that acts on a match. ismatchString and the setters for
 * the expression and the file list are synchronized on the instance.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.TFACLogger;

public class SearchString {
    private String searchString;
    private List<String> searchFiles;
    private String eventId;
    private String linesToProcess;
    private String searchEndString;
    private long eventStartTrimBuffer;
    private long eventEndTrimBuffer;
    /**
     * Starts as one null slot; addActionString fills that slot first and then grows the array by
     * one on each call.
     */
    private String[] actionString = new String[1];
    private boolean generate_trim;
    /**
     * Stays null until setExtraFilesToCollect is called, unlike searchFiles, which the constructor
     * sets to an empty list.
     */
    private List<String> extraFilesToCollect = null;
    private String tracefac = "SCAN";
    private boolean disableInADE = false;
    private boolean clusterwide = false;
    private boolean notify = false;
    private int score = 0;

    /**
     * Public fields with no accessors; callers read and write them directly.
     */
    public String eventName;
    public String tags;
    public String entities;
    public List<String> eventArgPatterns;
    public String autocollectionDependency;

    public SearchString() {
        searchFiles = new ArrayList<String>();
        this.generate_trim = false;
    }
    
    // Grows the action array to the given size, keeping existing entries
    private void expandActions(int size){
	String temp[] = new String[size];
	// Copies the old length, so size must be at least actionString.length or arraycopy throws.
	System.arraycopy(this.actionString, 0, temp, 0, (actionString.length));
	this.actionString = temp;
    }

    public synchronized boolean ismatchString(String toSearch)
    {
        boolean flag = false;
        if (searchString == null)
            TFACLogger.scanlogger.warn("SearchString was Null in ismatchString");
        TFACLogger.scanlogger.debug("Entered ismatchString for : " + toSearch, tracefac);
        TFACLogger.scanlogger.debug("Search String : " + searchString, tracefac);
        try {
            // String.matches needs the whole line to match, so "ORA-00600" alone misses
            // "ORA-00600: internal error" while "ORA-00600.*" hits. A null expression or null line
            // throws NullPointerException, which is caught below and gives false.
            if (toSearch.matches(searchString) == true) {
                flag = true;
                // This check affects only logging; the result is the same either way.
                if( searchString.equalsIgnoreCase("Incident details in") )
                {
                	TFACLogger.scanlogger.debug("Found ADR incident", tracefac);
                }
                TFACLogger.scanlogger.debug("Found event : " + searchString + " in line: " + toSearch, tracefac);
            }
        } catch (NullPointerException npe) {
            TFACLogger.scanlogger.error("CAUGHT :: SearchString was Null in isMatchString ");
            flag = false;
        }
        return flag;
    }

    /**
     * Always returns false; nothing is examined.
     */
    public synchronized boolean isLineAfterEvent() {
        boolean flag = false;

        return flag;
    }

    public synchronized void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * Keeps the caller's list itself, replacing the empty list the constructor set.
     */
    public synchronized void setSearchFiles(List<String> searchFiles) {
        this.searchFiles = searchFiles;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public List<String> getSearchFiles() {
        return this.searchFiles;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setLinesToProcess(String toProcess) {
        this.linesToProcess = toProcess;
    }

    public void listClasses() {
        TFACLogger.scanlogger.debug("Event Id         : " + eventId, tracefac);
        TFACLogger.scanlogger.debug("Lines TO process : " + linesToProcess, tracefac);
        TFACLogger.scanlogger.debug("Search End       : " + searchEndString, tracefac);
        // Before any action is added the array holds one null, so one "Action String: null" line
        // is logged.
        for (int i = 0; i < ( this.getActionStrings() ).length; i++)
            TFACLogger.scanlogger.debug("Action String: " + this.getActionStrings()[i], tracefac);

    }

    public String getEventId() {
        return this.eventId;
    }

    public String getLinesToProcess() {
        return this.linesToProcess;
    }

    /**
     * Returns a new, unrelated Object on each call.
     */
    public Object getObject() {
        Object obj = new Object();
        return obj;
    }

    public void setSearchEndString(String searchEndString) {
        this.searchEndString = searchEndString;
    }

    public String getSearchEndString() {
        return this.searchEndString;
    }

    /**
     * Adding "a" and then "b" gives ["a"] and then ["a","b"], copying the array each time. If null
     * is added first, slot 0 stays null and the next add fills it.
     */
    public void addActionString(String actionString) {
		if (this.actionString.length == 1 && this.actionString[0] == null) {
			this.actionString[0] = actionString;
			return;
		}
		int currentLength = this.actionString.length+1;
		expandActions(currentLength);
		this.actionString[currentLength-1] = actionString;
    }

    public String[] getActionStrings() {
        return this.actionString;
    }

    public void setEventStartTrimBuffer(long eventStartTrimBuffer) {
        this.eventStartTrimBuffer = eventStartTrimBuffer;
    }

    public long getEventStartTrimBuffer() {
        return this.eventStartTrimBuffer;
    }

    public void setGenerateTrim(boolean generateTrim) {
        this.generate_trim = generateTrim;
    }

    public boolean getGenerateTrim() {
        return this.generate_trim;
    }

    public void setEventEndTrimBuffer(long eventEndTrimBuffer) {
        this.eventEndTrimBuffer = eventEndTrimBuffer;
    }

    public long getEventEndTrimBuffer() {
        return this.eventEndTrimBuffer;
    }

    public void setExtraFilesToCollect(List<String> extraFilesToCollect) {
        this.extraFilesToCollect = extraFilesToCollect;
    }

    public List<String> getExtraFilesToCollect() {
        return this.extraFilesToCollect;
    }

    public void setDisableInADE(boolean disableInADE) {
        this.disableInADE = disableInADE;
    }

    public boolean isDisableInADE() {
        return this.disableInADE;
    }
    
    public void setClusterwide(boolean c) {
        this.clusterwide = c;
    }

    public boolean isClusterwide() {
        return this.clusterwide;
    }

    public void setNotify(boolean n) {
        this.notify = n;
    }

    public boolean isNotify() {
        return this.notify;
    }
    
    public void setScore( int score )
    {
    	this.score = score;
    }
    
    public int getScore()
    {
    	return this.score;
    }
}
