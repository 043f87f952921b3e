// Stand-in for the platform's emds.epi.decl.modell.Channel.
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * The configuration of a channel in a process scenario.
 */
public class Channel extends ScenarioElement {
	private Reference<ServiceInterface> defaultOperation;

	public Channel(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		if (defaultOperation != null) {
			referenceList.add(defaultOperation);
		}
	}

	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		target.setDescription(getDescription());
		target.defaultOperation = defaultOperation;
	}

	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
	}

	public Reference<ServiceInterface> getDefaultOperation() {
		return defaultOperation;
	}

	public void setDefaultOperation(Reference<ServiceInterface> defaultOperation) {
		this.defaultOperation = defaultOperation;
	}

	/** The scenario-wide name of the channel, under which its timer is registered. */
	public String getQualifiedName() {
		return getProcessScenarioID() + "/" + getName();
	}
}
