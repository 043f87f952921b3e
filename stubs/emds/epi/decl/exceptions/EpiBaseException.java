// Stand-in for the platform's emds.epi.decl.exceptions.EpiBaseException.
package emds.epi.decl.exceptions;

/**
 * Base of the platform's checked exceptions.
 */
public class EpiBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
