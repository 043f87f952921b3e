// Stand-in for the platform's emds.epi.decl.modell.ProcessScenario.
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A process scenario: its elements, stored and loaded by reference.
 */
public class ProcessScenario implements ProcessScenarioReader {
	private final Map<Reference<?>, ScenarioElement> elements = new LinkedHashMap<>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T load(Reference<T> reference) {
		return (T) elements.get(reference);
	}

	public void store(ScenarioElement element) {
		elements.put(element.getReference(), element);
	}

	/** The elements of a type, as the designer's combo boxes list them. */
	@SuppressWarnings("unchecked")
	public <T> List<ScenarioElementInfo<T>> getElements(Class<T> type) {
		List<ScenarioElementInfo<T>> result = new ArrayList<>();
		for (ScenarioElement element : elements.values()) {
			if (type.isInstance(element)) {
				result.add(new ScenarioElementInfo<T>((Reference<T>) element.getReference(), element.getName()));
			}
		}
		return result;
	}
}
