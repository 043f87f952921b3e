// Stand-in for the platform's emds.util.SourcePos.
package emds.util;

import emds.epi.decl.exceptions.SyntaxException;

import java.util.Locale;

/**
 * A position in a text being parsed: reads keywords, characters and quoted strings,
 * and reports errors with their line and column.
 */
public class SourcePos {
	private final String text;
	private final int line;
	private int pos;

	public SourcePos(String text, int line) {
		this.text = text;
		this.line = line;
	}

	public void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/** True when only white space is left. */
	public boolean atEnd() {
		skipSpace();
		return pos >= text.length();
	}

	public void expect(String keyword) throws SyntaxException {
		if (!readKeyword(keyword)) {
			syntaxError("expected '" + keyword + "'");
		}
	}

	public void expect(char ch) throws SyntaxException {
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != ch) {
			syntaxError("expected '" + ch + "'");
		}
		pos++;
	}

	/** Reads the keyword (in any case) if it stands next as a whole word. */
	public boolean readKeyword(String keyword) {
		skipSpace();
		int end = pos + keyword.length();
		if (end > text.length() || !text.substring(pos, end).toLowerCase(Locale.ROOT).equals(keyword.toLowerCase(Locale.ROOT))
				|| (end < text.length() && Character.isLetterOrDigit(text.charAt(end)))) {
			return false;
		}
		pos = end;
		return true;
	}

	/** Reads whichever of the keywords stands next, or nothing (null). */
	public String readKeyword(String[] keywords) {
		for (String keyword : keywords) {
			if (readKeyword(keyword)) {
				return keyword;
			}
		}
		return null;
	}

	public void syntaxError(String message) throws SyntaxException {
		throw new SyntaxException(message + " at line " + line + ", column " + (pos + 1) + ": " + text);
	}

	/** Reads a string between two quote characters and returns it without them. */
	public String expectString(char quote, String what) throws SyntaxException {
		skipSpace();
		if (pos >= text.length() || text.charAt(pos) != quote) {
			syntaxError("expected " + what);
		}
		int end = text.indexOf(quote, pos + 1);
		if (end < 0) {
			syntaxError("unterminated " + what);
		}
		String result = text.substring(pos + 1, end);
		pos = end + 1;
		return result;
	}
}
