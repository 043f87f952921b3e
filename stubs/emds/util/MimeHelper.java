// Stand-in for the platform's emds.util.MimeHelper.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.MessageProperties;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Content types of messages.
 */
public class MimeHelper {
	/** The message's Content-Type property, or null. */
	public static String getContentType(MessageProperties properties) throws EpiBaseException {
		return properties == null ? null : properties.get("Content-Type");
	}

	/** The charset parameter of a content type, or null. */
	public static String getCharset(String contentType) {
		if (contentType == null) {
			return null;
		}
		try {
			return new ContentType(contentType).getParameter("charset");
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The content type to write a message in: the preferred type, else the message's own
	 * Content-Type, else the fallback, else application/octet-stream; with the charset, if given.
	 */
	public static ContentType inferContentType(String preferred, String charset, MessageProperties properties, String fallback)
			throws EpiBaseException {
		String type = preferred;
		if (type == null || type.isEmpty()) {
			type = getContentType(properties);
		}
		if (type == null || type.isEmpty()) {
			type = fallback;
		}
		if (type == null || type.isEmpty()) {
			type = "application/octet-stream";
		}
		try {
			ContentType contentType = new ContentType(type);
			if (charset != null) {
				contentType.setParameter("charset", charset);
			}
			return contentType;
		} catch (ParseException e) {
			throw new ConfigurationException("invalid content type " + type, e);
		}
	}
}
