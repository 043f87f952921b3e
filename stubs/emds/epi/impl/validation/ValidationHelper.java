// Stand-in for the platform's emds.epi.impl.validation.ValidationHelper.
package emds.epi.impl.validation;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

/**
 * Common checks of validators; each adds an error to the result when its check fails.
 */
public class ValidationHelper {
	public static void checkNullString(ScenarioElement element, String value, String message, ValidationResult result) {
		checkMissingValue(ValidationType.ERROR, element, value, message, result);
	}

	public static void checkNullObject(ScenarioElement element, Object value, String message, ValidationResult result) {
		checkBooleanVal(element, value != null, message, result);
	}

	public static void checkBooleanVal(ScenarioElement element, boolean valid, String message, ValidationResult result) {
		if (!valid) {
			result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), message);
		}
	}

	public static void checkMissingValue(ValidationType type, ScenarioElement element, String value, String message,
			ValidationResult result) {
		if (value == null || value.trim().isEmpty()) {
			result.addResult(type, element.getReference(), null, element.getName(), message);
		}
	}
}
