// Stand-in for the platform's emds.epi.decl.modell.ScenarioElementInfo.
package emds.epi.decl.modell;

/**
 * An element of a scenario as a list shows it: its reference and name.
 */
public class ScenarioElementInfo<T> {
	private final Reference<T> reference;
	private final String name;

	public ScenarioElementInfo(Reference<T> reference, String name) {
		this.reference = reference;
		this.name = name;
	}

	public Reference<T> getReference() {
		return reference;
	}

	@Override
	public String toString() {
		return name;
	}
}
