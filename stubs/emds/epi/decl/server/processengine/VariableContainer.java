// Stand-in for the platform's emds.epi.decl.server.processengine.VariableContainer.
package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * The variables an event hands to a process.
 */
public interface VariableContainer {
	void setVariable(String name, Object value) throws EpiBaseException;

	Map<String, Object> getVariables();
}
