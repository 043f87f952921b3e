// Stand-in for the platform's emds.epi.decl.modell.StreamStepConfig.
package emds.epi.decl.modell;

/**
 * A filter step on a channel's stream, known by its name.
 */
public class StreamStepConfig {
	private final String name;

	public StreamStepConfig(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
