// Stand-in for the platform's emds.epi.impl.modell.AliasResolver.
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * Resolves the aliases of named references into element references. The stand-in's landscape
 * has no aliases, so a named reference adds no element reference.
 */
public class AliasResolver {
	public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> reference,
			List<Reference<?>> referenceList) {
	}
}
