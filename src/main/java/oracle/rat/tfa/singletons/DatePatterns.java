/*
 * Singleton list of date formats read from the file at Properties.datePatternsXml and rebuilt
 * whenever that file's modification time changes. Setup parses the file, runs
 * DatePatternXMLReader.test on the result, publishes the list to Global and records the timestamp.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.xml.DatePatternXMLReader;

public class DatePatterns {

	private static DatePatterns instance;
	private Vector<DateFormatType> datePatterns = new Vector<DateFormatType>();
	private boolean setupComplete = false;
	private long lastModified = 0L;
	
	private DatePatterns() {
		setup();
	}
	
	public static DatePatterns getInstance() {
		boolean setupStatus=false;
		if(instance == null)
			setupStatus = true;
		else {
			// A missing file reads as time 0, so the instance is only kept when the recorded time
			// is also 0.
			if (instance.lastModified != new File(Properties.datePatternsXml).lastModified())
				setupStatus=true;
		}
		if(setupStatus)
			instance = new DatePatterns();
		return instance;
	}
	
	private void setup() {
		TFACLogger.logger.info("Setting up array of Date Patterns");
		DatePatternXMLReader.processXML(datePatterns, Properties.datePatternsXml);
		DatePatternXMLReader.test(datePatterns);
		// Each rebuild replaces Global's list with the new instance's vector, so earlier
		// references held elsewhere still point at the old list.
		Global.setDatePatterns(datePatterns);
		TFACLogger.logger.info("Done setting up array of Date Patterns");
		this.lastModified = (new File(Properties.datePatternsXml).lastModified());
	}

	public Vector<DateFormatType> getDatePatterns(){
		return datePatterns;
	}
	
}
