package oracle.rat.tfa.util;

/**
 * Console and trace output. Trace levels follow the traceLevel settings of
 * config.properties: 1 is the basic level, higher numbers are more detailed.
 */
public class Output {

	public static void print(String message) {
		System.out.println(message);
	}

	public static void printTrace(String message, int level) {
		if (level <= 1) {
			TFACLogger.logger.info(message);
		} else if (level == 2) {
			TFACLogger.logger.debug(message);
		} else {
			TFACLogger.logger.trace(message);
		}
	}

	public static void printTrace(String message, Integer level) {
		printTrace(message, level == null ? 1 : level.intValue());
	}

	public static void printTrace(String message, String detail, int level) {
		printTrace(message + detail, level);
	}
}
