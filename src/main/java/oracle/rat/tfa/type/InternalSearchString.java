/*
 * Holds a regular expression together with a file string and a script string, and tests lines
 * against the expression; ismatch and the two setters are synchronized on the instance.
 */
package oracle.rat.tfa.type;

import oracle.rat.tfa.util.TFACLogger;

public class InternalSearchString {

    private String searchString;
    private String searchFile;
    private String script;

    /**
     * True only if the whole of toSearch matches searchString. A null expression or null input
     * raises NullPointerException, which is caught and gives false. An invalid expression throws
     * PatternSyntaxException to the caller.
     */
    public synchronized boolean ismatch(String toSearch) {
        boolean flag = false;
        if (searchString == null)
            TFACLogger.scanlogger.debug("SearchString was Null in isMatch");
        TFACLogger.scanlogger.debug("Entered ismatch for : " + toSearch);
        TFACLogger.scanlogger.debug("Search String : " + searchString);
        try {
            TFACLogger.scanlogger.debug("String : " + toSearch + " :: Search : " + searchString);
            if (toSearch.matches(searchString)) {
                TFACLogger.scanlogger.debug("It Matched");
                flag = true;
            }
        } catch (NullPointerException npe) {
            TFACLogger.scanlogger.error("CAUGHT :: SearchString was Null in isMatch ");
            flag = false;
        }

        return flag;
    }

    public synchronized void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public synchronized void setSearchFile(String searchFile) {
        this.searchFile = searchFile;
    }

    public String getSearchString() {
        return this.searchString;
    }

    public String getSearchFile() {
        return this.searchFile;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return this.script;
    }

    /**
     * Any unset field prints as "null".
     */
    public String toString() {
        return this.searchString + " " + this.searchFile + " " + this.script;
    }
}
