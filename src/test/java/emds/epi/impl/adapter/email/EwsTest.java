package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.list;
import static emds.epi.impl.adapter.email.TestSetup.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.impl.adapter.email.impl.EmailConnectionFactory;
import emds.epi.impl.adapter.email.impl.util.MailConverter;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.epi.impl.server.Host;

import exchange.ExchangeStandIn;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fetching and sending over Exchange Web Services, against the Exchange stand-in.
 */
public class EwsTest {
	private ExchangeStandIn exchange;
	private NamedReference<Credential> login;
	private EmailListener listener;
	private EmailListenerConfig config;
	/**
	 * Filled by the listener's event callback and drained by the test thread, so it must be a
	 * thread-safe queue; each entry is the variable map of one event.
	 */
	private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		exchange = new ExchangeStandIn(0, "bob@example.org");
		exchange.start();
		exchange.addUser("bob", "secret", "bob@example.org");
		// Registering the credential with Host.security lets the login reference resolve to the
		// same name and password that addUser gave the server.
		Credential credential = new Credential(TestSetup.SCENARIO, TestSetup.nextId(), "ews-bob", CredentialType.TECHNICAL_LOGIN, "bob", "secret");
		Host.security().addCredential(credential);
		login = credential.getNamedReference();
	}

	@After
	public void tearDown() throws Exception {
		// Only listen sets listener, and it sets config before it, so a non-null listener means
		// there is a deployed config to undeploy.
		if (listener != null) {
			listener.stop();
			Host.unDeploy(EmailListener.class, config);
		}
		exchange.stop();
	}

	/**
	 * Each call deploys a new entry with a fresh id; Host carries the full service URL rather than
	 * a host name, and Folder and Mailbox pick what is fetched.
	 */
	private EmailServer server(String url, String folder) throws EpiBaseException {
		EmailServer server = new EmailServer(TestSetup.SCENARIO, TestSetup.nextId());
		server.intSetProperties(List.of(new LandscapeEntryValue("Host", url, "", 0, false),
				new LandscapeEntryValue("FetchProtocol", "EWS_2010", "", 2, null, false),
				new LandscapeEntryValue("Folder", folder, "", 0, false),
				new LandscapeEntryValue("Mailbox", "bob@example.org", "", 0, false)), 0);
		Host.deploy(server);
		return server;
	}

	/**
	 * Builds the mail without a session, writes it out as raw MIME bytes and drops it straight
	 * into bob's folder; the body is the subject plus " text", which the listener tests compare
	 * with MSG.
	 */
	private void deliver(String folder, String subject, String from) throws Exception {
		MimeMessage mail = new MimeMessage((javax.mail.Session) null);
		mail.setFrom(new InternetAddress(from));
		mail.setSubject(subject);
		mail.setText(subject + " text");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mail.writeTo(out);
		exchange.deliver("bob@example.org", folder, out.toByteArray());
	}

	/**
	 * Creates the Done folder before the deploy, so the move on success has a target folder to go
	 * to.
	 */
	private void listen(String folder, String filter) throws Exception {
		config = new EmailListenerConfig(TestSetup.SCENARIO, TestSetup.nextId());
		config.setName("ews listener" + config.getReference());
		config.onCreation(new ProcessScenario());
		config.setServerReference(server(exchange.getUrl(), folder).getReference());
		config.setUserRef(login);
		config.setEmailFilter(filter);
		config.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, emds.util.TimeUnit.MINUTE, 5));
		config.setMoveOnSuccess(true);
		config.setSuccessFolder("Done");
		exchange.createFolder("bob@example.org", "Done");
		Host.deploy(EmailListener.class, config);
		// The callback keeps only the event's variables, such as HEADER and MSG, for the test to
		// poll.
		listener = Host.start(new EmailListener(), config, (event, qos) -> events.add(event.getEventProperties().getVariables()));
	}

	/**
	 * The listener moves mails on its own thread, so this polls up to 50 times at 100 ms (about 5
	 * s); the last assertEquals reports the real count if it never matched.
	 */
	private void awaitCount(String folder, int count) throws Exception {
		for (int i = 0; i < 50 && exchange.getMessages("bob@example.org", folder).size() != count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, exchange.getMessages("bob@example.org", folder).size());
	}

	/**
	 * The body template's $(NAME) is filled from the served map, giving "Hello Carol", and the one
	 * ATTACHMENTS message becomes the second body part, named r.csv.
	 */
	@Test
	public void writerSendsOverEws() throws Exception {
		EmailWriterConfig writerConfig = new EmailWriterConfig(TestSetup.SCENARIO, TestSetup.nextId());
		writerConfig.setName("ews writer");
		writerConfig.onCreation(new ProcessScenario());
		writerConfig.setServerReference(server(exchange.getUrl(), "INBOX").getReference());
		writerConfig.setUserRef(login);
		writerConfig.setMode(3);
		writerConfig.setBodyType("text/plain");
		writerConfig.setBodyText("Hello $(NAME)");
		writerConfig.setSenderAddress("bob@example.org");
		writerConfig.setPrimaryAddresses("carol@example.org");
		writerConfig.setBccAddresses("dave@example.org");
		writerConfig.setSubject("Report");
		Host.start(new EmailWriter(), writerConfig).serveMethod(Map.of("NAME", "Carol",
				"ATTACHMENTS", list(message("1;2", "FILENAME", "r.csv", "Content-Type", "text/csv"))), false);
		// The sent mail is looked up in the recipient carol's Inbox, not in the sender's mailbox.
		MimeMessage mail = exchange.getMessages("carol@example.org", "Inbox").get(0);
		assertEquals("Report", mail.getSubject());
		assertEquals("bob@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		assertEquals("Hello Carol", parts.getBodyPart(0).getContent().toString().trim());
		assertEquals("r.csv", parts.getBodyPart(1).getFileName());
		// The Bcc recipient dave also gets exactly one copy.
		assertEquals(1, exchange.getMessages("dave@example.org", "Inbox").size());
	}

	@Test
	public void listenerFetchesFromTheInboxAndMovesToTheSuccessFolder() throws Exception {
		// The mail is already in the Inbox before the listener starts.
		deliver("Inbox", "Order 1", "alice@example.org");
		listen("INBOX", null);
		// poll waits up to 10 s and gives null if no event came, which then fails the test on get.
		Map<String, Object> event = events.poll(10, TimeUnit.SECONDS);
		assertTrue(event.get("HEADER").toString().contains("<Subject>Order 1</Subject>"));
		assertEquals("Order 1 text", event.get("MSG").toString());
		// After the event the mail must leave the Inbox and land in Done, because of
		// setMoveOnSuccess.
		awaitCount("Inbox", 0);
		awaitCount("Done", 1);
	}

	@Test
	public void listenerFindsAFolderByNameAndAppliesTheFilter() throws Exception {
		exchange.createFolder("bob@example.org", "Orders");
		deliver("Orders", "Order 1", "alice@example.org");
		deliver("Orders", "Order 2", "spam@example.org");
		deliver("Orders", "Invoice", "alice@example.org");
		// Of the three mails only "Order 1" from alice passes: "Order 2" is dropped by the not
		// clause and "Invoice" lacks "Order".
		listen("Orders", "subject contains \"Order\" and not(from contains \"spam\")");
		assertEquals("Order 1 text", events.poll(10, TimeUnit.SECONDS).get("MSG").toString());
		// The matching mail is moved to Done and the two rejected mails stay, so Orders ends at 2;
		// the empty queue then shows no second event came.
		awaitCount("Orders", 2);
		assertTrue(events.isEmpty());
	}

	@Test
	public void testEntryChecksTheServiceUrl() throws Exception {
		EmailConnectionFactory good = Host.landscape().getConnectionFactory(server(exchange.getUrl(), "INBOX").getReference(),
				EmailConnectionFactory.class);
		good.testEntry(login);
		// Same port, but a Host that stops at /EWS/ is rejected by testEntry with the message
		// "host address incomplete".
		EmailServer incomplete = server("http://127.0.0.1:" + exchange.getPort() + "/EWS/", "INBOX");
		try {
			Host.landscape().getConnectionFactory(incomplete.getReference(), EmailConnectionFactory.class).testEntry();
			fail();
		} catch (ConfigurationException e) {
			assertEquals("host address incomplete", e.getMessage());
		}
	}

	@Test
	public void transportsSendAsTheirOwnUser() throws Exception {
		exchange.addUser("carol", "pw", "carol@example.org");
		Credential carol = new Credential(TestSetup.SCENARIO, TestSetup.nextId(), "ews-carol", CredentialType.TECHNICAL_LOGIN, "carol", "pw");
		Host.security().addCredential(carol);
		EmailConnectionFactory factory = Host.landscape().getConnectionFactory(server(exchange.getUrl(), "INBOX").getReference(),
				EmailConnectionFactory.class);
		MailTransport transport = factory.getTransport(carol.getNamedReference());
		// Opening a folder as bob between getting and using carol's transport; the checks below
		// show the transport still sends as carol.
		factory.getFolder(login, "INBOX", "");
		send(transport, "From carol");
		transport = factory.getTransport(login);
		// A transport obtained with bob's login but connected explicitly as carol sends as carol.
		transport.connect(exchange.getUrl(), 0, "carol", "pw");
		send(transport, "Connected as carol");
		for (MimeMessage mail : exchange.getMessages("dave@example.org", "Inbox")) {
			// The subject serves as the assertion message, so a failure shows which of the two
			// mails had the wrong sender.
			assertEquals(mail.getSubject(), "carol@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
		}
		assertEquals(2, exchange.getMessages("dave@example.org", "Inbox").size());
	}

	/**
	 * Sets no From address, so the sender the checks see comes from the user the transport is
	 * connected as.
	 */
	private static void send(MailTransport transport, String subject) throws Exception {
		MailMessage mail = transport.createMessage();
		mail.setSubject(subject);
		mail.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse("dave@example.org"));
		transport.sendMessage(mail, null);
		transport.close();
	}

	@Test
	public void smtpAddressIsResolvedByName() throws Exception {
		exchange.addUser("carol", "pw", "carol@example.org");
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010);
		service.setUrl(new URI(exchange.getUrl()));
		service.setCredentials(new WebCredentials("bob", "secret"));
		// The bare name "carol" is resolved by MailConverter to the SMTP address of the user
		// registered under that name, through a service logged in as bob.
		assertEquals("carol@example.org", MailConverter.getSmtpAddress(service, new EmailAddress("carol")));
	}
}
