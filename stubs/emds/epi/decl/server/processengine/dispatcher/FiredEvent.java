// Stand-in for the platform's emds.epi.decl.server.processengine.dispatcher.FiredEvent.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An event fired by a channel, with its variables.
 */
public class FiredEvent {
	private final Map<String, Object> variables = new LinkedHashMap<>();

	public FiredEvent(QName channelName, QualityOfService qos, Reference<?> channel) {
	}

	public VariableContainer getEventProperties() {
		return new VariableContainer() {
			@Override
			public void setVariable(String name, Object value) {
				variables.put(name, value);
			}

			@Override
			public Map<String, Object> getVariables() {
				return variables;
			}
		};
	}
}
