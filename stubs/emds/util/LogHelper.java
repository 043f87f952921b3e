// Stand-in for the platform's emds.util.LogHelper.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes errors to the log.
 */
public class LogHelper {
	private static final Logger logger = Logger.getLogger("emds");

	public static void logError(String message, Throwable error) {
		logger.log(Level.SEVERE, message, error);
	}
}
