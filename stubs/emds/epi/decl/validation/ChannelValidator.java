// Stand-in for the platform's emds.epi.decl.validation.ChannelValidator.
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

/**
 * Validates a channel's configuration.
 */
public interface ChannelValidator {
	void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result);
}
