/*
 * Polls a mail folder on a timer and turns each selected email into a fired event whose variables
 * carry the parsed mail. init reads the listener configuration, checks the move-folder names,
 * prepares the search filter, MIME patterns and deserializer chains, and creates the polling job;
 * start registers that job with the timer service, and each run calls doWork. A run opens the
 * folder read-write, rebuilds the search term and handles up to maxEventCount mails. For each mail
 * it builds header, body, alternative body, images, attachments and optional raw bytes, publishes
 * the event, then copies the mail to the success or error folder if configured and flags it
 * deleted. The folders are released after every run, and the success and failure counters feed
 * getState.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerHelper;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;
import emds.epi.impl.adapter.comon.InboundStreamChain;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.email.impl.EmailConnectionFactory;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailSearchTerm;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.timer.SynchronizedTimerJob;
import emds.epi.impl.timer.TimerJobIDGenerator;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.DynamicParameterCallback;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.MimeTypePattern;
import emds.util.ParameterParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.xml.namespace.QName;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;

public class EmailListener extends EmailChannel implements InboundChannel {

	/**
	 * Set by init from the channel passed in, which must be an EmailListenerConfig or the cast in
	 * init fails.
	 */
	private EmailListenerConfig config;
	/**
	 * A null value makes searchMessages fetch every message in the folder; otherwise it is the
	 * filter parsed in init or rebuilt by buildSearchTerm.
	 */
	private MailSearchTerm searchTerm;
	/**
	 * Non-null only when the filter contains global-variable placeholders; then the search term is
	 * resolved again on each poll.
	 */
	private ParameterParser parameterParser;
	private MimeTypePattern multipartType;
	private MimeTypePattern multiMixedType;
	private MimeTypePattern multiAltType;
	private MimeTypePattern multiRelatedType;
	/**
	 * Decides which MIME part becomes the body; if it is an HTML type, images are collected and
	 * attachment handling changes in processMessage.
	 */
	private MimeTypePattern bodyTypePattern;
	private InboundStreamChain bodyStreamChain;
	/**
	 * The code treats null here as no alternative body being wanted.
	 */
	private MimeTypePattern alternativeBodyType;
	/**
	 * Created only when an alternative parser config exists; used for the alternative body instead
	 * of a stream chain.
	 */
	private MessageDeSerializer alternativeBodyParser;
	/**
	 * A null value turns attachment parsing off in processMessage.
	 */
	private MimeTypePattern attTypePattern;
	private InboundStreamChain attStreamChain;
	
	private TimerService timerService;

	/**
	 * The same instance is registered in start and unregistered by its identifier in stop, so both
	 * must see one job.
	 */
	private TimerJob timerJob;
	private PeriodicallyTimerBase timer;

	/**
	 * Must be assigned through assignEventPublisher before the first poll, since doWork publishes
	 * every recognized mail through it.
	 */
	private EventPublisher publisher;

	/**
	 * Open only during one polling run: set in initConnection and cleared in releaseConnection.
	 */
	private MailFolder folder;
	private MessageSerializerFactory serializerFactory;

	/**
	 * Guards start, stop and reConfigure so that repeated calls do not register or unregister the
	 * timer twice.
	 */
	private boolean isRunning;
	private Date startedAt;
	private int successfulMessages;
	private int failedMessages;
	/**
	 * Upper limit of events published in one polling run.
	 */
	private int maxEventCount;
	/**
	 * Looked up only when moving on success is configured; otherwise stays null.
	 */
	private MailFolder successFolder;
	private MailFolder errorFolder;
	private KpiChannelManager kpiManager = null;
	
	/**
	 * Timer callback that runs one polling pass through doWork; as an inner class it works on this
	 * listener's state.
	 */
	private class EmailPollingJob implements TimerJob {

		private static final long serialVersionUID = 1L;
		/**
		 * Generated once per job with the "EMAIL_POLLING_" prefix; stop uses it to unregister the
		 * job.
		 */
		String ID = TimerJobIDGenerator.generateID("EMAIL_POLLING_");

		EmailPollingJob() {
		}

		@Override
		public void execute() throws EpiBaseException {
			doWork();
		}

		@Override
		public String getIdentifier() {
			return ID;
		}

		@Override
		public String getDescription() {
			return "Email listener job";
		}

		@Override
		public boolean reExecuteOnError() {
			// Reports that a failed run should not be re-executed.
			return false;
		}

		@Override
		public boolean isBoundToOriginalNode() {
			return false;
		}

		@Override
		public String inferTargetNode() {
			return null;
		}

		@Override
		public boolean isGloballyUniqueTimer() {
			return true;
		}

	}

	/**
	 * Hilfsfunktion, um Email-Verbindungsobjekte auszurollen
	 *
	 * @param forUpdate
	 * @throws EpiBaseException
	 */
	public void initConnection(boolean forUpdate) throws EpiBaseException {
		NamedReference<Credential> userRef = config.getUserRef();
		EmailConnectionFactory connectionFactory = getConnectionFactory();
		EmailServer emailServer = getEmailServer();

		int openMode;
		try {
			this.folder = connectionFactory.getFolder(userRef, emailServer.getFolder(), emailServer.getMailbox());
			openMode = forUpdate ? Folder.READ_WRITE : Folder.READ_ONLY;
		} catch (EpiBaseException e) {
			lastError = e.getLocalizedMessage();
			throw e;
		}

		this.folder.open(openMode);
		if (config.isMoveOnSuccess()) {
			this.successFolder = connectionFactory.getFolder(config.getUserRef(), config.getSuccessFolder(),
					emailServer.getMailbox());
		}
		if (config.isMoveOnError()) {
			this.errorFolder = connectionFactory.getFolder(config.getUserRef(), config.getErrorFolder(),
					emailServer.getMailbox());
		}
	}

	/**
	 * Releases each folder that is non-null and then clears all three, so it is safe after
	 * initConnection failed halfway and each run starts with fresh folders.
	 */
	public void releaseConnection() throws EpiBaseException {
		EmailConnectionFactory connectionFactory = getConnectionFactory();
		if (folder != null) {
			connectionFactory.release(folder);
		}
		if (this.successFolder != null) {
			connectionFactory.release(successFolder);
		}
		if (this.errorFolder != null) {
			connectionFactory.release(errorFolder);
		}
		folder = null;
		successFolder = null;
		errorFolder = null;
	}

	@Override
	public void init(Channel channelConfig) throws EpiBaseException {
		// The config is cast and stored before anything else, because the rest of init reads all
		// settings from it.
		this.config = (EmailListenerConfig) channelConfig;
		super.init(channelConfig);
		
		kpiManager = KpiChannelFactory.getOrInit(channelConfig);

		TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);
		// The timer service is looked up with VOLATILE quality of service.
		this.timerService = timerFactory.lookupService(QualityOfService.VOLATILE);
		this.serializerFactory = MessageSerializerFactoryImpl.getInstance();

		// A move target must be named when moving is on; for example moveOnSuccess with an empty
		// success folder name throws a ConfigurationException, and the listener is not configured.
		if (config.isMoveOnSuccess()) {
			String folderName = config.getSuccessFolder();
			if ((folderName == null) || (folderName.length() == 0)) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.folder_name_for_success_action_is_empty"));
			}
		}
		if (config.isMoveOnError()) {
			String folderName = config.getErrorFolder();
			if ((folderName == null) || (folderName.length() == 0)) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.folder_name_for_error_action_is_empty"));
			}
		}

		String mailFilterString = this.config.getEmailFilter();

		// Placeholders have the form "$(/globalVar/...)". Without any, the filter is parsed once
		// here and the parser is dropped, so buildSearchTerm keeps returning this fixed term.
		parameterParser = new ParameterParser("$(/globalVar/", ")", mailFilterString);
		if (!parameterParser.hasParameters()) {
			// wir können das SearchTerm direkt setzen
			parameterParser = null;
			EmailConnectionFactory connectionFactory = getConnectionFactory();
			searchTerm = connectionFactory.parseSearchString(mailFilterString);
		}

		multipartType = MimeTypePattern.parsePattern("multipart/*");
		multiMixedType = MimeTypePattern.parsePattern("multipart/mixed");
		multiAltType = MimeTypePattern.parsePattern("multipart/alternative");
		multiRelatedType = MimeTypePattern.parsePattern("multipart/related");
		this.bodyTypePattern = MimeTypePattern.parsePattern(config.getBodyType());
		this.alternativeBodyType = MimeTypePattern.parsePattern(this.config.getAlternativeBodyType());
		String scenarioID = config.getProcessScenarioID();
		
		// Both chains wrap a deserializer built for the process scenario together with the
		// configured stream steps; the attachment chain below follows the same pattern.
		MessageDeSerializer deserializer = this.serializerFactory.createMessageDeSerializer(scenarioID, config.getBodyDeserializerConfig());
		this.bodyStreamChain = new InboundStreamChain(deserializer, config.getBodyStreamSteps(), config);
		MessageSerializationConfig textParserConfig = config.getAlternativeBodyParserConfig();
		if (textParserConfig != null) {
			this.alternativeBodyParser = serializerFactory.createMessageDeSerializer(scenarioID, textParserConfig);
		}

		this.attTypePattern = MimeTypePattern.parsePattern(config.getAttachmentsType());
		deserializer = this.serializerFactory.createMessageDeSerializer(scenarioID, config.getAttDeserializerConfig());
		this.attStreamChain = new InboundStreamChain(deserializer, config.getAttStreamSteps(), config);

		// A new job, with a new identifier, is created on every init, so reConfigure registers a
		// different job after stopping the old one.
		this.timerJob = new EmailPollingJob();
		this.timer = config.getTiming();

		this.maxEventCount = config.getMaxEventCount();
	}

	private MailMessage[] searchMessages() throws EpiBaseException {
		if (searchTerm == null) {
			return this.folder.getMessages();
		} else {
			return this.folder.search(searchTerm);
		}
	}

	/**
	 * Collects all headers of a part into a map; a header that appears more than once keeps only
	 * its last value. The Content-Type name is normalized so any spelling, such as "content-type",
	 * is stored under "Content-Type".
	 */
	private Map<String, String> readPartHeaders(MimePart part) throws MessagingException {
		@SuppressWarnings("unchecked")
		Enumeration<Header> headers = part.getAllHeaders();
		Map<String, String> props = new HashMap<>();
		while (headers.hasMoreElements()) {
			Header header = headers.nextElement();
			String headerName = header.getName();
			if ("Content-Type".equalsIgnoreCase(headerName)) {
				// der Content type Header steht in diversen Schreibweisen im Raum
				headerName = "Content-Type";
			}
			execLogger.info("Header " + headerName + ":" + header.getValue());
			props.put(headerName, header.getValue());
		}
		return props;
	}

	/**
	 * Reads the part with a plain deserializer; used for the alternative body. The part stream is
	 * closed in every case.
	 */
	private Message parseMessagePart(MimePart part, MessageDeSerializer deserializer)
			throws IOException, MessagingException, EpiBaseException {
		Map<String, String> msgProps = readPartHeaders(part);
		InputStream in = part.getInputStream();
		try {
			return deserializer.createMessageFromStream(in, msgProps, this.qosLevel.isOptimizeForMassdata());
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the part through a stream chain with headers given by the caller, so attachments can
	 * pass extra entries such as FILENAME.
	 */
	private Message parseMessagePart(MimePart part, Map<String, String> msgProps, InboundStreamChain inboundStreamChain)
			throws IOException, MessagingException, EpiBaseException {
		InputStream in = part.getInputStream();
		try {
			return inboundStreamChain.readMessageFromStream(in, msgProps, this.qosLevel.isOptimizeForMassdata(), null);
		} finally {
			in.close();
		}
	}

	/**
	 * kopiert die Mail in den Zielordner
	 *
	 * @param message
	 * @param target
	 * @return true, wenn der vorgang erfolgreich war
	 */
	private boolean moveMessage(MailMessage message, MailFolder target) {
		try {
			this.folder.copyMessages(new MailMessage[] { message }, target);
			return true;
		} catch (EpiBaseException e) {
			super.setError(e.getMessage());
			return false;
		}
	}

	/**
	 * A null address array adds nothing; each address becomes one element, in Unicode form for
	 * internet addresses and via toString otherwise.
	 */
	private void addAddress(MessageConstructor constructor, QName element, Address[] addresses) throws EpiBaseException {
		if (addresses == null) {
			return;
		}
		for (Address address : addresses) {
			String textAddress;
			if (address instanceof InternetAddress) {
				InternetAddress internetAddress = (InternetAddress) address;
				textAddress = internetAddress.toUnicodeString();
			} else {
				textAddress = address.toString();
			}
			constructor.addSimpleElement(element, textAddress);
		}

	}

	/**
	 * Decodes MIME encoded-words; on an unknown charset it logs a warning and returns the raw
	 * value.
	 */
	private static String decodeHeader(String headerName, String value) {
		try {
			return MimeUtility.decodeText(value);
		} catch (UnsupportedEncodingException e) {
			execLogger.warning("failed to decode mime Header '" + headerName + "' with value " + value);
			return value;
		}
	}

	/**
	 * Same decoding as decodeHeader, only with a different log text.
	 */
	private static String decode(String itemName, String value) {
		try {
			return MimeUtility.decodeText(value);
		} catch (UnsupportedEncodingException e) {
			execLogger.warning("failed to decode " + itemName + " with value " + value);
			return value;
		}
	}

	/**
	 * baut ein Headermessage auf, welches nur Mail Records enthält
	 *
	 * @param emailMessage
	 * @return
	 * @throws EpiBaseException
	 * @throws MessagingException
	 */
	private Message buildHeaderMessage(MimeMessage emailMessage) throws EpiBaseException, MessagingException {

		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
				MessageStore.class);
		String namespace = "urn:emds:mail";
		MessageConstructor conBuilder = messageStore.getMessageBuilder(new QName(namespace, "mail"), null,
				MessageConstructor.class, qosLevel.isOptimizeForMassdata());
		BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
		conBuilder.setNamespaceContext(namespaces);

		try {
			@SuppressWarnings("unchecked")
			Enumeration<Header> headers = emailMessage.getAllHeaders();

			QName qHeader = new QName(namespace, "Header");
			QName qName = new QName(namespace, "name");
			QName qValue = new QName(namespace, "value");

			QName qReplyTo = new QName(namespace, "ReplyTo");
			QName qRecipients = new QName(namespace, "Recipient");
			QName qFrom = new QName(namespace, "From");
			QName qSubject = new QName(namespace, "Subject");

			while (headers.hasMoreElements()) {

				Header header = headers.nextElement();
				String headerName = header.getName();
				String value = header.getValue();

				value = decodeHeader(headerName, value);

				conBuilder.createElement(qHeader, null);

				conBuilder.addSimpleElement(qName, headerName);
				conBuilder.addSimpleElement(qValue, value);

				conBuilder.closeElement();
			}

			// A TechnicalException while adding one address group is logged as a warning and the
			// next group is still added.
			try {
				addAddress(conBuilder, qReplyTo, emailMessage.getReplyTo());
			} catch (TechnicalException e) {
				execLogger.log(Level.WARNING, "could not retrieve reply address", e);
			}
			try {
				addAddress(conBuilder, qRecipients, emailMessage.getAllRecipients());
			} catch (TechnicalException e) {
				execLogger.log(Level.WARNING, "could not retrieve recipients", e);
			}
			try {
				addAddress(conBuilder, qFrom, emailMessage.getFrom());
			} catch (TechnicalException e) {
				execLogger.log(Level.WARNING, "could not retrieve sender address", e);
			}

			String subject = emailMessage.getSubject();
			if (subject != null) {
				subject = decodeHeader("subject", subject);
				conBuilder.addSimpleElement(qSubject, subject);
			}
			return conBuilder.getMessage();
		} finally {
			// The builder is closed in finally, after getMessage has produced the result.
			conBuilder.close();
		}
	}

	/**
	 * Depth-first search over all parts; the loop stops at the first match, so an earlier part
	 * wins over later ones.
	 */
	private static MimeBodyPart searchBodyPart(MimeTypePattern pattern, MimeMultipart bodyMulti)
			throws MessagingException, IOException {
		MimeBodyPart result = null;
		for (int i = 0; (i < bodyMulti.getCount()) && (result == null); i++) {
			MimeBodyPart part = (MimeBodyPart) bodyMulti.getBodyPart(i);
			result = searchBodyPart(pattern, part);
		}
		return result;
	}

	/**
	 * Tests the part itself before descending into nested multipart content. Example: for
	 * text/plain then text/html inside multipart/alternative with pattern "text/html", the first
	 * part fails and has no multipart content, and the second part is returned.
	 */
	private static MimeBodyPart searchBodyPart(MimeTypePattern pattern, MimeBodyPart bodyPart)
			throws MessagingException, IOException {
		if (pattern.matches(bodyPart.getContentType())) {
			return bodyPart;
		} else {
			Object content = bodyPart.getContent();
			if (content instanceof MimeMultipart) {
				MimeBodyPart result = searchBodyPart(pattern, (MimeMultipart) content);
				if (result != null) {
					return result;
				}
			}
			return null;
		}
	}

	/**
	 * Returns the given multipart if it is multipart/related, otherwise the first related
	 * multipart found depth-first in nested parts, or null.
	 */
	private MimeMultipart searchRelated(MimeMultipart multiPart) throws MessagingException, IOException {
		if (multiRelatedType.matches(multiPart.getContentType())) {
			return multiPart;
		} else {
			MimeMultipart result = null;
			for (int i = 0; (i < multiPart.getCount()) && (result == null); i++) {
				MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(i);
				Object content = part.getContent();
				if (content instanceof MimeMultipart) {
					result = searchRelated((MimeMultipart) content);
				}
			}
			return result;
		}
	}

	/**
	 * Part 0 is treated as the body and skipped. addCount is the position in the result list, so
	 * properties land on the right entry: with parts body, image, PDF where only the PDF matches,
	 * the PDF sits at idx 2 but gets list index 0.
	 */
	private void getAttachments(MessageList attachments, MimeMultipart multipart)
			throws EpiBaseException, MessagingException, IOException {
		if (multipart == null) {
			return;
		}
		int count = multipart.getCount();
		int addCount = 0;
		for (int idx = 1; idx < count; idx++) {
			MimeBodyPart attPart = (MimeBodyPart) multipart.getBodyPart(idx);
			if (attTypePattern.matches(attPart.getContentType())) {
				String filename = getAttachmentFileName(attPart, idx);
				Map<String, String> attProps = readPartHeaders(attPart);
				if (filename != null) {
					// The decoded file name goes both into the part's own headers and onto the
					// list entry as FILENAME.
					filename = decode("filename", filename);
					attProps.put("FILENAME", filename);
				}
				Message attachment = parseMessagePart(attPart, attProps, attStreamChain);
				attachments.add(attachment);
				if (filename != null) {
					attachments.addProperty(addCount, "FILENAME", filename);
				}
				addCount++;
			}
		}

	}

	/**
	 * extrahiert den Namen des Anhangs. Wenn der Anhang keinen Namen hat, wird ein allgemeiner Name generiert
	 * 
	 * @param att ein MailAnhang
	 * @param idx ein freier Index für Anhänge ohne Namen
	 * @return der Dateiname
	 * @throws MessagingException
	 * @throws IOException
	 */
	private String getAttachmentFileName(MimeBodyPart att, int idx) throws MessagingException, IOException {
		
		String fileName = att.getFileName();
		if (fileName == null) {
			
			fileName = "unknown-attachment-" + idx;
			
			// wir versuchen es mit der Betreff Zeile des Anhangs
			Object content = att.getContent();
			if (content instanceof MimeMessage) {
				MimeMessage message = (MimeMessage) content;
				String subject = message.getSubject();
				if (subject != null && !subject.isEmpty()) {
					fileName = subject;
				}
			}
			
		}
		
		return fileName;
	}

	private void getImages(MessageList images, MimeMultipart multipart)
			throws EpiBaseException, MessagingException, IOException {
		MimeTypePattern imageTypePattern = MimeTypePattern.parsePattern("image/*");
		BinaryMessageDeSerializer imageReader = new BinaryMessageDeSerializer();
		int count = multipart.getCount();
		int addCount = 0;
		for (int idx = 1; idx < count; idx++) {
			MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(idx);
			if (imageTypePattern.matches(part.getContentType())) {
				String cid = part.getContentID();
				String filename = part.getFileName();
				Map<String, String> imageProps = readPartHeaders(part);
				if (filename != null) {
					imageProps.put("FILENAME", filename);
				}
				InputStream in = part.getInputStream();
				try {
					Message image = imageReader.createMessageFromStream(in, imageProps,
							this.qosLevel.isOptimizeForMassdata());
					images.add(image);
					if (cid != null) {
						images.addProperty(addCount, "Content-ID", cid);
					}
				} catch (Throwable e) {
					in.close();
					throw e;
				}
				addCount++;
				in.close();
			}
		}
	}

	/**
	 * Checks whether a body or alternative body can be found, with the same selection
	 * processMessage uses: multipart/alternative is searched as a whole, other multiparts only
	 * inside part 0, and a single-part mail by its own content type.
	 */
	public boolean checkContent(MimeMessage mimeMessage) throws MessagingException, IOException {
		
		String contentType = mimeMessage.getContentType();
		
		if (multipartType.matches(contentType)) {
			
			Object content = mimeMessage.getContent();
			if (!(content instanceof MimeMultipart)) {
				// Multipart content that is not a MimeMultipart is reported as an error and counts
				// as no match.
				super.setError("multipart message of type " + content.getClass().getName());
				return false;
			}
			MimeMultipart multipart = (MimeMultipart) content;

			if (multiAltType.matches(contentType)) {
			
				MimeBodyPart mainPart = searchBodyPart(this.bodyTypePattern, multipart);
				if (mainPart != null) {
					return true;
				}
				
				if (this.alternativeBodyType != null) {
					MimeBodyPart alternativeBodyPart = searchBodyPart(this.alternativeBodyType, multipart);
					if (alternativeBodyPart != null) {
						return true;
					}
				}
			} else {
				
				MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(0);
				MimeBodyPart mainPart = searchBodyPart(this.bodyTypePattern, bodyPart);
				if (mainPart != null) {
					return true;
				}
				
				if (this.alternativeBodyType != null) {
					MimeBodyPart alternativeBodyPart = searchBodyPart(this.alternativeBodyType, bodyPart);
					if (alternativeBodyPart != null) {
						return true;
					}
				}
			}
		} else {
			
			if (this.bodyTypePattern.matches(contentType)) {
				return true;
			}

			if (this.alternativeBodyType != null) {
				if (this.alternativeBodyType.matches(contentType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Fills the event variables from one mail: optional raw bytes first, then headers, unwrapping
	 * of signed or encrypted content, body selection, images and attachments.
	 */
	public void processMessage(VariableContainer resultVars, MimeMessage mimeMessage)
			throws EpiBaseException, MessagingException, IOException {
		MimeMultipart multipart = null;
		MimeMultipart relatedPart = null;
		String contentType = mimeMessage.getContentType();
		if (multipartType.matches(contentType)) {
			multipart = (MimeMultipart) mimeMessage.getContent();
		}
		Message rfc822Message = null;
		if (this.config.isRFC822MessageRequired()) {
			rfc822Message = buildRFC822Message(mimeMessage);
		}
		Message mailHeader = buildHeaderMessage(mimeMessage);
		MimePart mainPart = null;
		MimeBodyPart alternativeBodyPart = null;
		Object contentObject = mimeMessage;

		// For S/MIME the signed content replaces the outer message: pkcs7-mime passes the whole
		// message to SMIMESigned, multipart/signed passes its multipart. Parser errors are wrapped
		// in a TechnicalException.
		if (contentType.startsWith("multipart/signed") || mimeMessage.isMimeType("application/pkcs7-mime") || mimeMessage.isMimeType("application/x-pkcs7-mime")) {
			SMIMESigned smimeDecoder = null;
			try {
				if (mimeMessage.isMimeType("application/pkcs7-mime") || mimeMessage.isMimeType("application/x-pkcs7-mime")) {
					smimeDecoder = new SMIMESigned(mimeMessage);
				} else {
					smimeDecoder = new SMIMESigned(multipart);
				}
			} catch (CMSException | SMIMEException e) {
				throw new TechnicalException(e, false);
			}
			MimeBodyPart part = smimeDecoder.getContent();
			contentType = part.getContentType();
			contentObject = part;
			Object content = part.getContent();
			if (content instanceof MimeMultipart) {
				multipart = (MimeMultipart) content;
			} else {
				multipart = null;
			}
		}

		// For multipart/encrypted, part 0 is taken as content as is, without decrypting; this
		// needs a non-null multipart.
		if (contentType.startsWith("multipart/encrypted")) {
			MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(0);
			contentType = part.getContentType();
			contentObject = part;
			Object content = part.getContent();
			if (content instanceof MimeMultipart) {
				multipart = (MimeMultipart) content;
			} else {
				multipart = null;
			}
		}

		boolean parseAttachments = (this.attTypePattern != null);


		// With multipart/alternative all parts are searched; with another multipart only part 0,
		// so parts from index 1 never become the body; a single part, or the unwrapped part, is
		// itself the body without any type check.
		if (multiAltType.matches(contentType)) {
			relatedPart = searchRelated(multipart);
			mainPart = searchBodyPart(this.bodyTypePattern, multipart);
			if (this.alternativeBodyType != null) {
				alternativeBodyPart = searchBodyPart(this.alternativeBodyType, multipart);
			}
		} else if (multipart != null) {
			relatedPart = searchRelated(multipart);
			MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(0);
			mainPart = searchBodyPart(this.bodyTypePattern, bodyPart);
			if (this.alternativeBodyType != null) {
				alternativeBodyPart = searchBodyPart(this.alternativeBodyType, bodyPart);
			}
		} else {
			mainPart = (MimePart) contentObject;
		}
		Message bodyMessage = null;
		Message alternativeMessage = null;
		if (mainPart != null) {
			Map<String, String> mainProps = readPartHeaders(mainPart);
			bodyMessage = parseMessagePart(mainPart, mainProps, this.bodyStreamChain);
		}
		if (alternativeBodyPart != null) {
			alternativeMessage = parseMessagePart(alternativeBodyPart, this.alternativeBodyParser);
		}


		MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
				MessageStore.class);
		MessageListFactory messageListFactory = messageStore.getMessageListFactory();

		MessageList images = null;

		// With an HTML body the image list is always set, empty when no related multipart exists.
		if (this.bodyTypePattern.isHTMLType()) {
			images = messageListFactory.createAnonymousMessageList();
			if (relatedPart != null) {
				getImages(images, relatedPart);
			}
		}

		MessageList attachments = null;
		if (parseAttachments) {
			attachments = messageListFactory.createAnonymousMessageList();
			// With an HTML body attachments are read only when the content type is
			// multipart/mixed; otherwise from any multipart, and getAttachments returns at once
			// for a null multipart.
			if (this.bodyTypePattern.isHTMLType()) {
				if (multiMixedType.matches(contentType)) {
					getAttachments(attachments, multipart);
				}
			} else {
				getAttachments(attachments, multipart);
			}
		}

		// HEADER is always set; MSG, ALTMSG, IMAGES, ATTACHMENTS and BINARY only when they were
		// produced.
		resultVars.setVariable("HEADER", mailHeader);
		if (bodyMessage != null) {
			resultVars.setVariable("MSG", bodyMessage);
		}
		if (alternativeMessage != null) {
			resultVars.setVariable("ALTMSG", alternativeMessage);
		}
		if (images != null) {
			resultVars.setVariable("IMAGES", images);
		}
		if (attachments != null) {
			resultVars.setVariable("ATTACHMENTS", attachments);
		}
		if (rfc822Message != null) {
			resultVars.setVariable("BINARY", rfc822Message);
		}

	}

	/**
	 * Serializes the complete mail with writeTo into memory and wraps the bytes as a binary
	 * message with no properties; a write failure becomes a TechnicalException.
	 */
	private Message buildRFC822Message(MimeMessage mimeMessage)
			throws EpiBaseException {
		if (mimeMessage == null) {
			throw new IllegalArgumentException("Cannot build binary mail message from null value");
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			mimeMessage.writeTo(os);
		} catch (IOException | MessagingException ex) {
			throw new TechnicalException("Could not write binary message to stream.", ex, false);
		}

		byte[] content = os.toByteArray();
		return BinaryMessageDeSerializer.createMessage(content, new HashMap<>(), false);
	}

	/**
	 * With placeholders, each one is resolved through LookupVar for the process scenario, the
	 * result is parsed and cached in searchTerm; without them the term fixed in init is returned.
	 */
	public MailSearchTerm buildSearchTerm() throws EpiBaseException {
		if (this.parameterParser != null) {
			String searchString = parameterParser.resolveWithParameterHook(new DynamicParameterCallback() {
				@Override
				public String resolveParameter(String parameterName) throws EpiBaseException {
					return LookupVar.getValue(parameterName, config.getProcessScenarioID());
				}
			});
			EmailConnectionFactory connectionFactory = getConnectionFactory();
			this.searchTerm = connectionFactory.parseSearchString(searchString);
		}
		return this.searchTerm;
	}

	private void doWork() throws EpiBaseException {
		// Counts only published mails; it is checked before each mail, so failed mails do not
		// count and more than maxEventCount mails may be tried. Example: limit 3 and a second mail
		// that fails means mails one to four are tried.
		int counter = 0;
		try {
			initConnection(true);

			EmailServer emailServer = getEmailServer();
			execLogger.info("Scanning " + emailServer.getFetchURI());

			buildSearchTerm(); // muss jedes Mal neu aufgebaut werden
			MailMessage[] messages = searchMessages();

			execLogger.info("found " + messages.length + " messages");
			for (MailMessage emailMessage : messages) {
				MimeMessage mimeMessage = emailMessage.getMimeMessage();
				// Messages without a MimeMessage are skipped and do not count.
				if (mimeMessage != null) {
					if (counter >= this.maxEventCount) {
						break;
					}
					RuntimeContextHandle contextHandler = null;
					try {
						// Each mail gets its own runtime context, committed after publishing and
						// rolled back on any exception.
						contextHandler = RuntimeContext.createContext(false, qosLevel.getQos());
						String label = mimeMessage.getFileName();
						if (label == null) {
							label = mimeMessage.getMessageID();
						}
						execLogger.info("Recognized e-mail " + label);
						execLogger.info("Content-type: " + mimeMessage.getContentType());
						execLogger.info("Subject: " + mimeMessage.getSubject());

						// A failed content check only records an error; the mail is still
						// processed.
						if (!this.checkContent(mimeMessage)) {
							String errmsg = String.format("no matching mail body found for mail [%s] with subject [%s]", label, mimeMessage.getSubject());
							setError(errmsg);
							
						}
						
						kpiManager.onInvocationStart();
						long lStart = System.currentTimeMillis();
						FiredEvent mailRecognized = new FiredEvent(getName(), qosLevel.getQos(), this.config.getReference());
						VariableContainer resultVariables = mailRecognized.getEventProperties();
						processMessage(resultVariables, mimeMessage);
						long lDauer = System.currentTimeMillis() - lStart;
						execLogger.info("imported mail. Duration: " + lDauer / 1000);
						// The delete flag is set when no move is configured or the copy succeeded;
						// a failed copy leaves the mail unflagged in the source folder.
						if (!config.isMoveOnSuccess() || moveMessage(emailMessage, this.successFolder)) {
							setDeleteFlag(emailMessage);
						}

						// Publishing comes after flagging, so a failed publish goes to the catch
						// below and is handled as an error of this mail.
						publisher.publishEvent(mailRecognized, qosLevel);
						counter++;
						successfulMessages++;

						contextHandler.commit();
						kpiManager.onInvocationOk();
					} catch (Exception e) {
						contextHandler.rollback();
						// A repeatable TechnicalException is rethrown, which ends the whole run;
						// the remaining mails are left for a later run.
						if ((e instanceof TechnicalException) && (((TechnicalException) e).canRepeatAction())) {
							throw e;
						}
						publishErrorEvent(EventSource.CHANNEL_INSTANCE, e);
						failedMessages++;
						lastError = e.getLocalizedMessage();
						kpiManager.onInvocationErr();
						// Error mails follow the same move-then-flag rule as successful ones,
						// using the error folder.
						if (!config.isMoveOnError() || moveMessage(emailMessage, this.errorFolder)) {
							setDeleteFlag(emailMessage);
						}
					} finally {
						contextHandler.close();
					}
				}
			}
		} catch (Throwable e) {
			publishErrorEvent(EventSource.COMMUNICATION_ENGINE, e);
			lastError = e.getLocalizedMessage();
		} finally {
			// Releasing in finally frees the folders after every run, whatever happened.
			releaseConnection();
		}
	}
	
	/**
	 * Logs the failure as SEVERE and publishes an ERROR system event with the scenario ID and
	 * channel reference through the event engine.
	 */
	private void publishErrorEvent(EventSource eventSource, Throwable e) {
		execLogger.log(Level.SEVERE, "Error during processing", e);
		EventService eventService = ServiceRegistry.getServiceInstance("EventEngine",
				EventService.class);
		EventClient eventClient = eventService.getEventClient();
		SystemEvent errorEvent = new SystemEvent(EventType.ERROR, eventSource,
				EventAction.UNDEFINED, "email inbound listener", EventHelper.createScenarioContext(
						"email polling", config.getProcessScenarioID(), EventHelper.createElementContext(config.getReference()), null),
						EventHelper.createFromThrowable("email polling", e));
		eventClient.publishEventEnforced(errorEvent);
	}

	/**
	 * markiert die übergebene Mail als gelöscht
	 *
	 * @param message
	 */
	private void setDeleteFlag(MailMessage message) {
		try {
			message.setFlag(Flags.Flag.DELETED, true);
		} catch (EpiBaseException e) {
			super.setError(e.getMessage());
		}

	}

	@Override
	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * Inbound only: response messages are ignored.
	 */
	@Override
	public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject) {
		// nicht unterstützt
	}

	/**
	 * Initialized at declaration, so it exists before init and setRequiredQOS are called.
	 */
	private ChannelQOSLevel qosLevel = new ChannelQOSLevel();

	@Override
	public void setRequiredQOS(ChannelQOSLevel qosLevel) {

		// Merges the required level into the existing one via combine instead of replacing it.
		this.qosLevel.combine(qosLevel);
	}

	@Override
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState();
		AdapterDetailList details = new AdapterDetailList();

		adapterState.setAdapterState(isRunning ? 1 : 0);
		if (isRunning) {
			details.addAdapterDetail("Info", "Mode", "started");
			details.addAdapterDetail("Info", "Starttime", startedAt);
			details.addAdapterDetail("Info", "Successfully received", successfulMessages);
			details.addAdapterDetail("Info", "Receive failures", failedMessages);
			super.setLastError(adapterState);
		}
		adapterState.setDetailInfo(details.getData());
		return adapterState;
	}

	@Override
	public void resetAdapterState() {
		// Clears the success and failure counters and the KPI data together with the base state.
		super.resetAdapterState();
		successfulMessages = 0;
		failedMessages = 0;
		kpiManager.onResetChannel();
	}

	@Override
	public void reConfigure(Channel config) throws EpiBaseException {
		// Only a running listener is reconfigured, by stop, init with the new config and start; a
		// stopped one ignores the new config.
		if (isRunning) {
			stop();
			init(config);
			start();
		}
	}

	@Override
	public void start() throws EpiBaseException {
		// Wraps the job in a SynchronizedTimerJob tied to the channel reference and registers it
		// under the channel's qualified name with the configured timing; startedAt is shown by
		// getState.
		if (!isRunning) {
			this.isRunning = true;
			timerService.registerTimerJob(new SynchronizedTimerJob(timerJob, this.config.getReference()),
					this.config.getQualifiedName(), timer, TimerHelper.createFromChannel(this.config));
			startedAt = new Date();
		}
	}

	@Override
	public void stop() throws EpiBaseException {
		if (isRunning) {
			// Unregisters by the identifier of the job that start registered.
			timerService.unRegisterTimerEvent(timerJob.getIdentifier());
			this.isRunning = false;
		}
	}

	/**
	 * Registers the channel's timing with the timer factory at deployment; onUnDeploy removes it
	 * again by the qualified name.
	 */
	public static void onDeploy(Channel channel) throws EpiBaseException {

		TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);

		EmailListenerConfig config = (EmailListenerConfig) channel;

		timerFactory.registerTiming(TimerHelper.createFromChannel(channel), config.getTiming());

	}

	public static void onUnDeploy(Channel channel) throws EpiBaseException {
		TimerFactory timerFactory = ServiceRegistry.getServiceInstance("TimerService",
				TimerFactory.class);
		timerFactory.removeTiming(channel.getQualifiedName());
	}

	/**
	 * Redeployment needs no action here.
	 */
	public static void onReDeploy(Channel channel) throws EpiBaseException {
	}
}
