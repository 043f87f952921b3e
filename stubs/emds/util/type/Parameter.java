// Stand-in for the platform's emds.util.type.Parameter.
package emds.util.type;

/**
 * A parameter of a service interface.
 */
public class Parameter {
	/** How a parameter is used. */
	public enum UsagePattern {
		INPUT
	}

	private final String name;
	private final PropertyTypes type;

	public Parameter(String name, PropertyTypes type, UsagePattern usage, boolean required, String description) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + ":" + type;
	}
}
