/*
 * Sends one email for each serveMethod call on an outbound channel. init must run first: it caches
 * the writer config, builds separate serializers and stream chains for the body and the
 * attachments, and prepares a body-text template when one is configured. serveMethod fills the
 * sender, recipient and subject templates from the call arguments. It also takes the body,
 * alternative body, images and attachments from the same map, lets fillMessage put the content
 * into a transport message, and sends it to all recipients. start, stop and the success and
 * failure counters feed the state report built by getState.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.adapter.email.impl.EmailConnectionFactory;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.util.ArrayHelper;
import emds.util.MimeHelper;
import emds.util.ParameterParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;

/**
 * Manages the sending of eMails.
 */
public class EmailWriter extends EmailChannel implements OutboundChannel {
    /**
     * Set by init and read on every send, so serveMethod and fillMessage need init to have run.
     */
    private EmailWriterConfig config;

    /**
     * Replaced on each serveMethod call with the parsed sender, before the message is built.
     */
    private InternetAddress senderAddress;

    /**
     * Replaced on each serveMethod call; together with the CC and BCC arrays it forms the delivery
     * list.
     */
    private InternetAddress[] receiverAdresses;

    private InternetAddress[] ccAdresses;

    private InternetAddress[] bccAdresses;

    /**
     * Configured body MIME type: the base type in body-text mode, and one of the two types passed
     * to MimeHelper for message bodies.
     */
    private String defaultBodyType;

    /**
     * Turns a body message into bytes through the body serializer and the configured stream steps.
     */
    private OutboundStreamChain bodyStreamChain;

    private MessageSerializer bodySerializer;

    /**
     * Configured attachment MIME type, handled in the same way as defaultBodyType but for each
     * attachment.
     */
    private String attDefaultType;

    private OutboundStreamChain attStreamChain;

    private MessageSerializer attSerializer;

    private MessageSerializerFactory serializerFactory;

    /**
     * Changed only by start and stop; getState and reConfigure both check it.
     */
    private boolean isRunning;

    private Date startedAt;

    /**
     * Counted per serveMethod call and cleared by resetAdapterState.
     */
    private int successfulMessages;

    private int failedMessages;

    /**
     * Template for the plain body text; it stays null unless useBodyText is set, and then
     * serveMethod skips building mailText.
     */
    private ParameterParser parameterParser;

    @Override
    public void init(Channel channelConfig) throws EpiBaseException {
        // super.init runs first, so the base channel is set up from the same config before the
        // writer-specific fields are derived.
        super.init(channelConfig);

        config = (EmailWriterConfig) channelConfig;
        if (config.useBodyText()) {
            // The body-text template is parsed once here and reused for every message.
            parameterParser = new ParameterParser(config.getBodyText());
        }

        serializerFactory = MessageSerializerFactoryImpl.getInstance();

        defaultBodyType = config.getBodyType();
        // Body and attachments get separate serializers, each built from its own serializer config
        // within the process scenario.
        bodySerializer = serializerFactory.createMessageSerializer(config.getProcessScenarioID(),
                config.getBodySerializerConfig());
        bodyStreamChain = new OutboundStreamChain(bodySerializer, config.getBodyStreamSteps(), channelConfig);

        attDefaultType = config.getAttachmentsType();
        attSerializer = serializerFactory.createMessageSerializer(config.getProcessScenarioID(),
                config.getAttSerializerConfig());
        attStreamChain = new OutboundStreamChain(attSerializer, config.getAttStreamSteps(), channelConfig);
    }

    /**
     * Fills mailmessage with content
     * @param emailMessage emailMessage to fill
     * @param message body message
     * @param mailText plain body text, used when the body text is configured
     * @param altMsg altmessage
     * @param images message list with all images to add
     * @param attachments all messages to add as attachments
     * @param attachmentPrefix prefix for attachment names
     * @throws Exception
     */
    public void fillMessage(final MailMessage emailMessage, final Message message, final String mailText,
            final Message altMsg, final MessageList images, final MessageList attachments, final String attachmentPrefix)
                    throws Exception {
        // The serializer's content type and charset are read once and shared by both plain body
        // branches.
        String bodySerializerMimeType = bodySerializer.getContentType();
        String charsetName = bodySerializer.getCharsetName();
        if (config.isHTMLMail()) {
            // HTML mails pass the body, the alternative body and the images to MailMessage as they
            // are; the body stream chain is not used in this case.
            emailMessage.setHtmlBody(message, altMsg, images);
        } else {
            ContentType contentType;
            byte[] content;
            // Body-text mode ignores the message and encodes the result of the template.
            if (config.useBodyText()) {
                contentType = new ContentType(defaultBodyType);
                // Charset order is the serializer charset, then a charset parameter in the
                // configured body type, then utf-8. For example, a type of text/plain with no
                // serializer charset becomes text/plain; charset=utf-8.
                if (charsetName != null) {
                    contentType.setParameter("charset", charsetName);
                } else {
                    charsetName = contentType.getParameter("charset");
                }

                if (charsetName == null) {
                    charsetName = "utf-8";
                    contentType.setParameter("charset", charsetName);
                }
                // mailText must not be null here; serveMethod builds it whenever useBodyText has
                // created the parser.
                content = mailText.getBytes(charsetName);
                execLogger.log(Level.FINE, "Body: {0}", mailText);
            } else {
                execLogger.log(Level.FINE, "Body-Message: {0}", message);
                MessageProperties msgProps = message.getProperties();
                // The overwrite flag decides whether the configured type or the serializer's type
                // is passed to MimeHelper first, with the other one as the last argument.
                if (config.isOvewriteBodyContentType()) {
                    contentType = MimeHelper.inferContentType(defaultBodyType, charsetName, msgProps, // CONTENT-TYPE
                            bodySerializerMimeType);
                } else {
                    contentType = MimeHelper.inferContentType(bodySerializerMimeType, charsetName, msgProps, // CONTENT-TYPE
                            defaultBodyType);
                }

                // Without a serializer charset, the inferred type's charset is used, or iso-8859-1
                // if it has none; this charset decodes the serialized bytes back into the body
                // string.
                if (charsetName == null) {
                    charsetName = contentType.getParameter("charset");
                    if (charsetName == null) {
                        charsetName = "iso-8859-1";
                    }
                }

                // 4096 is only the starting capacity; the buffer grows as the chain writes.
                ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
                writeMessageToStream(bodyStreamChain, out, message);
                content = out.toByteArray();
            }
            // charsetName must be a charset Java supports, or getBytes and new String throw
            // UnsupportedEncodingException.
            emailMessage.setBody(contentType.toString(), new String(content, charsetName));
        }

        // A null or empty attachment list adds nothing.
        if (attachments != null && !attachments.isEmpty()) {
            String attSerializerMimeType = attSerializer.getContentType();
            String attCharsetName = attSerializer.getCharsetName();
            execLogger.log(Level.INFO, "Adding attachments: {0}", attachments.size());
            int attIdx = 0;

            // Each entry returned by searchAll(null) becomes one attachment, converted through its
            // own content type and buffer.
            for (MessageListEntry attMessageEntry : attachments.searchAll(null)) {
                Message attMessage = attMessageEntry.getMessage();
                MessageProperties msgProperties = attMessage.getProperties();

                ContentType attachmentsType;
                // Same precedence switch as for the body, using the attachment settings.
                if (config.isOvewriteAttContentType()) {
                    attachmentsType = MimeHelper.inferContentType(attDefaultType, attCharsetName, msgProperties, // CONTENT-TYPE
                            attSerializerMimeType);
                } else {
                    attachmentsType = MimeHelper.inferContentType(attSerializerMimeType, attCharsetName, msgProperties, // CONTENT-TYPE
                            attDefaultType);
                }

                execLogger.log(Level.FINE, "Adding attachments: {0}", attMessage);
                execLogger.log(Level.FINE, "type: {0}", attachmentsType.toString());

                String attachmentName = null;
                // With a prefix, the first attachment takes the plain prefix and later ones get a
                // number, because attIdx is raised by the check itself. For example, prefix doc
                // gives doc, doc2, doc3.
                if ((attachmentPrefix != null) && (attachmentPrefix.length() > 0)) {
                    if (attIdx++ > 0) {
                        attachmentName = attachmentPrefix + attIdx;
                    } else {
                        attachmentName = attachmentPrefix;
                    }
                } else {
                    // Without a prefix, FILENAME on the list entry wins over FILENAME on the
                    // message; if both are missing, the name stays null.
                    Map<String, String> entryProperties = attMessageEntry.getProperties();
                    attachmentName = entryProperties.get("FILENAME");
                    if (attachmentName == null) {
                        attachmentName = msgProperties.get("FILENAME");
                    }
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
                // Each attachment is serialized through the attachment chain into its own buffer.
                writeMessageToStream(attStreamChain, out, attMessage);
                emailMessage.addAttachment(attachmentName, attachmentsType.toString(), out.toByteArray());
            }
        }
    }

    /**
     * Main procedure called for each message, which is to be put as eMail on the server
     */
    public Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData)
            throws EpiBaseException {
        // SENDER FROM PARAMETER_PARSER
        String strSenderAddr = config.getSenderAddress();
        // Sender, recipient, CC, BCC and subject settings are templates filled from the call
        // arguments, so each call can address different mailboxes.
        ParameterParser addressParser = new ParameterParser(strSenderAddr);
        String parsedSenderAdress = addressParser.buildText(arguments);

        // RECEIVER FROM PARAMETER_PARSER
        String adresses = config.getPrimaryAddresses();
        addressParser = new ParameterParser(adresses);
        String parsedReceiverAdresses = addressParser.buildText(arguments);

        // CC FROM PARAMETER_PARSER
        String ccAdresses = config.getCcAddresses();
        addressParser = new ParameterParser(ccAdresses);
        String parsedCCAdresses = addressParser.buildText(arguments);

        // BCC FROM PARAMETER_PARSER
        String bccAdresses = config.getBccAddresses();
        addressParser = new ParameterParser(bccAdresses);
        String parsedBCCAdresses = addressParser.buildText(arguments);

        // SENDER ADRESS AND RECEIVER ADRESS
        try {
            // The true flag asks for strict address parsing, and validate then checks the sender
            // again. Any AddressException becomes a ConfigurationException before a transport is
            // taken.
            InternetAddress senderAddr = new InternetAddress(parsedSenderAdress, true);
            senderAddr.validate();
            this.senderAddress = senderAddr;

            // An empty parsed string yields an empty array, so an unset CC or BCC adds no
            // recipients.
            receiverAdresses = InternetAddress.parse(parsedReceiverAdresses, true);
            this.ccAdresses = InternetAddress.parse(parsedCCAdresses, true);
            this.bccAdresses = InternetAddress.parse(parsedBCCAdresses, true);
        } catch (AddressException e) {
            throw new ConfigurationException(e);
        }
        // MSG supplies the body; the serializing body path calls methods on it, so there it must
        // not be null.
        Message message = (Message) arguments.get("MSG");

        // ALTERNATIVE MESSAGE
        Message altMsg = (Message) arguments.get("ALTMSG");

        // IMAGES
        MessageList images = (MessageList) arguments.get("IMAGES");

        // ATTACHMENTS
        MessageList attachments = null;
        // ATTACHMENTS takes precedence over ATTACHMENT when both are set.
        if (arguments.get("ATTACHMENTS") != null) {
            execLogger.info("Adding messagelist as attachment to email");
            attachments = (MessageList) arguments.get("ATTACHMENTS");
        } else if (arguments.get("ATTACHMENT") != null) {
            execLogger.info("Sending one message as attachment");
            Message attachMessage = (Message) arguments.get("ATTACHMENT");
            if (attachMessage != null) {
                // A single ATTACHMENT message is wrapped in an anonymous list from the
                // MessageStore service, so fillMessage handles one path for both cases.
                MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                        MessageStore.class);
                MessageListFactory messageListFactory = messageStore.getMessageListFactory();
                attachments = messageListFactory.createAnonymousMessageList();
                attachments.add(attachMessage);
            }
        }

        // PLAIN TEXT BODY
        String mailText = null;
        if (parameterParser != null) {
            mailText = parameterParser.buildText(arguments);
        }

        // SUBJECT FROM PARAMETER_PARSER
        String subject = config.getSubject();
        ParameterParser subjectParser = new ParameterParser(subject);
        String parsedSubject = subjectParser.buildText(arguments);
        // ATTACHMENTNAME becomes the attachment name prefix in fillMessage.
        String attachmentName = (String) arguments.get("ATTACHMENTNAME");

        // CREDENTIALS
        NamedReference<Credential> userRef = config.getUserRef();

        EmailConnectionFactory connectionFactory = getConnectionFactory();
        // The transport is borrowed for the credential reference and always handed back in the
        // finally block, even when building or sending fails.
        MailTransport transport = connectionFactory.getTransport(userRef);
        // canRetry stays false while the message is being built, so content errors are reported as
        // not retryable; it becomes true just before sending.
        boolean canRetry = false;
        try {
            MailMessage emailMessage = transport.createMessage();

            execLogger.log(Level.FINE, "Subject: {0}", parsedSubject);
            emailMessage.setSubject(parsedSubject);
            execLogger.log(Level.FINE, "From: {0}", senderAddress);
            emailMessage.setFrom(senderAddress);
            for (int i = 0; i < receiverAdresses.length; i++) {
                execLogger.log(Level.FINE, "To: {0}", receiverAdresses[i]);
            }

            for (int i = 0; i < this.ccAdresses.length; i++) {
                execLogger.log(Level.FINE, "CC: {0}", this.ccAdresses[i]);
            }
            for (int i = 0; i < this.bccAdresses.length; i++) {
                execLogger.log(Level.FINE, "BCC: {0}", this.bccAdresses[i]);
            }
            emailMessage.setRecipients(javax.mail.Message.RecipientType.TO, receiverAdresses);
            emailMessage.setRecipients(javax.mail.Message.RecipientType.CC, this.ccAdresses);
            emailMessage.setRecipients(javax.mail.Message.RecipientType.BCC, this.bccAdresses);
            fillMessage(emailMessage, message, mailText, altMsg, images, attachments, attachmentName);

            canRetry = true;
            // TO, CC and BCC are merged into one array sized to their total as the delivery list.
            // For example, 2 TO, 1 CC and 0 BCC give 3 recipients.
            InternetAddress[] recipients = new InternetAddress[receiverAdresses.length + this.ccAdresses.length
                    + this.bccAdresses.length];
            ArrayHelper.appendArrays(recipients, receiverAdresses, this.ccAdresses, this.bccAdresses);
            transport.sendMessage(emailMessage, recipients);
            execLogger.info("email successfully sent");
            successfulMessages++;
            // A successful send returns an empty map, so there are no output values.
            return new HashMap<String, Object>();
        } catch (Exception me) {
            // Every failure, including an EpiBaseException, raises the failure count and sets
            // lastError before it is rethrown. Other exceptions are wrapped in a
            // TechnicalException that carries the retry flag.
            failedMessages++;
            lastError = me.getLocalizedMessage();
            if (me instanceof EpiBaseException) {
                throw (EpiBaseException) me;
            }
            throw new TechnicalException(me, canRetry);
        } finally {
            connectionFactory.release(transport);
        }
    }

    /**
     * Writes the message through the stream chain into the given buffer and closes the resulting stream.
     */
    private void writeMessageToStream(OutboundStreamChain streamChain, ByteArrayOutputStream out, Message message)
            throws EpiBaseException {
        // Only one stream is closed: the chain's outer stream when there is one, otherwise out.
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
        // afterwards.
        OutputStream chainedStream = streamChain.writeMessageToStream(out, message, null, null);
        try {
            if (chainedStream != null) {
                chainedStream.close();
            } else {
                out.close();
            }
        } catch (IOException e) {
            // Failures while closing are reported as retryable.
            throw new TechnicalException(e, true);
        }
    }

    public boolean supportsGlobalTransaction() {
        return false;
    }

    public AdapterState getState() {
        AdapterState adapterState = new AdapterState();
        AdapterDetailList details = new AdapterDetailList();
        // The state is 1 when started and 0 otherwise; details and the last error are added only
        // while running.
        adapterState.setAdapterState((isRunning) ? 1 : 0);
        if (isRunning) {
            details.addAdapterDetail("Info", "Mode", "started");
            details.addAdapterDetail("Info", "Starttime", startedAt);
            details.addAdapterDetail("Info", "Successfully sent", successfulMessages);
            details.addAdapterDetail("Info", "Send failures", failedMessages);

            super.setLastError(adapterState);
        }
        adapterState.setDetailInfo(details.getData());
        return adapterState;
    }

    @Override
    public void resetAdapterState() {
        // Only the counters are cleared; startedAt and the running flag are kept.
        super.resetAdapterState();
        successfulMessages = 0;
        failedMessages = 0;
    }

    public void reConfigure(Channel init) throws EpiBaseException {
        // A stopped writer ignores the call and keeps its old config; a running one is stopped,
        // initialized again and restarted.
        if (isRunning) {
            stop();
            init(init);
            start();
        }
    }

    public void start() throws EpiBaseException {
        isRunning = true;
        // startedAt is reset on each start, including the restart done by reConfigure.
        startedAt = new Date();
    }

    public void stop() throws EpiBaseException {
        // stop only clears the flag; the counters and startedAt stay until a reset or the next
        // start.
        isRunning = false;
    }
}
