// Stand-in for the platform's emds.epi.decl.modell.ServiceInterface.
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The service interface of a channel: the parameters it hands over.
 */
public class ServiceInterface extends ScenarioElement {
	private List<Parameter> parameter = new ArrayList<>();

	public ServiceInterface(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	public List<Parameter> getParameter() {
		return parameter;
	}

	public void setParameter(List<Parameter> parameter) {
		this.parameter = parameter;
	}
}
