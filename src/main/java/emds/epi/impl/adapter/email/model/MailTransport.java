/*
 * Opens an outgoing mail connection: connect with host, port and login, create messages, send each
 * one to an explicit recipient list, then close.
 */
package emds.epi.impl.adapter.email.model;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

public interface MailTransport {

	public abstract URLName getURLName();

	public abstract void close() throws EpiBaseException;

	public abstract void connect(String host, int smtpPort, String user,
			String password) throws EpiBaseException;

	public abstract boolean isConnected();

	public abstract MailMessage createMessage()throws Exception;

	public abstract void sendMessage(MailMessage message, InternetAddress[] recipients)throws EpiBaseException;

}
