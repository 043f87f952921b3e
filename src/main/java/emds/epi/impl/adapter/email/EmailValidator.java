/*
 * Checks an email channel configuration and records any problems in the given result. A missing
 * name or server reference is reported through the shared validation helper, while a missing user
 * only adds a warning.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Validator for Email-Channels (incoming, outgoing)
 */
public abstract class EmailValidator implements ChannelValidator {
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult result) {
        // The cast assumes every channel passed here is an EmailConfig; any other channel type
        // fails with a ClassCastException.
        EmailConfig emailConfig = (EmailConfig) channel;
        ValidationHelper.checkNullString(emailConfig, emailConfig.getName(),
                LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
        ValidationHelper.checkNullObject(emailConfig, emailConfig.getServerReference(), "no email server selected",
                result);
        if (emailConfig.getUserRef() == null) {
            result.addResult(ValidationType.WARNING, emailConfig.getReference(), null, emailConfig.getName(),
                    "no user selected");
        }
    }
}
