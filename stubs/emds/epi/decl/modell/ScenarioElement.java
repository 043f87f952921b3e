// Stand-in for the platform's common base of the elements of a process scenario.
package emds.epi.decl.modell;

/**
 * An element of a process scenario: its id, name, description and reference.
 */
public class ScenarioElement {
	private final String processScenarioID;
	private final long id;
	private String name;
	private String description;

	public ScenarioElement(String processScenarioID, long id) {
		this.processScenarioID = processScenarioID;
		this.id = id;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The reference to this element, typed as the caller needs it. */
	public <T> Reference<T> getReference() {
		return new Reference<T>(processScenarioID, id);
	}
}
