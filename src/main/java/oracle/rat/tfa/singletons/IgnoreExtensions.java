/*
 * Reads file extensions, one per line, from the configured extensions file once and tells whether
 * a file name should be skipped by matching it against them, upper-cased so case does not matter.
 * If the file cannot be read, the stack trace is printed and setup is still marked done, leaving
 * the list empty so no file is ignored.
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

public class IgnoreExtensions {
	private static IgnoreExtensions instance = null;

	public static IgnoreExtensions getInstance(){
		if (instance == null) {
			instance = new IgnoreExtensions();
		}

		return instance;
	}

	private IgnoreExtensions(){
		setup();
	}

	private Vector<String> extensions = new Vector<String>();
	private boolean setupComplete = false;

	private void setup(){
		if (!setupComplete){
			TFACLogger.inventorylogger.info("Start setting up array of file-extensions to ignore");
			try{
				String inputLine;
				BufferedReader in = new BufferedReader(new FileReader(Properties.extensionsFile));
				while ((inputLine = in.readLine()) != null){
					extensions.add(inputLine);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			setupComplete = true;
			TFACLogger.inventorylogger.info("Completed setting up array of file-extensions to ignore");
		}
	}

	public boolean ignoreThisFile(String file){
		setup();

		String fileextension = "";
		for (String extension: extensions){
			if (extension.startsWith(".")){
				// extensions that contain ".log", ".txt", etc
				fileextension = ".*\\" + extension.toUpperCase() + "$";
			} else {
				fileextension = "%"+extension.toUpperCase()+"%";
			}
			TFACLogger.scanlogger.debug("file: "+file+" extension: "+fileextension.toUpperCase());
			if(Pattern.matches(fileextension,file.toUpperCase())){
				TFACLogger.scanlogger.debug("Skip file due to ext : "+fileextension);
				return true;
			}
	    }
		return false;
	}

	public List<String> getExtensions(){
		return extensions;
	}

}
