// Stand-in for the platform's emds.epi.impl.landscapedirectory.globalvar.LookupVar.
package emds.epi.impl.landscapedirectory.globalvar;

import emds.epi.decl.exceptions.ConfigurationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global variables of the process scenarios.
 */
public class LookupVar {
	private static final Map<String, String> values = new ConcurrentHashMap<>();

	public static void setValue(String name, String scenarioId, String value) {
		values.put(scenarioId + "/" + name, value);
	}

	public static String getValue(String name, String scenarioId) throws ConfigurationException {
		String value = values.get(scenarioId + "/" + name);
		if (value == null) {
			throw new ConfigurationException("unknown global variable " + name);
		}
		return value;
	}
}
