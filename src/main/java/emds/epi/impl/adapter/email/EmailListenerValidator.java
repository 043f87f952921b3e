/*
 * Validates an e-mail listener channel config and reports each problem as an ERROR entry in the
 * ValidationResult instead of throwing. After the inherited checks it tests, in turn, the search
 * filter syntax against the referenced server, the polling timing, the event count, the body type
 * pattern and deserializer, the optional attachment pattern and deserializer, and the archive
 * folder of each "move" action.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.adapter.email.impl.EmailConnectionFactory;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.MimeTypePattern;

public class EmailListenerValidator extends EmailValidator {

	/**
	 * Returns true for any channel, regardless of its content.
	 */
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}
	
	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result) {
		super.validateChannel(scenario, config, result);
		
		EmailListenerConfig emailConfig = (EmailListenerConfig) config;
		
		Reference<EmailServer> serverRef = emailConfig.getServerReference();
		// The filter is parsed only when a server is referenced; a failure to load the server or
		// to parse the filter is recorded as one error.
		if (serverRef!=null) {
			try {
				EmailServer server = scenario.load(serverRef);
				
				EmailConnectionFactory connectionFactory = new EmailConnectionFactory(server);
				connectionFactory.parseSearchString(emailConfig.getEmailFilter());
			}
			catch (EpiBaseException se) {
				result.addResult(ValidationType.ERROR, 
		                         emailConfig.getReference(),
		                         null,
		                         emailConfig.getName(),
		                         se.getLocalizedMessage());
			}
		}
				
		ValidationHelper.checkNullObject(emailConfig, emailConfig.getTiming(), "polling is invalid", result);
		// The count must be at least 1; zero or negative values are reported.
		ValidationHelper.checkBooleanVal(emailConfig, emailConfig.getMaxEventCount()>0, "At least one maximal simultaneous event expected", result);
		
		String errorMessage = null;
		String mimeTypePattern = emailConfig.getBodyType();
		// A missing pattern and an unparsable pattern give different messages, but at most one
		// body-pattern error is added.
		if (mimeTypePattern==null || mimeTypePattern.length()==0) {
			errorMessage = "Body type pattern not specified";
			
		}
		else {
			try {
				MimeTypePattern.parsePattern(mimeTypePattern);
			}
			catch (ConfigurationException e) {
				errorMessage = "invalid body type pattern " + mimeTypePattern;
			}
		}
		if (errorMessage!=null) {
			result.addResult(ValidationType.ERROR, 
	                         emailConfig.getReference(),
	                         null,
	                         emailConfig.getName(),
	                         errorMessage);
		}
		
		ValidationHelper.checkNullObject(emailConfig, emailConfig.getBodyDeserializerConfig(), "No body deserializer selected", result);
		
		String attachmentsTypePattern = emailConfig.getAttachmentsType();
		// Attachment checks run only when an attachment pattern is set; the deserializer is
		// required only in that case, even when the pattern itself failed to parse.
		if (attachmentsTypePattern!=null && attachmentsTypePattern.length()>0) {
			try {
				MimeTypePattern.parsePattern(attachmentsTypePattern);
			}
			catch (ConfigurationException e) {
				errorMessage = "invalid attachments type pattern " + attachmentsTypePattern;
				result.addResult(ValidationType.ERROR, 
		                         emailConfig.getReference(),
		                         null,
		                         emailConfig.getName(),
		                         errorMessage);
			}
			ValidationHelper.checkNullObject(emailConfig, emailConfig.getAttDeserializerConfig(), "No attachments deserializer selected", result);
		}
		
		// A folder is required only when the matching action is "move"; the error folder follows
		// the same rule below.
		if (emailConfig.isMoveOnSuccess()) {
			ValidationHelper.checkNullString(emailConfig, emailConfig.getSuccessFolder(), "Missing success archive folder", result);
		}
		
		if (emailConfig.isMoveOnError()) {
			ValidationHelper.checkNullString(emailConfig, emailConfig.getErrorFolder(), "Missing error archive folder", result);
		}
		
	}	

}
