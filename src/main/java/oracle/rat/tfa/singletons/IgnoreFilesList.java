/*
 * Reads file name patterns, one per line, from the configured ignore-patterns file once and
 * reports whether a file name matches any of them. An unreadable file leaves the list empty, with
 * setup still marked done, so nothing is ignored.
 */
package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class IgnoreFilesList {
	private static IgnoreFilesList instance = null;
	
	public static IgnoreFilesList getInstance(){
		if (instance == null){
			instance = new IgnoreFilesList();
		}
		
		return instance;
	}
	
	private IgnoreFilesList(){
		setup();
	}
	
	private Vector<String> patterns = new Vector<String>();
	private boolean setupComplete = false;
	
	private void setup(){
		if(!setupComplete){
			TFACLogger.inventorylogger.info("Start setting up list of file name patterns to ignore");
			try{
				String inputLine;
				BufferedReader in = new BufferedReader(new FileReader(Properties.ignorePatternsFile));
				while ((inputLine = in.readLine()) != null){
					patterns.add(inputLine);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			setupComplete = true;
			TFACLogger.inventorylogger.info("Completed setting up list of file name patterns to ignore");
		}
	}
	
	public boolean ignoreThisFile(String file){
		setup();
		
		for(String pattern: patterns){
			TFACLogger.inventorylogger.debug("file: "+file+" pattern: "+pattern);
			// Each line is a full regular expression that must match the whole name,
			// case-sensitively; for example .*\.tmp matches a.tmp but not a.tmp.1. The first match
			// returns true.
			if(Pattern.matches(pattern,file)){
				TFACLogger.inventorylogger.debug("Skipping file due to pattern match: "+pattern);
				return true;
			}
	    }
		return false;
	}
	
	public List<String> getPatterns(){
		return patterns;
	}
}
