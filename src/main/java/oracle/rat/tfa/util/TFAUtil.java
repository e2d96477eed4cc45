package oracle.rat.tfa.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.singletons.DbManager;

/**
 * The logging helpers below all go to TFACLogger.clientlogger when CommandLine.logDir is set, and
 * to TFACLogger.logger otherwise.
 */
public class TFAUtil {
	/**
	 * Closes all database connections and creates the .initRestartTFA marker file
	 * in the internal directory.
	 * @throws IOException
	 */
	public static void restartTFA() throws IOException{
		// Connections are closed before the marker is created, so they stay closed if creation
		// fails. Files.createFile throws when the marker already exists, so a second call before
		// the marker is removed is logged and rethrown.
		try{
			DbManager.getInstance().closeConnections();
			Files.createFile(Paths.get(Properties.internalDir, ".initRestartTFA"));
		} catch (IOException e) {
			TFACLogger.logger.error("IOException while restarting TFA : " + e.getMessage());
			throw e;
		}
	}
	/**
	 * Removes TFA certificates from the data directory and the SSL properties
	 * from the internal directory
	 * @return boolean
	 */
	public static boolean removeCertificates(){
		boolean status = true;
		// Deletions run in this order and stop at the first IOException, so later files may
		// remain. An absent file is not an error; false is returned only on IOException.
		try{
			Files.deleteIfExists(Paths.get(Properties.dataDir, "server.jks"));
			Files.deleteIfExists(Paths.get(Properties.dataDir, "client.jks"));
			Files.deleteIfExists(Paths.get(Properties.internalDir, "ssl.properties"));
		} catch(IOException e){
			status = false;
			TFACLogger.logger.error("IOException while removing certificates : " + e.getMessage(),e);
		}
		return status;
	}
	/**Checks for the log value set at script level and accordingly calls
	 * TFA log (or) client log
	 * @param message is the text to be logged*/
	public static void info(String message) {
		if(CommandLine.logDir != null){
			TFACLogger.clientlogger.info(message);
		}else{
        TFACLogger.logger.info(message);
		}
    }
	/**Checks for the log value set at script level and accordingly calls
	 * TFA log (or) client log
	 * @param message is the text to be logged*/
	public static void debug(String message) {
		if(CommandLine.logDir != null){
			TFACLogger.clientlogger.debug(message);
		}else{
        TFACLogger.logger.debug(message);
		}
    }
	/**Checks for the log value set at script level and accordingly calls
	 * TFA log (or) client log
	 * @param message is the text to be logged*/
	public static void warn(String message) {
		if(CommandLine.logDir != null){
			TFACLogger.clientlogger.warn(message);
		}else{
        TFACLogger.logger.warn(message);
		}
    }
	/**Checks for the log value set at script level and accordingly calls
	 * TFA log (or) client log
	 * @param message is the text to be logged*/
	public static void error(String message) {
		if(CommandLine.logDir != null){
			TFACLogger.clientlogger.error(message);
		}else{
        TFACLogger.logger.error(message);
		}
    }
	/**Checks for the log value set at script level and accordingly calls
	 * TFA log (or) client log
	 * @param message is the text to be logged
	 * @param exception is the exception that has occurred*/
	public static void error(String message, Exception exception) {
		if(CommandLine.logDir != null){
			TFACLogger.clientlogger.error(message,exception);
		}else{
        TFACLogger.logger.error(message,exception);
		}
    }
}
