// Stand-in for the platform's emds.util.LocalizedStringRepository.
package emds.util;

/**
 * Texts for the user. The stand-in has no strings file: the text is made from the key
 * ("exception.folder_doesn't_exist_{0}" gives "folder doesn't exist " and the argument).
 */
public class LocalizedStringRepository {
	public static String get(String key) {
		return get(key, new Object[0]);
	}

	public static String get(String key, Object[] arguments) {
		String text = key.substring(key.indexOf('.') + 1).replace('_', ' ');
		for (int i = 0; i < arguments.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(arguments[i]));
		}
		return text;
	}
}
