/*
 * Converts between JavaMail message arrays and the adapter's StandardEmailMessage wrappers in both
 * directions, element by element at the same index, and resolves an Exchange address to its SMTP
 * form. Each conversion stops with a TechnicalException at the first element of the wrong runtime
 * type, so no partly filled array is returned.
 */
package emds.epi.impl.adapter.email.impl.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.email.impl.StandardEmailMessage;
import emds.epi.impl.adapter.email.model.MailMessage;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.misc.NameResolution;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;

public class MailConverter {

	public static StandardEmailMessage[] convertToMailMessage(
			Message[] messages) throws EpiBaseException {
		StandardEmailMessage[] mailMessages = new StandardEmailMessage[messages.length];
		for (int i = 0; i < mailMessages.length; i++) {
			// This check runs before wrapping, so every output element wraps a MimeMessage; a null
			// element also fails here, since instanceof is false for null.
			if (!(messages[i] instanceof MimeMessage)) {
				throw new TechnicalException(
						"Expected instance of MimeMessage", false);
			}
			MimeMessage inMsg = (MimeMessage) messages[i];
			mailMessages[i] = new StandardEmailMessage(inMsg);
		}
		return mailMessages;
	}

	public static MimeMessage[] convertToMessage(MailMessage[] mailMessages)
			throws EpiBaseException {
		MimeMessage[] messages = new MimeMessage[mailMessages.length];
		for (int i = 0; i < mailMessages.length; i++) {
			if (!(mailMessages[i] instanceof StandardEmailMessage)) {
				throw new TechnicalException(
						"Expected instance of StandardEmailMessage", false);
			}
			StandardEmailMessage inMsg = (StandardEmailMessage) mailMessages[i];
			messages[i] = inMsg.getMessage();
		}
		return messages;
	}

	public static String getSmtpAddress(ExchangeService exchangeService,
			EmailAddress exchangeAddress) throws Exception {
		// Returns the mailbox address of the first resolution whose routing type is exactly "SMTP"
		// (the match is case-sensitive); null means no resolution matched, including when the
		// lookup finds nothing.
		for (NameResolution nd : exchangeService.resolveName(exchangeAddress
				.getAddress())) {
			if (nd.getMailbox().getRoutingType().equals("SMTP")) {
				return nd.getMailbox().getAddress();
			}
		}
		return null;
	}
}
