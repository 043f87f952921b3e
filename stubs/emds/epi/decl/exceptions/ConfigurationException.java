// Stand-in for the platform's emds.epi.decl.exceptions.ConfigurationException.
package emds.epi.decl.exceptions;

/**
 * A configuration that can not work.
 */
public class ConfigurationException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message, null);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
