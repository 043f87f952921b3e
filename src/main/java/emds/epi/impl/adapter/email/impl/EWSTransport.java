/*
 * Sends mail over EWS through an ExchangeService that this class owns and can replace. The
 * requested server version is read once from the constructor's service, so connect can build a
 * fresh service with the same version plus new credentials and URL. createMessage binds new
 * messages to the current service, and sendMessage sends them. isConnected only reports whether a
 * service is held.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailTransport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;

/**
 * implementation of transport supporting EWS.
 */
public class EWSTransport implements MailTransport {
    private static Logger logger = Logger.getLogger("emds.runtime.email");
	private ExchangeService exchangeService;
	// the version of the service given to the constructor
	private ExchangeVersion exchangeVersion;

	public EWSTransport(ExchangeService exchangeService) {
		this.exchangeService = exchangeService;
		this.exchangeVersion = exchangeService.getRequestedServerVersion();
	}

	@Override
	public void close() throws EpiBaseException {
		if (exchangeService != null) {
			exchangeService.close();
		}
		exchangeService = null;
	}

	@Override
	public void connect(String host, int port, String username,
			String password) throws EpiBaseException {
		try {
			// Any previous service is closed first, so reconnecting does not leave the old one
			// open.
			close();
			exchangeService = new ExchangeService( exchangeVersion );
			ExchangeCredentials exchangeCredentials= new WebCredentials(username, password);
			exchangeService.setCredentials(exchangeCredentials);
			// host must be a full URI for the service, not a bare host name. A malformed value
			// raises URISyntaxException, which is reported as a TechnicalException.
			exchangeService.setUrl(new URI(host));
		} catch (URISyntaxException e) {
			throw new TechnicalException("failed to connect to host " + host, e, false);
		}
	}

	@Override
	public URLName getURLName() {
		logger.info("getURLName opreation not supported in EWS implementation");
		return null;
	}

	@Override
	public boolean isConnected() {
		return exchangeService != null;
	}

	@Override
	public MailMessage createMessage() throws Exception {
		return new EWSMessage(new EmailMessage(exchangeService));
	}

	@Override
	public void sendMessage(MailMessage msg, InternetAddress [] recipients) throws EpiBaseException {
		EWSMessage ewsMsg = (EWSMessage)msg;
		// The message is sent through the service its item was bound to in createMessage; msg must
		// be an EWSMessage for the cast above.
		EmailMessage ewsMessage = ewsMsg.getMessage();
	    try {
			ewsMessage.send();
		} catch (Exception e) {
			throw new TechnicalException("Failed to send", e, true);
		}
	}
}
