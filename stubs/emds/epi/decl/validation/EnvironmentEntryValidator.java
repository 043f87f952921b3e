// Stand-in for the platform's emds.epi.decl.validation.EnvironmentEntryValidator.
package emds.epi.decl.validation;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * Validates a landscape entry.
 */
public interface EnvironmentEntryValidator {
	void validateEnvironmentEntry(EnvironmentEntry entry, ValidationResult result);
}
