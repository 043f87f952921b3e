// Stand-in for the platform's emds.epi.decl.modell.Reference.
package emds.epi.decl.modell;

import java.util.Objects;

/**
 * Points at an element of a process scenario by the scenario's id and the element's id.
 */
public class Reference<T> {
	private final String processScenarioID;
	private final long id;

	public Reference(String processScenarioID, long id) {
		this.processScenarioID = processScenarioID;
		this.id = id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Reference && ((Reference<?>) other).id == id
				&& Objects.equals(((Reference<?>) other).processScenarioID, processScenarioID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processScenarioID, id);
	}

	@Override
	public String toString() {
		return processScenarioID + "/" + id;
	}
}
