// Stand-in for the platform's emds.epi.decl.modell.EnvironmentEntry.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * An entry of the landscape (a server the channels use).
 */
public class EnvironmentEntry extends ScenarioElement {
	private String entryTypeName;

	public EnvironmentEntry(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public void copyState(EnvironmentEntry target) throws EpiBaseException {
		target.setDescription(getDescription());
		target.entryTypeName = entryTypeName;
	}

	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
	}

	public String getEntryTypeName() {
		return entryTypeName;
	}

	public void setEntryTypeName(String entryTypeName) {
		this.entryTypeName = entryTypeName;
	}
}
