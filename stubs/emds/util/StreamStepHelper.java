// Stand-in for the platform's emds.util.StreamStepHelper.
package emds.util;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;

import java.util.List;

/**
 * Collects the references of stream steps. The stand-in's steps refer to nothing.
 */
public class StreamStepHelper {
	public static void getReferenceElements(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
			List<Reference<?>> referenceList) {
	}

	public static void getNamedReferences(ProcessScenarioReader scenario, List<StreamStepConfig> steps,
			List<NamedReference<?>> referenceList) {
	}
}
