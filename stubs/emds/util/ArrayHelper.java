// Stand-in for the platform's emds.util.ArrayHelper.
package emds.util;

/**
 * Array helpers.
 */
public class ArrayHelper {
	/** Copies the source arrays one after the other into dest. */
	public static void appendArrays(Object[] dest, Object[]... sources) {
		int offset = 0;
		for (Object[] source : sources) {
			System.arraycopy(source, 0, dest, offset, source.length);
			offset += source.length;
		}
	}
}
