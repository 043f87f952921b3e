/*
 * Validates an outgoing e-mail channel after the inherited checks, adding one result per failing
 * item to the ValidationResult instead of throwing. It checks the subject, sender, receivers, body
 * MIME type, body serializer, and attachment type and serializer. Parameter placeholders in
 * addresses are replaced with dummy text via ParameterParser.buildDummyText, using the domain
 * "@mail.example", so that javax.mail can parse them.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ParameterParser;

import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

/**
 * Validation for <code>EmailWriterConfig</code>
 * 
 */
public class EmailWriterValidator extends EmailValidator {

 @Override
 public void validateChannel(ProcessScenarioReader scenario, Channel config, ValidationResult result) {
  super.validateChannel(scenario, config, result);
  // Unchecked cast; any channel other than EmailWriterConfig throws ClassCastException.
  EmailWriterConfig emailConfig = (EmailWriterConfig)config;
  
  // validate subject (may contain parameters)
  String subject = emailConfig.getSubject();
  try {
   // Bad parameter syntax in the subject is an ERROR, while an empty or null subject yields only a
   // WARNING.
   ParameterParser.parseParameters(subject);
  } catch (ConfigurationException e) {
   result.addResult(ValidationType.ERROR, emailConfig.getReference(), null, emailConfig.getName(), e.getLocalizedMessage());
  }
  if (subject ==null || subject.length()==0) {
   ValidationHelper.checkMissingValue(ValidationType.WARNING, emailConfig, subject, "missing email subject", result);
  }
  
  String errorMessage = null;
  // ------------------------ sender
  // check sender syntax and remove any parameters using a dummy domain
  String strSenderAddress = emailConfig.getSenderAddress();
  // A null or empty sender is an error. Both parameter syntax errors and address syntax errors are
  // reported through the same errorMessage.
  if(strSenderAddress!=null  && strSenderAddress.length() !=0) {
   try {
    ParameterParser addressParser = new ParameterParser(strSenderAddress);
    String parsedSenderAdress = addressParser.buildDummyText("@mail.example");
    // The true flag requests strict RFC 822 parsing, and validate() adds further checks on the
    // single address.
    InternetAddress senderAddr = new InternetAddress(parsedSenderAdress, true);
    senderAddr.validate();
   } catch(AddressException ae) {
    errorMessage = ae.getMessage();
   } catch (ConfigurationException ce) {
    errorMessage = ce.getMessage();
   }
  } else {
   errorMessage = LocalizedStringRepository.get("description.missing_sender_address");
  }
  if(errorMessage != null) {
   result.addResult(ValidationType.ERROR, emailConfig.getReference(), null, 
     emailConfig.getName(), errorMessage);
  }
  // ------------------------ receivers
  errorMessage = null;
  String adresses = emailConfig.getPrimaryAddresses();
  if(adresses != null && adresses.length() != 0) {
   try {
    ParameterParser addressParser = new ParameterParser(adresses);
    String parsedAdresses = addressParser.buildDummyText("@mail.example");
    // Parses the comma-separated list strictly; the result is discarded, since only the
    // AddressException matters.
    InternetAddress.parse(parsedAdresses, true);
   } catch (AddressException ae) {
    errorMessage = ae.getMessage();
   } catch (ConfigurationException ce) {
    errorMessage = ce.getMessage();
   }
  } else {
   errorMessage = "Missing receiver addresses";
  }
  if (errorMessage != null)
   result.addResult(ValidationType.ERROR, emailConfig.getReference(), null, emailConfig
     .getName(), errorMessage);
  // ------------------------ body type
  errorMessage = null;
  try {
   String mimeType = emailConfig.getBodyType();
   if (mimeType!=null && mimeType.length()>0) {
    // Constructed only for its ParseException; the parsed object is discarded.
    new ContentType(mimeType);
   } else {
    errorMessage = "Body type not specified";
   }
  } catch (ParseException e) {
   errorMessage = "invalid body type " + e.getLocalizedMessage();
  }
  if (errorMessage != null) {
   result.addResult(ValidationType.ERROR, emailConfig.getReference(), null, emailConfig
     .getName(), errorMessage);
  }
  // ------------------------ body serializer
  if (!emailConfig.useBodyText()) {
   ValidationHelper.checkNullObject(emailConfig, emailConfig.getBodySerializerConfig(),
     "No body serializer selected", result);
  }
  // ------------------------ attachments type and serializer
  String attachmentsType = emailConfig.getAttachmentsType();
  // Without an attachment type, neither the type nor the attachment serializer is checked.
  if (attachmentsType!=null && attachmentsType.length()>0) {
   try {
    new ContentType(emailConfig.getAttachmentsType());
   } catch (ParseException e) {
    String message = "invalid attachments type " + e.getLocalizedMessage();
    result.addResult(ValidationType.ERROR, emailConfig.getReference(), null, emailConfig
      .getName(), message);
   }
   ValidationHelper.checkNullObject(emailConfig, emailConfig.getAttSerializerConfig(),
     "No attachments serializer selected", result);
  }
 }
 
 public boolean needNullReferenceValidation(Channel element) {
  return true;
 }
}
