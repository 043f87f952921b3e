// Stand-in for the platform's emds.epi.impl.util.ResourceHelper.
package emds.epi.impl.util;

/**
 * Closes resources quietly.
 */
public class ResourceHelper {
	public static void close(Object resource) {
		if (resource instanceof AutoCloseable) {
			try {
				((AutoCloseable) resource).close();
			} catch (Exception e) {
				// closing quietly
			}
		}
	}
}
