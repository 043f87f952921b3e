// Stand-in for the platform's emds.util.EventHelper.
package emds.util;

import emds.epi.decl.modell.Reference;

/**
 * Builds the context and detail texts of system events.
 */
public class EventHelper {
	public static String createElementContext(Reference<?> element) {
		return "element " + element;
	}

	public static String createScenarioContext(String action, String scenarioId, String elementContext, Object detail) {
		return action + " in scenario " + scenarioId + ", " + elementContext;
	}

	public static String createFromThrowable(String action, Throwable error) {
		return action + " failed: " + error;
	}
}
