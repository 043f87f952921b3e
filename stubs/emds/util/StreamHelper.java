// Stand-in for the platform's emds.util.StreamHelper.
package emds.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads streams.
 */
public class StreamHelper {
	public static byte[] readContent(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static String readTextContent(InputStream in, String charset) throws IOException {
		return new String(readContent(in), charset);
	}
}
