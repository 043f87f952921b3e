/*
 * Sends mail through EmailWriter to an in-process GreenMail SMTP server and inspects what arrived.
 * setUp gives each test a new server entry and a writer config with a sender, a $(TO) recipient
 * and an Order $(NR) subject. send() sets the mode, fills TO and NR plus the test's own name/value
 * pairs, starts a writer through Host, calls serveMethod once and returns the first received
 * message. Tests that send twice purge the mailboxes in between, so index 0 is always the newest
 * mail.
 */
package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.list;
import static emds.epi.impl.adapter.email.TestSetup.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.server.Host;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sending mail through EmailWriter over SMTP, in its five modes.
 */
public class EmailWriterTest {
	private GreenMail greenMail;
	private EmailServer server;
	private EmailWriterConfig config;

	@Before
	public void setUp() throws Exception {
		greenMail = TestSetup.startGreenMail();
		server = TestSetup.server(greenMail, "imap", "smtp");
		config = new EmailWriterConfig(TestSetup.SCENARIO, TestSetup.nextId());
		config.setName("writer");
		config.onCreation(new ProcessScenario());
		config.setServerReference(server.getReference());
		config.setSenderAddress("orchestra@example.org");
		config.setPrimaryAddresses("$(TO)");
		config.setSubject("Order $(NR)");
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/**
	 * arguments are name/value pairs, and an odd count throws on arguments[i + 1]. A later pair
	 * overrides TO or NR. With the defaults, the subject Order $(NR) becomes Order 7.
	 */
	private MimeMessage send(int mode, Object... arguments) throws Exception {
		config.setMode(mode);
		Map<String, Object> args = new HashMap<>();
		args.put("TO", "bob@example.org");
		args.put("NR", 7);
		for (int i = 0; i < arguments.length; i += 2) {
			args.put((String) arguments[i], arguments[i + 1]);
		}
		// Each call starts a new writer on the shared config.
		Host.start(new EmailWriter(), config).serveMethod(args, false);
		return greenMail.getReceivedMessages()[0];
	}

	@Test
	public void sendsMailWithAttachmentsToAllReceivers() throws Exception {
		config.setCcAddresses("carol@example.org");
		config.setBccAddresses("dave@example.org");
		// In mode 0, MSG is the body part and ATTACHMENTS is a list whose FILENAME and
		// Content-Type properties set each attachment's file name and type.
		MimeMessage mail = send(0, "MSG", message("<order nr=\"7\"/>"),
				"ATTACHMENTS", list(message("a,b", "FILENAME", "order.csv", "Content-Type", "text/csv")));
		assertEquals("Order 7", mail.getSubject());
		assertEquals("orchestra@example.org", mail.getFrom()[0].toString());
		assertEquals("bob@example.org", mail.getRecipients(RecipientType.TO)[0].toString());
		assertEquals("carol@example.org", mail.getRecipients(RecipientType.CC)[0].toString());
		// One delivery each for the to, cc and bcc receivers gives 3 received messages.
		assertEquals(3, greenMail.getReceivedMessages().length);
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("application/xml"));
		assertEquals("<order nr=\"7\"/>", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("order.csv", parts.getBodyPart(1).getFileName());
		assertTrue(parts.getBodyPart(1).isMimeType("text/csv"));
		assertEquals("a,b", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	public void singleAttachmentTakesItsNameFromTheArguments() throws Exception {
		// In mode 1, ATTACHMENTNAME takes precedence over the attachment message's own FILENAME.
		MimeMessage mail = send(1, "MSG", message("body"), "ATTACHMENT", message("x", "FILENAME", "ignored.txt"),
				"ATTACHMENTNAME", "report.txt");
		assertEquals("report.txt", ((MimeMultipart) mail.getContent()).getBodyPart(1).getFileName());
	}

	@Test
	public void bodyTextGetsItsParametersAndCharset() throws Exception {
		// In mode 2 the body text gets $(TO) filled in, and a type with no charset is sent with
		// charset=utf-8; the non-ASCII text checks that this charset is actually used.
		config.setBodyText("Grüße an $(TO)");
		config.setBodyType("text/plain");
		MimeMessage mail = send(2);
		assertEquals("text/plain; charset=utf-8", mail.getContentType());
		assertEquals("Grüße an bob@example.org", mail.getContent());

		// An explicit charset is kept as given. Mode 3 puts the text first in a multipart,
		// followed by the attachment.
		config.setBodyType("text/plain; charset=ISO-8859-1");
		config.setAttachmentsType("application/pdf");
		greenMail.purgeEmailFromAllMailboxes();
		mail = send(3, "ATTACHMENTS", list(message("%PDF", "FILENAME", "a.pdf")));
		MimeBodyPart body = (MimeBodyPart) ((MimeMultipart) mail.getContent()).getBodyPart(0);
		assertEquals("text/plain; charset=ISO-8859-1", body.getContentType());
		assertEquals("Grüße an bob@example.org", body.getContent());
	}

	@Test
	public void htmlMailHasAlternativeTextAndRelatedImages() throws Exception {
		// Mode 4 builds multipart/alternative with the plain ALTMSG first and, second, a
		// multipart/related of the HTML and its images; the image's Content-ID gets angle brackets
		// added.
		MimeMessage mail = send(4, "MSG", message("<img src=\"cid:logo@x\">", "Content-Type", "text/html; charset=UTF-8"),
				"ALTMSG", message("plain text"),
				"IMAGES", list(message("PNG", "Content-Type", "image/png", "Content-ID", "logo@x", "FILENAME", "logo.png")));
		MimeMultipart alternative = (MimeMultipart) mail.getContent();
		assertTrue(mail.isMimeType("multipart/alternative"));
		assertEquals("plain text", alternative.getBodyPart(0).getContent());
		MimeMultipart related = (MimeMultipart) alternative.getBodyPart(1).getContent();
		assertTrue(related.getContentType().startsWith("multipart/related"));
		assertTrue(related.getBodyPart(0).isMimeType("text/html"));
		MimeBodyPart image = (MimeBodyPart) related.getBodyPart(1);
		assertEquals("<logo@x>", image.getContentID());
		assertEquals("logo.png", image.getFileName());
	}

	@Test
	public void contentTypeIsInferredFromSerializerMessageAndConfiguration() throws Exception {
		config.setAttachmentsType("application/pdf");
		// The attachment message's own Content-Type beats the configured attachments type unless
		// overwrite is set. A body serializer config's content type, charset included, becomes the
		// mail's content type.
		MimeMessage mail = send(0, "MSG", message("m"), "ATTACHMENTS", list(message("a", "Content-Type", "image/png")));
		assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(1).isMimeType("image/png"));

		config.setOvewriteAttContentType(true);
		greenMail.purgeEmailFromAllMailboxes();
		mail = send(0, "MSG", message("m"), "ATTACHMENTS", list(message("a", "Content-Type", "image/png")));
		assertTrue(((MimeMultipart) mail.getContent()).getBodyPart(1).isMimeType("application/pdf"));

		config.setOvewriteAttContentType(false);
		config.setBodySerializerConfig(new MessageSerializationConfig("text/csv; charset=UTF-16"));
		greenMail.purgeEmailFromAllMailboxes();
		mail = send(0, "MSG", message("m"));
		assertEquals("text/csv; charset=UTF-16", mail.getContentType());
	}

	@Test
	public void badAddressIsAConfigurationError() throws Exception {
		try {
			// A malformed TO address overrides the default and must throw ConfigurationException
			// with nothing delivered.
			send(0, "MSG", message("m"), "TO", "bob@@example");
			fail();
		} catch (ConfigurationException e) {
			assertEquals(0, greenMail.getReceivedMessages().length);
		}
	}

	@Test
	public void failedSendIsCountedInTheState() throws Exception {
		// The attachments type pdf, forced by overwrite, is expected to end the send in a
		// ConfigurationException. The state counts this once under Send failures and keeps the
		// exception's message as its last error.
		config.setAttachmentsType("pdf");
		config.setOvewriteAttContentType(true);
		EmailWriter writer = Host.start(new EmailWriter(), config);
		Map<String, Object> args = Map.of("TO", "bob@example.org", "MSG", message("m"), "ATTACHMENT", message("a"));
		try {
			writer.serveMethod(args, false);
			fail();
		} catch (ConfigurationException e) {
			assertEquals(1, writer.getState().getDetailInfo().get("Send failures"));
			assertEquals(e.getMessage(), writer.getState().getLastError());
		}
		// With the mail server stopped, the same call must fail as a TechnicalException that
		// reports the action can be repeated.
		greenMail.stop();
		try {
			writer.serveMethod(args, false);
			fail();
		} catch (TechnicalException e) {
			assertTrue(e.canRepeatAction());
		}
	}
}
