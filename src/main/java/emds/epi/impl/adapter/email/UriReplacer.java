/*
 * Rewrites image references in an HTML message body. Each regex match's first group is read as a
 * content ID, looked up in the properties recorded for the image and attachment parts, and swapped
 * for text built from a parameter pattern. The Message-level replace works in four steps: it
 * records every part that has both Content-ID and Content-Type, rewrites the decoded body, and
 * stamps each generated URI onto the matching part under VMURI, moving matched attachments into
 * the image list. It then rebuilds the message with the same type and properties. Generated URIs
 * are cached by full and short image ID, so one instance carries state from one call to the next.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.util.ResourceHelper;
import emds.util.MimeHelper;
import emds.util.ParameterParser;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.namespace.QName;

public class UriReplacer {
	private static Logger logger = Logger.getLogger("emds.runtime.email");
	public static final String VMURI = "Valuemation-URL";
	/**
	 * Group 1 of each match must capture the content ID; matching ignores case, and ^ and $ apply
	 * to each line.
	 */
	private Pattern imgPattern;
	/**
	 * Filled in by buildText from the properties map to produce each replacement URI.
	 */
	private ParameterParser replacementPattern;
	/**
	 * Pattern parameters shared across matches: TS is set once per body, CNT once per match, and
	 * TYP, FILENAME and IDX once per resolved image.
	 */
	private Map<String, Object> properties;
	/**
	 * Holds a copy of each part's properties plus a 1-based Index, keyed by the image ID with
	 * angle brackets or cid: removed; imagePropertiesByShortId keys the same maps by the part
	 * before '@'.
	 */
	private Map<String, Map<String, String>> imageProperties;
	/**
	 * URIs already built, so a repeated content ID reuses its first URI, including the CNT it got
	 * then.
	 */
	private Map<String, String> vmUris;
	private Map<String, Map<String, String>> imagePropertiesByShortId;
	private Map<String, String> vmUrisByShortId;

	public UriReplacer(String regexPattern, String replacementPatternText) throws ConfigurationException {
		this.imgPattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		this.replacementPattern = new ParameterParser(replacementPatternText);
		this.properties = new HashMap<>();
		this.imageProperties = new HashMap<>();
		this.vmUris = new HashMap<>();
		this.imagePropertiesByShortId = new HashMap<>();
		this.vmUrisByShortId = new HashMap<>();
	}

	/**
	 * Named entities the decoder accepts; any other name is dropped with a warning.
	 */
	private static Map<String, Character> entityRefMap;

	static {
		entityRefMap = new HashMap<>();

		entityRefMap.put("lt", '<');
		entityRefMap.put("gt", '>');
		entityRefMap.put("amp", '&');
		entityRefMap.put("quot", '"');
		entityRefMap.put("apos", '\'');
	}

	/**
	 * Decodes the five named entities plus decimal and hex character references and copies other
	 * text unchanged, so "a&amp;b&#65;" becomes "a&bA". A text without '&' is returned as it is.
	 */
	public static String replaceHTMLEntityReferences(String text) {
		int refidx = text.indexOf('&');
		if (refidx < 0) {
			return text;
		}
		int tlen = text.length();
		StringBuilder builder = new StringBuilder(tlen);
		int lastIndex = 0;
		while (refidx >= 0) {
			if (refidx > lastIndex) {
				builder.append(text, lastIndex, refidx);
			}
			// lastIndex points at the '&', so an early break leaves the reference for the tail
			// copy below.
			lastIndex = refidx;
			if (++refidx >= tlen) { // & at end of string
				break;
			}
			char ch = text.charAt(refidx);
			if (ch != '#') { // <&named;>
				int endIndex = text.indexOf(';', refidx);
				// An immediate ';', as in "&;", fails this test and is handled like a missing
				// semicolon.
				if (endIndex > refidx) {
					String ref = text.substring(refidx, endIndex);
					Character replacement = entityRefMap.get(ref);
					if (replacement != null) {
						builder.append(replacement.charValue());
					} else {
						// The unknown reference is not copied, so for example "&nbsp;" disappears
						// from the output.
						logger.warning("unknown entity reference &" + ref + ';');
					}
					lastIndex = endIndex + 1;
				} else {
					logger.warning("unknown entity reference in " + text);
					// With no ';' the '&' is kept literally and scanning resumes right after it.
					builder.append('&');
					lastIndex = refidx;
				}
				refidx = text.indexOf('&', lastIndex);
				continue;
			}
			// <&#123;> <&#x0123;>
			refidx++;
			// refidx now sits after '#'; the radix starts as decimal, and an 'x' switches it to
			// hex and is skipped.
			int bias = 10;
			if (refidx >= tlen) {
				break;
			}
			ch = text.charAt(refidx);
			if (ch == 'x') { // hex
				bias = 16;
				refidx++;
			}
			int endIndex = text.indexOf(';', refidx);
			if (endIndex > refidx) {
				String num = text.substring(refidx, endIndex);
				int value = Integer.parseInt(num, bias);
				// The parsed value is cast to a single char, so "&#x41;" yields 'A'.
				char vchar = (char) value;
				builder.append(vchar);
				lastIndex = endIndex + 1;
			} else { // no ;
				logger.warning("unknown entity reference in " + text);
				// Without a ';' the prefix "&#" or "&#x" is copied literally and scanning
				// continues after it.
				builder.append(text, lastIndex, refidx);
				lastIndex = refidx;
			}
			refidx = text.indexOf('&', lastIndex);
		}
		if (lastIndex < tlen) { // still to do
			builder.append(text, lastIndex, tlen);
		}
		return builder.toString();
	}

	/**
	 * Strips one wrapper: "<a1@host>" and "cid:a1@host" both give "a1@host", and other text is
	 * returned as it is. A leading '<' with no closing '>' only loses the '<'.
	 */
	private static String getImageId(String contentId) {
		if (contentId.startsWith("<")) { // with < at start
			contentId = contentId.substring(1);
			if (contentId.endsWith(">")) { // with > at end
				contentId = contentId.substring(0, contentId.length() - 1);
			}
		} else if (contentId.startsWith("cid:")) { // cid: URL
			contentId = contentId.substring(4);
		}
		return contentId;
	}

	/**
	 * Keeps the part before the first '@', so "a1@host" gives "a1"; text with no '@', or one
	 * starting with '@', is returned whole.
	 */
	private static String getShortImageId(String imageId) {
		int atidx = imageId.indexOf('@');
		if (atidx < 1) { // no @ found, or @ at start
			return imageId;
		}
		return imageId.substring(0, atidx);
	}

	/**
	 * Stores one copy of the part's properties under both the full and the short ID, adding Index
	 * as msgIdx + 1 (index 0 becomes "1"). A later part with the same ID replaces the earlier
	 * entry.
	 */
	public void addImageProperties(String contentId, MessageProperties properties, int msgIdx) {
		String sIndex = Integer.toString(msgIdx + 1);
		Map<String, String> props = new HashMap<>(properties.getUnmodifieableMap());
		props.put("Index", sIndex);
		String imageId = getImageId(contentId);
		this.imageProperties.put(imageId, props);
		String shortImageId = getShortImageId(imageId);
		this.imagePropertiesByShortId.put(shortImageId, props);
	}

	/**
	 * Uses the current time as the TS parameter and passes no attachment list.
	 */
	public Message replace(Message message, MessageList images) throws EpiBaseException, IOException {
		return this.replace(message, images, null, System.currentTimeMillis());
	}

	public Message replace(Message message, MessageList images, MessageList attachments) throws EpiBaseException, IOException {
		return this.replace(message, images, attachments, System.currentTimeMillis());
	}

	/**
	 * Parts lacking Content-ID or Content-Type are skipped, so getReplacement can never resolve
	 * them.
	 */
	private void browseImages(MessageList images, int msgCount) throws EpiBaseException {
		for (int msgIdx = 0; msgIdx < msgCount; msgIdx++) {
			Message image = images.get(msgIdx);
			MessageProperties imageProps = image.getProperties();
			String imageType = imageProps.get("Content-Type");
			String contentId = imageProps.get("Content-ID");
			if ((contentId == null) || (imageType == null)) {
				continue;
			}
			this.addImageProperties(contentId, imageProps, msgIdx);
		}
	}

	/**
	 * Runs after the body has been rewritten, when vmUris holds the URIs built for the matched
	 * IDs. Returns the positions of the stamped parts in ascending order.
	 */
	private List<Integer> setVMURI2ImageProps(MessageList images, int msgCount) throws EpiBaseException {
		List<Integer> messageIndexes = new ArrayList<>(msgCount);
		for (int msgIdx = 0; msgIdx < msgCount; msgIdx++) {
			Message image = images.get(msgIdx);
			MessageProperties imageProps = image.getProperties();
			String contentId = imageProps.get("Content-ID");
			if (contentId == null) {
				continue;
			}
			String imageId = getImageId(contentId);
			String vmURI = this.vmUris.get(imageId);
			if (vmURI == null) {
				String shortImageId = getShortImageId(imageId);
				vmURI = this.vmUrisByShortId.get(shortImageId);
			}
			if (vmURI != null) {
				imageProps.put(VMURI, vmURI);
				messageIndexes.add(Integer.valueOf(msgIdx));
			}
		}
		return messageIndexes;
	}

	/**
	 * images and attachments are changed in place: their parts gain a VMURI property, and
	 * referenced attachments move into images.
	 */
	public Message replace(Message message, MessageList images, MessageList attachments, long timestampMillis) throws EpiBaseException,
			IOException {
		int imgCount = images.size();
		// Must come before the body rewrite, because getReplacement only finds parts recorded
		// here.
		this.browseImages(images, imgCount);
		int attCount = 0;
		if (attachments != null) {
			attCount = attachments.size();
			this.browseImages(attachments, attCount);
		}
		MessageProperties msgProps = message.getProperties();
		String contentTypeText = MimeHelper.getContentType(msgProps);
		String charset = MimeHelper.getCharset(contentTypeText);
		// The same charset decodes the body here and encodes the rewritten body below, so the
		// bytes keep matching the declared content type.
		if (charset == null) {
			charset = "ISO-8859-1";
		}
		InputStream input = ((StreamRepresentation) message.getContent(StreamRepresentation.class)).getStream();
		String original = StreamHelper.readTextContent(input, charset);
		String replaced = this.replace(original, timestampMillis);
		// Only the VMURI stamping matters for image parts; the returned indexes are used just for
		// attachments.
		this.setVMURI2ImageProps(images, imgCount);
		List<Integer> imageIndexes = null;
		if ((attachments != null) && (attCount > 0)) {
			imageIndexes = this.setVMURI2ImageProps(attachments, attCount);
		}
		// Referenced attachments are appended to images together with their list entry properties.
		if ((imageIndexes != null) && (!imageIndexes.isEmpty())) {
			for (Integer imageIndexObj : imageIndexes) {
				int msgIdx = imageIndexObj.intValue();
				Map<String, String> entryProps = attachments.getProperties(msgIdx);
				Message referencedAttachment = attachments.get(msgIdx);
				images.add(referencedAttachment, entryProps);
			}
			// When every attachment is referenced, the list is cleared in one call.
			if (imageIndexes.size() == attCount) {
				attachments.deleteAll(attachments.searchAll(null));
			} else {
				// Indexes are ascending and each delete shifts later entries down, so delCnt
				// corrects for that: indexes 1 and 3 delete entry 1 and then entry 2.
				int delCnt = 0;
				for (Integer imageIndexObj : imageIndexes) {
					int msgIdx = imageIndexObj.intValue();
					attachments.deleteEntry(msgIdx - delCnt);
					delCnt++;
				}
			}
		}
		QName msgTypeName = message.getMessageType();
		boolean optimizeForMassData = message.isMassData();
		// The rebuilt message keeps the original type, mass-data flag, properties and content type
		// header; only the body bytes differ.
		input = new ByteArrayInputStream(replaced.getBytes(charset));
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		Map<String, String> newProps = new HashMap<>(msgProps.getUnmodifieableMap());
		BinaryMessageBuilder builder = msgStore.getMessageBuilder(
				msgTypeName,
				newProps,
				BinaryMessageBuilder.class,
				optimizeForMassData);
		try {
			builder.loadBinaryMessage(contentTypeText, input);
			return builder.getMessage();
		} finally {
			// The builder is closed even when loading fails; the message is taken from it before
			// closing.
			ResourceHelper.close(builder);
		}
	}

	/**
	 * Escapes only '&' and '<' for use inside an attribute, so "a?x=1&y=2" becomes
	 * "a?x=1&amp;y=2".
	 */
	public static String getHTMLAttributeText(String uri) {
		int len = uri.length();
		StringBuilder builder = new StringBuilder(len + 30);
		for (int idx = 0; idx < len; idx++) {
			char ch = uri.charAt(idx);
			if (ch == '&') {
				builder.append("&amp;");
			} else if (ch == '<') {
				builder.append("&lt;");
			} else {
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * Looks up in this order: cached URI by full ID, properties by full ID, cached URI by short
	 * ID, properties by short ID. If nothing matches, the decoded cid is returned so the reference
	 * stays as it was.
	 */
	public String getReplacement(String cid) {
		String imageId = getImageId(cid);
		String vmURI = this.vmUris.get(imageId);
		if (vmURI != null) {
			return vmURI;
		}
		String shortImageId = getShortImageId(imageId);
		Map<String, String> imageProps = this.imageProperties.get(imageId);
		if (imageProps == null) {
			logger.warning("no image found for image id " + imageId);
			logger.warning("try with " + shortImageId);
			vmURI = this.vmUrisByShortId.get(shortImageId);
			if (vmURI != null) {
				return vmURI;
			}
			imageProps = this.imagePropertiesByShortId.get(shortImageId);
			if (imageProps == null) {
				logger.warning("no image found for short image id " + shortImageId);
			}
		}
		if (imageProps == null) {
			return cid;
		}
		// Clears the previous image's values so that a missing FILENAME or type does not carry
		// over into this URI.
		this.properties.keySet().removeAll(List.of("TYP", "FILENAME", "IDX"));
		String imageType = imageProps.get("Content-Type");
		try {
			// Only the subtype goes into TYP, so "image/png" gives "png"; an unparsable type
			// leaves TYP unset.
			ContentType type = new ContentType(imageType);
			imageType = type.getSubType();
			if (imageType != null) {
				this.properties.put("TYP", imageType);
			}
		} catch (ParseException e) {
			// ignore
		}
		String fileName = imageProps.get("FILENAME");
		if (fileName != null) {
			this.properties.put("FILENAME", fileName);
		}
		String index = imageProps.get("Index");
		if (index != null) {
			this.properties.put("IDX", index);
		}
		vmURI = this.replacementPattern.buildText(this.properties);
		// Cached under both IDs so that later matches of either form reuse this URI.
		this.vmUris.put(imageId, vmURI);
		this.vmUrisByShortId.put(shortImageId, vmURI);
		return vmURI;
	}

	/**
	 * Rewrites each regex match by replacing only the group-1 span; the text before and after that
	 * span inside the match is kept.
	 */
	public String replace(String htmlText, long timestampMillis) {
		this.properties.put("TS", Long.valueOf(timestampMillis));
		StringBuffer sb = new StringBuffer(htmlText.length() + 200);
		Matcher matcher = this.imgPattern.matcher(htmlText);
		int cnt = 0;
		while (matcher.find()) {
			cnt++;
			String img = matcher.group();
			String cid = matcher.group(1);
			int startidx = matcher.start();
			// Group offsets are absolute, so they are shifted by the match start to index into
			// img.
			String start = img.substring(0, matcher.start(1) - startidx);
			String rest = img.substring(matcher.end(1) - startidx);
			this.properties.put("CNT", Integer.valueOf(cnt));
			// Decoded before lookup because a cid inside HTML may contain entities such as &amp;.
			cid = replaceHTMLEntityReferences(cid);
			String replacement = this.getReplacement(cid);
			replacement = getHTMLAttributeText(replacement);
			String imgTag = start + replacement + rest;
			// quoteReplacement stops '$' and '\' in the URI from being read as group references;
			// appendReplacement here takes a StringBuffer.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(imgTag));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
