// Stand-in for the platform's emds.util.MimeTypePattern.
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.Locale;

/**
 * A pattern of MIME types: "type/sub", "type/*" or "*", matched in any case against
 * content types that may carry parameters.
 */
public class MimeTypePattern {
	private final String type;
	private final String subType;

	private MimeTypePattern(String type, String subType) {
		this.type = type;
		this.subType = subType;
	}

	/** The pattern of a text; none (null) for a null or empty text. */
	public static MimeTypePattern parsePattern(String pattern) throws ConfigurationException {
		if (pattern == null || pattern.trim().isEmpty()) {
			return null;
		}
		String text = pattern.trim().toLowerCase(Locale.ROOT);
		if (text.equals("*")) {
			return new MimeTypePattern("*", "*");
		}
		int slash = text.indexOf('/');
		if (slash <= 0 || slash == text.length() - 1 || !text.matches("[a-z0-9!#$&^_.+-]+/([a-z0-9!#$&^_.+-]+|\\*)")) {
			throw new ConfigurationException("invalid MIME type pattern " + pattern);
		}
		return new MimeTypePattern(text.substring(0, slash), text.substring(slash + 1));
	}

	public boolean matches(String contentType) {
		if (contentType == null) {
			return false;
		}
		String text = contentType.toLowerCase(Locale.ROOT);
		int semicolon = text.indexOf(';');
		if (semicolon >= 0) {
			text = text.substring(0, semicolon);
		}
		text = text.trim();
		int slash = text.indexOf('/');
		if (slash < 0) {
			return type.equals("*");
		}
		return (type.equals("*") || type.equals(text.substring(0, slash)))
				&& (subType.equals("*") || subType.equals(text.substring(slash + 1)));
	}

	public boolean isHTMLType() {
		return type.equals("text") && subType.equals("html");
	}

	@Override
	public String toString() {
		return type.equals("*") ? "*" : type + "/" + subType;
	}
}
