// Stand-in for the platform's emds.epi.decl.modell.StreamStepConfig.
package emds.epi.decl.modell;

/**
 * A filter step on a channel's stream, known by its name.
 */
public class StreamStepConfig {
	private String name;

	public String getName() {
		return name;
	}
}
