package emds.epi.impl.adapter.email.impl;

import com.sun.mail.smtp.SMTPMessage;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailTransport;

import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * encapsulates Javas Transport object
 */
public class StandardEmailTransport implements MailTransport
{
	private Transport transport;


	/**
	 * constructor
	 * @param transport
	 */
	public StandardEmailTransport(Transport transport)
	{
		this.transport = transport;
	}

	/**
	 * closes the transport
	 * @see emds.epi.impl.adapter.email.model.MailTransport#close()
	 */
	@Override
	public void close() throws EpiBaseException
	{
		try {
			// The messaging failure is wrapped so callers handle only EpiBaseException.
			this.transport.close();
		}
		catch( MessagingException e ) {
			throw new TechnicalException("failed to close email connection", e, true);
		}
	}

	/**
	 * connects to host and port with given user and password
	 * @param host the host to connect
	 * @param port the port to connect
	 * @param user the user to connect
	 * @param password the password of the user
	 * @see emds.epi.impl.adapter.email.model.MailTransport#connect(java.lang.String, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void connect(String host, int port, String user, String password) throws EpiBaseException
	{
		try {
			// A null user and password connect without authentication, as done for anonymous
			// transports.
			this.transport.connect(host, port, user, password);
		}
		catch( MessagingException e ) {
			throw new TechnicalException("failed to connect to email server", e, true);
		}
	}

	/**
	 * return the URLName of the transport
	 * @return URLName
	 * @see emds.epi.impl.adapter.email.model.MailTransport#getURLName()
	 */
	@Override
	public URLName getURLName()
	{
		return this.transport.getURLName();
	}

	/**
	 * returns true if the transport connected, otherwise false
	 * @return boolean
	 * @see emds.epi.impl.adapter.email.model.MailTransport#isConnected()
	 */
	@Override
	public boolean isConnected()
	{
		return this.transport.isConnected();
	}

	/**
	 * returns a new MailMessage
	 * @see emds.epi.impl.adapter.email.model.MailTransport#createMessage()
	 */
	@Override
	public MailMessage createMessage()
	{
		// The message gets its own session from the system properties; the protocol's session with
		// its timeouts and SSL settings is used only for sending.
		Properties props = System.getProperties();
		Session session = Session.getInstance(props, null);

		SMTPMessage message = new SMTPMessage(session);
		// Lets the SMTP transport send 8-bit parts unencoded when the server announces 8BITMIME
		// support.
		message.setAllow8bitMIME(true);

		return new StandardEmailMessage(message);
	}

	/**
	 * sends a message to the given recipients
	 * @param msg the message to send
	 * @param recipients array of recipients to send the message to
	 * @throws EpiBaseException
	 * @see emds.epi.impl.adapter.email.model.MailTransport#sendMessage(emds.epi.impl.adapter.email.model.MailMessage, javax.mail.internet.InternetAddress[])
	 */
	@Override
	public void sendMessage(MailMessage msg, InternetAddress[] recipients) throws EpiBaseException
	{
		// Only messages created by createMessage() can be sent; other MailMessage types fail the
		// cast.
		StandardEmailMessage message = ((StandardEmailMessage) msg);
		MimeMessage mimeMessage = message.buildMessage();

		try {
			// The sent date is taken at send time, not when the message was built.
			mimeMessage.setSentDate(new Date());

			this.transport.sendMessage(mimeMessage, recipients);
		}
		catch( Exception e ) {
			// Any failure, including runtime ones, is wrapped as a TechnicalException.
			throw new TechnicalException("Failed to send mail", e, true);
		}
	}
}
