// Stand-in for the platform's emds.epi.decl.exceptions.SyntaxException.
package emds.epi.decl.exceptions;

/**
 * A syntax error in a text the user wrote.
 */
public class SyntaxException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	public SyntaxException(String message) {
		super(message, null);
	}
}
