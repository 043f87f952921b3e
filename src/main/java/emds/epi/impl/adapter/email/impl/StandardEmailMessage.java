/*
 * Wraps a MimeMessage. Header setters write straight into it, while content setters only store
 * data: a body, an optional plain-text alternative, inline images and attachments. buildMessage
 * must therefore run after those setters, because it assembles the stored data into nested
 * multiparts. The nesting is mixed when attachments exist, then alternative when plain text
 * exists, then related when images exist, with the HTML body innermost. DataContainer holds the
 * bytes for each stored part as an in-memory DataSource.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.util.MimeHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Model of an email message.
 *
 */
public class StandardEmailMessage implements MailMessage {
	private MimeMessage message;
	/**
	 * Set by setBody or setHtmlBody; every layout chosen by buildMessage reads it.
	 */
	private DataSource body;
	private List<DataContainer> attachments = new ArrayList<DataContainer>();
	/**
	 * Non-null only after setHtmlBody receives an altMsg; it switches the build to a
	 * multipart/alternative layout.
	 */
	private DataSource alternative;
	private List<DataContainer> images = new ArrayList<DataContainer>();

	public StandardEmailMessage(MimeMessage mimeMessage) {
		this.message = mimeMessage;
	}
	@Override
	public MimeMessage getMessage() {
		return message;
	}
	/**
	 * DataSource backed by a byte array. getInputStream returns a new stream on each call, so a
	 * DataHandler can read the content more than once. ident is read only as the Content-ID of an
	 * inline image.
	 */
	public static class DataContainer implements DataSource {
		private String ident;
		private String name;
		private String contentType;
		private byte[] content;
		public DataContainer(String name, String contentType, byte[] content) {
			this(null, name, contentType, content);
		}
		public DataContainer(String ident, String name, String contentType, byte[] content) {
			this.ident = ident;
			this.name = name;
			this.contentType = contentType;
			this.content = content;
		}
		@Override
		public String getContentType() {
			return contentType;
		}
		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(content);
		}
		@Override
		public String getName() {
			return name;
		}
		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}
	}
	@Override
	public void setBody(String contentType, String body) throws Exception {
		// The type string is parsed here, so a malformed value throws ParseException at this call
		// rather than later during buildMessage.
		this.body = new TextDataSource(new ContentType(contentType), body);
	}
	/**
	 * Keeps the message's Content-Type only when its subtype equals the expected one; otherwise it
	 * builds text/<expected> and keeps just the charset. For example, "text/plain;
	 * charset=ISO-8859-1" with expected "html" gives "text/html; charset=ISO-8859-1". A missing or
	 * unparsable header gives plain "text/html" with no charset.
	 */
	private ContentType inferContentType(Message bodyMsg, String expectedSubType) throws EpiBaseException {
		// infer content type from message object
		String contentTypeText = bodyMsg.getProperties().get("Content-Type");
		ContentType ct = null;
		String encoding = null;
		// infer sub type from message mime type
		if (contentTypeText != null && contentTypeText.length() > 0) {
			try {
				// construct content type
				ct = new ContentType(contentTypeText);
				// test if expected sub type
				String subType = ct.getSubType();
				if (!expectedSubType.equals(subType)) {
					encoding = ct.getParameter("charset");
					ct = null;
				}
			} catch (ParseException e) {
				// ignore - fallback to default values specified
			}
		}
		if (ct == null) {
			ct = new ContentType("text", expectedSubType, null);
			if (encoding != null) {
				ct.setParameter("charset", encoding);
			}
		}
		return ct;
	}
	@Override
	public void setHtmlBody(Message bodyMsg, Message altMsg, MessageList images) throws Exception {
		// The whole body stream is read into memory so the DataContainer can serve it again on
		// each read.
		StreamRepresentation content = (StreamRepresentation) bodyMsg.getContent(StreamRepresentation.class);
		InputStream input = content.getStream();
		byte[] bytes = StreamHelper.readContent(input);
		// infer content type
		ContentType bodyType = inferContentType(bodyMsg, "html");
		this.body = new DataContainer("mainPart", bodyType.toString(), bytes);
		if (altMsg != null) {
			content = (StreamRepresentation) altMsg.getContent(StreamRepresentation.class);
			input = content.getStream();
			bytes = StreamHelper.readContent(input);
			// infer content type
			ContentType altType = inferContentType(altMsg, "plain");
			this.alternative = new DataContainer("altPart", altType.toString(), bytes);
		}
		// Each image's Content-ID property becomes its ident. When it is absent, buildRelatedPart
		// uses the FILENAME value instead.
		if (images != null && images.size() > 0) {
			for (MessageListEntry attMessageEntry : images.searchAll(null)) {
				Message imageMessage = attMessageEntry.getMessage();
				MessageProperties msgProperties = imageMessage.getProperties();
				String contentId = msgProperties.get("Content-ID");
				String filename = msgProperties.get("FILENAME");
				String contentType = MimeHelper.getContentType(msgProperties);
				content = (StreamRepresentation) imageMessage.getContent(StreamRepresentation.class);
				input = content.getStream();
				bytes = StreamHelper.readContent(input);
				this.images.add(new DataContainer(contentId, filename, contentType, bytes));
			}
		}
	}
	/**
	 * Builds a multipart/related with the HTML body first, then each image as an inline part. An
	 * ident of "logo1" gives the Content-ID "<logo1>", which the HTML can reference as cid:logo1.
	 */
	private MimeMultipart buildRelatedPart() throws MessagingException {
		MimeMultipart relatedPart = new MimeMultipart("related");
		MimeBodyPart htmlBody = new MimeBodyPart();
		htmlBody.setDataHandler(new DataHandler(body));
		relatedPart.addBodyPart(htmlBody); // must be the first part of the "related" part for the whole related part
		for (DataContainer image : images) {
			MimeBodyPart imagePart = new MimeBodyPart();
			imagePart.setDisposition(Part.INLINE);
			String contentId = image.ident;
			if (contentId == null) {
				contentId = image.name;
			}
			imagePart.setContentID('<' + contentId + '>');
			imagePart.setFileName(image.name);
			imagePart.setDataHandler(new DataHandler(image));
			relatedPart.addBodyPart(imagePart);
		}
		return relatedPart;
	}
	/**
	 * Plain text is added before HTML because MIME readers prefer the last alternative they can
	 * show. With inline images present, the HTML side becomes the related multipart.
	 */
	private MimeMultipart buildAlternativePart() throws MessagingException {
		MimeMultipart altPart = new MimeMultipart("alternative");
		MimeBodyPart textBody = new MimeBodyPart();
		textBody.setDataHandler(new DataHandler(alternative));
		MimeBodyPart htmlBody = new MimeBodyPart();
		if (!images.isEmpty()) {
			// we have inline images and alternative body
			MimeMultipart relatedPart = buildRelatedPart();
			htmlBody.setContent(relatedPart);
		} else {
			htmlBody.setDataHandler(new DataHandler(body));
		}
		altPart.addBodyPart(textBody);
		altPart.addBodyPart(htmlBody);
		return altPart;
	}
	/**
	 * Makes the same layout choice as the no-attachment branch of buildMessage, but wraps the
	 * result in a body part so it can be the first part of a mixed multipart.
	 */
	private MimeBodyPart buildMainBodyPart() throws MessagingException {
		MimeBodyPart mainPart = new MimeBodyPart();
		if (alternative != null) {
			MimeMultipart altPart = buildAlternativePart();
			mainPart.setContent(altPart);
		} else if (!images.isEmpty()) {
			// we have inline images
			MimeMultipart relatedPart = buildRelatedPart();
			mainPart.setContent(relatedPart);
		} else {
			mainPart.setDataHandler(new DataHandler(body));
		}
		return mainPart;
	}
	/**
	 * Example: HTML, plain text, one image and one attachment give mixed[alternative[text,
	 * related[html, image]], attachment]. With no attachments, the inner layout becomes the
	 * message content directly.
	 */
	public MimeMessage buildMessage() throws EpiBaseException {
		try {
			if (attachments.size() > 0) {
				MimeMultipart multiPart = new MimeMultipart("mixed");
				MimeBodyPart mainPart = buildMainBodyPart();
				multiPart.addBodyPart(mainPart);
				for (DataContainer attachment : attachments) {
					MimeBodyPart attachmentPart = new MimeBodyPart();
					attachmentPart.setDisposition(Part.ATTACHMENT);
					// An attachment without a name gets no file name parameter.
					if (attachment.name != null) {
						attachmentPart.setFileName(attachment.name);
					}
					attachmentPart.setDataHandler(new DataHandler(attachment));
					multiPart.addBodyPart(attachmentPart);
				}
				message.setContent(multiPart);
			} else {
				if (alternative != null) {
					MimeMultipart altPart = buildAlternativePart();
					message.setContent(altPart);
				} else if (!images.isEmpty()) {
					// we have inline images
					MimeMultipart relatedPart = buildRelatedPart();
					message.setContent(relatedPart);
				} else {
					message.setDataHandler(new DataHandler(body));
				}
			}
			// saveChanges updates headers such as Content-Type to match the content just set.
			message.saveChanges();
		} catch (ParseException e) {
			throw new ConfigurationException(e);
		} catch (MessagingException e) {
			throw new TechnicalException(e, true);
		}
		return message;
	}
	@Override
	public void addAttachment(String name, String contentType, byte[] content) throws Exception {
		// Stored without an ident and used only when buildMessage adds the mixed parts.
		this.attachments.add(new DataContainer(name, contentType, content));
	}
	@Override
	public void setDescription(String description) throws MessagingException {
		message.setDescription(description);
	}
	@Override
	public void setFrom(InternetAddress senderAddress) throws Exception {
		message.setFrom(senderAddress);
	}
	@Override
	public void setSubject(String subjectText) throws Exception {
		String charsetName = "UTF-8";
		// Encoding the subject as UTF-8 lets non-ASCII text survive in the header.
		message.setSubject(subjectText, charsetName);
	}
	@Override
	public void setRecipients(javax.mail.Message.RecipientType type, InternetAddress[] receiverAdresses) throws Exception {
		message.setRecipients(type, receiverAdresses);
	}
	@Override
	public boolean isSet(Flags.Flag flag) throws EpiBaseException {
		try {
			return message.isSet(flag);
		} catch (MessagingException e) {
			throw new TechnicalException(e, true);
		}
	}
	@Override
	public void setFlag(Flags.Flag flag, boolean value) throws EpiBaseException {
		try {
			message.setFlag(flag, value);
		} catch (MessagingException e) {
			throw new TechnicalException(e, true);
		}
	}
	/**
	 * Returns the same object as getMessage; it only holds assembled content after buildMessage
	 * has run.
	 */
	@Override
	public MimeMessage getMimeMessage() {
		return message;
	}
}
