// Stand-in for the platform's emds.epi.decl.validation.ValidationResult.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the findings of validators, each as "TYPE name: message".
 */
public class ValidationResult {
	private final List<String> results = new ArrayList<>();

	public void addResult(ValidationType type, Reference<?> element, Object detail, String name, String message) {
		results.add(type + " " + name + ": " + message);
	}

	public List<String> getResults() {
		return results;
	}
}
