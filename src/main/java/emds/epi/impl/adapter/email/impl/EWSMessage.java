/*
 * Adapts an EWS EmailMessage to the MailMessage interface used for building, sending and marking
 * mail. The setters write straight into the wrapped item, and nothing reaches the server until the
 * item itself is sent. The DELETED flag is kept only in this object, and EWSFolder.close reads it
 * to decide which items to hard-delete. getMimeMessage works in the other direction: it loads the
 * raw MIME content from the server and parses it.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.util.LogHelper;
import emds.util.MimeHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.mail.Flags;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

public class EWSMessage implements MailMessage {
	private final EmailMessage message;
	/**
	 * Kept locally only; setFlag never writes it to the server.
	 */
	private boolean isDeleted = false;
	
	public EWSMessage(EmailMessage emailMessage) {
		this.message = emailMessage;
	}

	@Override
	public void setBody(String contentType, String bodyText) throws Exception {
		MessageBody body = MessageBody.getMessageBodyFromText(bodyText);
		// The check is case-sensitive. "text/html; charset=UTF-8" gives HTML, while "TEXT/HTML" or
		// "text/plain" give plain text.
		body.setBodyType(contentType.contains("html") ? BodyType.HTML : BodyType.Text);
		message.setBody(body);
	}
	
	@Override
	public void setHtmlBody(Message bodyMsg, Message altMsg,
			MessageList images) throws Exception {
		MessageProperties msgProperties = bodyMsg.getProperties();
		StreamRepresentation content = (StreamRepresentation) bodyMsg
		.getContent(StreamRepresentation.class);
		InputStream input = content.getStream();
		
		String charset = null;
		// The charset parameter is taken when the content type parses. A parse failure leaves
		// charset null but keeps the unparsed type text for setBody. Example: "text/html;
		// charset=ISO-8859-1" reads the stream as ISO-8859-1, while a missing content type gives
		// "text/html" read as UTF-8.
		String contentTypeText = MimeHelper.getContentType(msgProperties);
		if (contentTypeText != null) {
			try {
				ContentType contentType = new ContentType(contentTypeText);
				charset = contentType.getParameter("charset");
			} catch (ParseException e) {
				/* nop */
			}
		}
		
		if ( contentTypeText == null ) {
			contentTypeText = "text/html";
		}
		
		if ( charset == null ) {
			charset = "UTF-8"; 
		}
		
		String text = StreamHelper.readTextContent( input, charset );
		setBody( contentTypeText, text );
	}

	@Override
	public void addAttachment(String name, String contentType, byte[] content)
			throws Exception {
		// A null name is replaced by a fixed literal, so the attachment always gets a name.
		String attachmentName = name != null ? name : "attachement"; 
		FileAttachment attachment = 
			message.getAttachments().addFileAttachment(attachmentName, content);
		attachment.setContentType(contentType);
	}

	@Override
	public EmailMessage getMessage() {
		return message;
	}

	@Override
	public void setDescription(String string) {
	}

	@Override
	public void setFrom(InternetAddress senderAddress) throws Exception {
		// Only the address part is passed, so any personal name in senderAddress is not carried
		// over.
		message.setFrom(new EmailAddress(senderAddress.getAddress()));
	}

	@Override
	public void setSubject(String parsedSubject) throws Exception {
		message.setSubject(parsedSubject);
	}

	@Override
	public void setRecipients(javax.mail.Message.RecipientType type,
			InternetAddress[] receiverAdresses) throws ServiceLocalException {
		EmailAddressCollection addresses;
		if (type.equals( javax.mail.Message.RecipientType.TO)) {
			addresses = message.getToRecipients();
		} else if (type.equals( javax.mail.Message.RecipientType.CC )) {
			addresses = message.getCcRecipients();
		} else if (type.equals(javax.mail.Message.RecipientType.BCC)) {
			addresses = message.getBccRecipients();
		} else {
			addresses = null;
		}
		
		// Addresses are appended to the item's existing collection, so calling twice for the same
		// type adds up the recipients.
		for (int i = 0; i < receiverAdresses.length; i++) {
			addresses.add( new EmailAddress(receiverAdresses[i].getAddress( )));
		}
	}

	@Override
	public boolean isSet(Flags.Flag flag) {
		// Only DELETED is tracked; every other flag reads as false.
		if ( flag == Flags.Flag.DELETED ) {
			return isDeleted;
		}
		return false;
	}

	@Override
	public void setFlag(Flags.Flag flag, boolean value) throws EpiBaseException {
		if ( flag == Flags.Flag.DELETED) {
			this.isDeleted = value;
		}
	}

	@Override
	public MimeMessage getMimeMessage( ) {
		MimeMessage mimeMessage = null;
		try {
			// Loads the MimeContent property from the server on each call, then parses the bytes
			// with a null mail session. Any failure is logged and the method returns null.
			message.load(new PropertySet(new PropertyDefinitionBase[] { ItemSchema.MimeContent }));
			MimeContent mimeContent = message.getMimeContent();
		    ByteArrayInputStream bIn = new ByteArrayInputStream(mimeContent.getContent());
		    mimeMessage = new MimeMessage(null, bIn);
		} catch (Exception e) {
			LogHelper.logError("failed to get MIME content", e);
		}
		return mimeMessage;
	}
}
