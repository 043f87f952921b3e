/*
 * Tests EmailConnectionFactory on a GreenMail started fresh for each test on loopback: testEntry
 * with and without a credential, and how kept transports are released. A failing testEntry raises
 * a TechnicalException, and failure returns its cause so the tests can check the JavaMail
 * exception behind it. Server entries and credentials come from TestSetup, and the
 * transport-keeping setting is cleared after each test.
 */
package emds.epi.impl.adapter.email.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.TestSetup;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.epi.impl.server.Host;

import com.icegreen.greenmail.util.GreenMail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The connection test of a server entry and the landscape cleanup of its connection factory, on GreenMail.
 */
public class ConnectionTest {
	/**
	 * Host setting that only releaseAllClosesKeptTransport turns on; stopMail resets it so the
	 * other tests run without it.
	 */
	private static final String KEEP = "adapter.email.keepTransports";
	private GreenMail mail;

	@Before
	public void startMail() {
		mail = TestSetup.startGreenMail();
	}

	@After
	public void stopMail() {
		Host.settings().setParameterValue(KEEP, null);
		mail.stop();
	}

	private static EmailConnectionFactory factory(EmailServer server) throws EpiBaseException {
		return Host.landscape().getConnectionFactory(server.getReference(), EmailConnectionFactory.class);
	}

	private static NamedReference<Credential> credential(String name, String address, String password, CredentialType type) {
		Credential credential = new Credential(TestSetup.SCENARIO, TestSetup.nextId(), name, type, address, password);
		Host.security().addCredential(credential);
		return credential.getNamedReference();
	}

	/**
	 * A null user runs the testEntry without a credential. Any non-technical EpiBaseException, or
	 * a test that passes, fails the test; the final return null is only there because the compiler
	 * cannot see that fail throws.
	 */
	private static Throwable failure(EmailConnectionFactory factory, NamedReference<Credential> user) {
		try {
			if (user == null) {
				factory.testEntry();
			} else {
				factory.testEntry(user);
			}
		} catch (TechnicalException e) {
			return e.getCause();
		} catch (EpiBaseException e) {
			fail("not a technical failure: " + e);
		}
		fail("test of the entry passed for " + user);
		return null;
	}

	@Test
	public void testEntryReachesSendServerAndChecksFetchLogin() throws Exception {
		NamedReference<Credential> good = TestSetup.user(mail, "tester@example.org", "secret");
		// Same address as the GreenMail user but a wrong password, known only to the platform, so
		// the fetch login fails with AuthenticationFailedException.
		NamedReference<Credential> wrong = credential("tester-wrong", "tester@example.org", "guessed", CredentialType.TECHNICAL_LOGIN);
		EmailConnectionFactory factory = factory(TestSetup.server(mail, "imap", "smtp"));
		factory.testEntry();
		factory.testEntry(good);
		assertTrue(failure(factory, wrong) instanceof AuthenticationFailedException);
	}

	@Test
	public void testEntryFailsWhereNothingListens() throws Exception {
		int closedPort;
		// Binds a free loopback port and closes it at once, so nothing listens there and
		// connecting gives ConnectException, which MessagingException carries as its next
		// exception.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		NamedReference<Credential> good = TestSetup.user(mail, "nobody@example.org", "secret");
		EmailServer server = TestSetup.server(mail, "imap", "smtp");
		server.setSendPort(closedPort);
		server.setFetchPort(closedPort);
		// Deployed again after the port changes, before the factory is fetched.
		Host.deploy(server);
		EmailConnectionFactory factory = factory(server);
		// Both the test without a credential and the one with a credential must fail the same way.
		for (NamedReference<Credential> user : Arrays.asList(null, good)) {
			Throwable cause = failure(factory, user);
			assertTrue(String.valueOf(cause), cause instanceof MessagingException
					&& ((MessagingException) cause).getNextException() instanceof ConnectException);
		}
	}

	@Test
	public void releaseAllClosesKeptTransport() throws Exception {
		// With keeping on, release hands the transport back to the factory, and the next
		// getTransport for the same user gets that same instance, still connected; only releaseAll
		// closes it.
		Host.settings().setParameterValue(KEEP, "true");
		NamedReference<Credential> user = TestSetup.user(mail, "kept@example.org", "secret");
		EmailConnectionFactory factory = factory(TestSetup.server(mail, "imap", "smtp"));
		MailTransport transport = factory.getTransport(user);
		factory.release(transport);
		assertSame(transport, factory.getTransport(user));
		factory.release(transport);
		assertTrue(transport.isConnected());
		factory.releaseAll();
		assertFalse(transport.isConnected());
	}

	@Test
	public void sslServerIsReachedOnlyWhenTrusted() throws Exception {
		NamedReference<Credential> user = TestSetup.user(mail, "tls@example.org", "secret");
		// Neither no trustee entry nor a TRUSTED_SERVER credential for some other host name gets
		// through: each ends in SSLHandshakeException.
		for (String trustedHost : Arrays.asList(null, "mail.example.org")) {
			EmailServer untrusted = TestSetup.server(mail, "imaps", "smtps");
			untrusted.setTrustee(trustedHost == null ? null : credential("other server", trustedHost, "", CredentialType.TRUSTED_SERVER));
			Throwable cause = failure(factory(untrusted), user);
			assertTrue(String.valueOf(cause), ((MessagingException) cause).getNextException() instanceof SSLHandshakeException);
		}
		EmailServer trusting = TestSetup.server(mail, "imaps", "smtps");
		trusting.setTrustee(credential("mail server", "127.0.0.1", "", CredentialType.TRUSTED_SERVER));
		factory(trusting).testEntry(user);
	}
}
