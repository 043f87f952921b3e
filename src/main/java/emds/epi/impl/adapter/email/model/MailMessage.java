/*
 * Gives access to a mail message. It sets a plain or HTML body with images, attachments, sender,
 * subject and recipients, and reads or sets flags. The underlying message is exposed both as an
 * untyped object and as a MimeMessage.
 */
package emds.epi.impl.adapter.email.model;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;

import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public interface MailMessage {
	public Object getMessage() throws EpiBaseException;

	public void setBody(String contentType, String bodyText) throws Exception;

	public void setHtmlBody(Message bodyMsg, Message altMsg,
			MessageList images) throws Exception;

	public void addAttachment(String filename, String fileType, byte[] data)
			throws Exception;

	public void setDescription(String description) throws MessagingException;
	
	public void setFrom(InternetAddress from) throws Exception;

	public void setSubject(String text) throws Exception;

	/**
	 * The type is JavaMail's TO, CC or BCC, and the addresses replace any earlier ones of that
	 * type.
	 */
	public void setRecipients(javax.mail.Message.RecipientType type,
			InternetAddress[] addresses) throws Exception;

	public boolean isSet(Flags.Flag flag) throws EpiBaseException;

	public void setFlag(Flags.Flag flag, boolean value) throws EpiBaseException;

	public MimeMessage getMimeMessage();
}
