/*
 * Runs EmailListener against an in-process GreenMail server. Each test delivers mails directly
 * into the test user's mailbox, deploys and starts the listener through Host with a 200 ms polling
 * timer, and takes the event variables from a blocking queue. setUp builds a new mail server, user
 * login and listener config for every test, and tests adjust the config before calling start().
 * tearDown stops and undeploys only a listener that was started, then stops the mail server. The
 * checks read the event maps, the listener's state counters and last error, the events Host
 * records, and the message counts of the user's IMAP folders.
 */
package emds.epi.impl.adapter.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.impl.adapter.stream.BinaryDeSerializerConfig;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.epi.impl.server.Host;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Receiving mail: EmailListener deployed and started as the platform does it, polled by its timer.
 */
public class EmailListenerTest {
	private GreenMail greenMail;
	private GreenMailUser bob;
	private NamedReference<Credential> login;
	private EmailListenerConfig config;
	private EmailListener listener;
	/**
	 * next() uses this blocking queue to wait, with a timeout, for the variable maps the event
	 * callback adds.
	 */
	private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		greenMail = TestSetup.startGreenMail();
		login = TestSetup.user(greenMail, "bob@example.org", "secret");
		bob = greenMail.getManagers().getUserManager().getUser("bob@example.org");
		config = new EmailListenerConfig(TestSetup.SCENARIO, TestSetup.nextId());
		config.setName("listener" + config.getReference());
		config.onCreation(new ProcessScenario());
		config.setServerReference(TestSetup.server(greenMail, "imap", "smtp").getReference());
		config.setUserRef(login);
		// A 200 ms period keeps the waits in the tests short.
		config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, emds.util.TimeUnit.MILLISECOND, 200));
	}

	@After
	public void tearDown() throws Exception {
		// listener is set only by start(), so a test that fails before starting leaves it null and
		// nothing is stopped or undeployed.
		if (listener != null) {
			listener.stop();
			Host.unDeploy(EmailListener.class, config);
		}
		greenMail.stop();
	}

	private void start() throws Exception {
		// The listener is deployed before it is started. The callback keeps only the event's
		// variables map and ignores the qos argument.
		Host.deploy(EmailListener.class, config);
		listener = Host.start(new EmailListener(), config, (event, qos) -> events.add(event.getEventProperties().getVariables()));
	}

	private Map<String, Object> next() throws InterruptedException {
		// Waits up to 10 seconds and returns null on timeout, so a missing event surfaces as a
		// NullPointerException at the caller's get.
		return events.poll(10, TimeUnit.SECONDS);
	}

	private MimeMessage mail(String subject, Object content, String type) throws Exception {
		// No mail session is needed to build a mail that is delivered directly. saveChanges fills
		// in the headers derived from the content before delivery.
		MimeMessage mail = new MimeMessage((javax.mail.Session) null);
		mail.setFrom(new InternetAddress("alice@example.org"));
		mail.setRecipients(javax.mail.Message.RecipientType.TO, "bob@example.org");
		mail.setSubject(subject);
		// A multipart carries its own content type, so type is used only for single-part content
		// and may be null otherwise.
		if (content instanceof MimeMultipart) {
			mail.setContent((MimeMultipart) content);
		} else {
			mail.setContent(content, type);
		}
		mail.saveChanges();
		return mail;
	}

	private static MimeBodyPart part(String text, String type, String fileName) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(text, type)));
		if (fileName != null) {
			part.setFileName(fileName);
		}
		return part;
	}

	private static MimeMultipart multipart(String subType, BodyPart... parts) throws Exception {
		MimeMultipart multipart = new MimeMultipart(subType);
		for (BodyPart part : parts) {
			multipart.addBodyPart(part);
		}
		return multipart;
	}

	private int inbox(String folder) throws Exception {
		// Counts the messages on the server side of the user's named IMAP folder; this also holds
		// for mails fetched over POP3.
		return greenMail.getManagers().getImapHostManager().getFolder(bob, folder).getMessageCount();
	}

	private void awaitEmpty(String folder) throws Exception {
		// Checks up to 50 times at 100 ms intervals, about five seconds in all, before asserting
		// that the folder is empty.
		for (int i = 0; i < 50 && inbox(folder) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, inbox(folder));
	}

	@Test
	public void mailsBecomeEventsAndLeaveTheInbox() throws Exception {
		config.setAttachmentsType("*");
		bob.deliver(mail("Hello", "Hi Bob", "text/plain"));
		// The first part, which has no file name, becomes MSG. The named CSV part becomes the
		// first ATTACHMENTS entry, with its name under FILENAME.
		bob.deliver(mail("Report", multipart("mixed", part("see file", "text/plain", null), part("1;2", "text/csv", "r.csv")), null));
		start();
		Map<String, Object> first = next();
		assertTrue(first.get("HEADER").toString().contains("<Subject>Hello</Subject>"));
		// HEADER is a UTF-8 XML document in the mail namespace that holds the headers, with the
		// subject as a Subject element.
		assertTrue(first.get("HEADER").toString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mail xmlns=\"urn:emds:mail\">"));
		assertEquals("Hi Bob", first.get("MSG").toString());
		Map<String, Object> second = next();
		assertEquals("see file", second.get("MSG").toString());
		MessageList attachments = (MessageList) second.get("ATTACHMENTS");
		assertEquals("r.csv", attachments.getProperties(0).get("FILENAME"));
		assertEquals("1;2", attachments.get(0).toString());
		awaitEmpty("INBOX");
		// Both mails leave INBOX although move-on-success is off, and the state counts 2
		// successful receives.
		assertEquals(2, listener.getState().getDetailInfo().get("Successfully received"));
	}

	@Test
	public void pop3MailboxIsPolledToo() throws Exception {
		config.setServerReference(TestSetup.server(greenMail, "pop3", "smtp").getReference());
		bob.deliver(mail("Hello", "Hi Bob", "text/plain"));
		start();
		// trim allows for trailing whitespace in a body read over POP3.
		assertEquals("Hi Bob", next().get("MSG").toString().trim());
		awaitEmpty("INBOX");
	}

	@Test
	public void filterTakesGlobalVariables() throws Exception {
		LookupVar.setValue("topic", TestSetup.SCENARIO, "Order");
		// $(/globalVar/topic) is replaced by the global value Order before matching. The spam mail
		// fails the subject test and the order mail passes both tests.
		config.setEmailFilter("subject contains \"$(/globalVar/topic)\" and not(from contains \"bob\")");
		bob.deliver(mail("Spam", "no", "text/plain"));
		bob.deliver(mail("Order 1", "yes", "text/plain"));
		start();
		assertEquals("yes", next().get("MSG").toString());
		// Half a second later no further event has arrived, and the mail that did not match is
		// still in INBOX.
		Thread.sleep(500);
		assertTrue(events.isEmpty());
		assertEquals(1, inbox("INBOX"));
	}

	@Test
	public void onePollTakesAtMostMaxEventCountMails() throws Exception {
		// A five-minute period means only the first poll runs during the test. With maxEventCount
		// 2 that poll takes two of the three matching mails, and the third stays in INBOX.
		config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, emds.util.TimeUnit.MINUTE, 5));
		config.setMaxEventCount(2);
		config.setEmailFilter("subject contains \"Order\"");
		for (int i = 0; i < 3; i++) {
			bob.deliver(mail("Order " + i, "o", "text/plain"));
		}
		start();
		next();
		next();
		Thread.sleep(500);
		assertTrue(events.isEmpty());
		assertEquals(1, inbox("INBOX"));
	}

	@Test
	public void mailsMoveToTheSuccessAndErrorFolders() throws Exception {
		greenMail.getManagers().getImapHostManager().createMailbox(bob, "Done");
		greenMail.getManagers().getImapHostManager().createMailbox(bob, "Failed");
		config.setMoveOnSuccess(true);
		config.setSuccessFolder("Done");
		config.setMoveOnError(true);
		config.setErrorFolder("Failed");
		config.setAttachmentsType("*");
		// A part with charset x-none, which reading is expected to fail on, makes the whole mail
		// fail. Broken is a signed multipart whose signature part holds no signature. Both mails
		// end up in Failed, and only one recorded event mentions CMSException.
		MimeBodyPart unreadable = new MimeBodyPart();
		unreadable.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] {'x'}, "text/plain; charset=x-none")));
		bob.deliver(mail("Unreadable", multipart("mixed", part("text", "text/plain", null), unreadable), null));
		bob.deliver(mail("Good", "fine", "text/plain"));
		bob.deliver(mail("Broken", multipart("signed; protocol=\"application/pkcs7-signature\"",
				part("text", "text/plain", null), part("no signature", "application/pkcs7-signature", null)), null));
		start();
		// Only the good mail produces an event; the other two are counted as receive failures.
		assertEquals("fine", next().get("MSG").toString());
		awaitEmpty("INBOX");
		assertEquals(1, inbox("Done"));
		assertEquals(2, inbox("Failed"));
		assertEquals(2, listener.getState().getDetailInfo().get("Receive failures"));
		assertEquals(1, Host.events().getEvents().stream().filter(e -> e.getDetail().contains("CMSException")).count());
	}

	@Test
	public void mailThatCannotBeFiledStaysInTheInbox() throws Exception {
		greenMail.getManagers().getImapHostManager().createMailbox(bob, "Done");
		config.setMoveOnSuccess(true);
		config.setSuccessFolder("Done");
		bob.deliver(mail("First", "1", "text/plain"));
		bob.deliver(mail("Second", "2", "text/plain"));
		Host.deploy(EmailListener.class, config);
		// While the first mail is handled, the callback deletes the Done folder. The first mail is
		// moved, and the second still becomes an event but cannot be moved, so it stays in INBOX.
		listener = Host.start(new EmailListener(), config, (event, qos) -> {
			Map<String, Object> variables = event.getEventProperties().getVariables();
			try {
				if (variables.get("MSG").toString().equals("1")) { // the second mail can't be filed
					greenMail.getManagers().getImapHostManager().deleteMailbox(bob, "Done");
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			events.add(variables);
		});
		assertEquals("1", next().get("MSG").toString());
		assertEquals("2", next().get("MSG").toString());
		Thread.sleep(500);
		assertEquals(1, inbox("INBOX"));
	}

	@Test
	public void htmlMailGivesAlternativeTextAndImages() throws Exception {
		// The HTML body comes from the related part inside the alternative. Its image becomes an
		// IMAGES entry carrying its Content-ID and file name. The plain alternative, parsed as
		// text/plain, becomes ALTMSG.
		config.setBodyType("text/html");
		config.setAlternativeBodyType("text/plain");
		BinaryDeSerializerConfig textParser = new BinaryDeSerializerConfig();
		textParser.setPrimaryType("text");
		textParser.setSubType("plain");
		config.setAlternativeBodyParserConfig(textParser);
		MimeBodyPart image = part("PNG", "image/png", "logo.png");
		// The Content-ID is set with angle brackets, while the HTML refers to it as cid:logo@x
		// without them.
		image.setContentID("<logo@x>");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent(multipart("related", part("<img src=\"cid:logo@x\">", "text/html", null), image));
		bob.deliver(mail("Html", multipart("alternative", part("plain", "text/plain", null), html), null));
		start();
		Map<String, Object> event = next();
		assertEquals("<img src=\"cid:logo@x\">", event.get("MSG").toString());
		assertEquals("plain", event.get("ALTMSG").toString());
		MessageList images = (MessageList) event.get("IMAGES");
		assertEquals(1, images.size());
		assertEquals("<logo@x>", images.getProperties(0).get("Content-ID"));
		assertEquals("logo.png", images.get(0).getProperties().get("FILENAME"));
	}

	@Test
	public void rfc822FormIsTheWholeMail() throws Exception {
		// BINARY holds the raw mail, with header lines ending in CRLF, and it ends with the body.
		config.setRFC822MessageRequired(true);
		bob.deliver(mail("Raw", "body", "text/plain"));
		start();
		String raw = next().get("BINARY").toString();
		assertTrue(raw.contains("Subject: Raw\r\n"));
		assertTrue(raw.endsWith("body"));
	}

	@Test
	public void signedMailGivesItsContent() throws Exception {
		// Builds a self-signed RSA certificate valid for one day (86400000 ms) from now and uses
		// it to S/MIME-sign the text part; the listener must give the signed part's text as MSG.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal name = new X500Principal("CN=alice");
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		SMIMESignedGenerator generator = new SMIMESignedGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate));
		bob.deliver(mail("Signed", generator.generate(part("signed text", "text/plain", null)), null));
		start();
		assertEquals("signed text", next().get("MSG").toString());
	}

	@Test
	public void missingFolderIsReportedAsError() throws Exception {
		EmailServer server = TestSetup.server(greenMail, "imap", "smtp");
		server.setFolder("Nowhere");
		config.setServerReference(server.getReference());
		start();
		// Waits up to 50 times 100 ms for a poll to record an error; the error must name the
		// missing folder both in the state and in Host's events.
		for (int i = 0; i < 50 && listener.getState().getLastError() == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(listener.getState().getLastError(), listener.getState().getLastError().contains("Nowhere"));
		assertTrue(Host.events().getEvents().stream().anyMatch(e -> e.getDetail().contains("Nowhere")));
	}

	@Test
	public void stopAndUnDeployEndThePolling() throws Exception {
		bob.deliver(mail("Early", "early", "text/plain"));
		start();
		next();
		// stop halts polling but keeps the deployment, so start resumes and fetches the mail
		// delivered in the meantime. After unDeploy nothing more is fetched, and the last mail
		// stays in INBOX.
		listener.stop();
		bob.deliver(mail("Late", "late", "text/plain"));
		Thread.sleep(500);
		assertTrue(events.isEmpty());
		listener.start();
		assertEquals("late", next().get("MSG").toString());
		Host.unDeploy(EmailListener.class, config);
		bob.deliver(mail("Later", "later", "text/plain"));
		Thread.sleep(500);
		assertNull(events.poll());
		assertEquals(1, inbox("INBOX"));
	}
}
