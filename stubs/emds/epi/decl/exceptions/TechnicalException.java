// Stand-in for the platform's emds.epi.decl.exceptions.TechnicalException.
package emds.epi.decl.exceptions;

/**
 * A technical failure; it tells whether the action may be repeated.
 */
public class TechnicalException extends EpiBaseException {
	private static final long serialVersionUID = 1L;
	private final boolean canRepeat;

	public TechnicalException(String message, boolean canRepeat) {
		this(message, null, canRepeat);
	}

	public TechnicalException(String message, Throwable cause, boolean canRepeat) {
		super(message, cause);
		this.canRepeat = canRepeat;
	}

	public TechnicalException(Throwable cause, boolean canRepeat) {
		this(cause.toString(), cause, canRepeat);
	}

	public boolean canRepeatAction() {
		return canRepeat;
	}
}
