package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.server.Host;
import emds.epi.impl.server.Messages;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tests' shared setup: GreenMail on loopback, and server entries and credentials
 * deployed into the host stand-in the way the platform deploys them.
 */
public class TestSetup {
	public static final String SCENARIO = "test";
	/**
	 * Shared by all tests in the JVM, so every server entry, config and credential gets a distinct
	 * id. The counter is atomic, so parallel increments never repeat a value.
	 */
	private static final AtomicLong ids = new AtomicLong();

	public static long nextId() {
		return ids.incrementAndGet();
	}

	/** GreenMail with SMTP(S), IMAP(S) and POP3(S) on free ports of 127.0.0.1. */
	public static GreenMail startGreenMail() {
		ServerSetup[] setups = new ServerSetup[ServerSetup.ALL.length];
		for (int i = 0; i < setups.length; i++) {
			setups[i] = ServerSetup.ALL[i].createCopy("127.0.0.1").dynamicPort();
		}
		GreenMail greenMail = new GreenMail(setups);
		greenMail.start();
		return greenMail;
	}

	/** A deployed server entry on GreenMail, set through its landscape properties. */
	public static EmailServer server(GreenMail mail, String fetchProtocol, String sendProtocol) throws EpiBaseException {
		EmailServer server = new EmailServer(SCENARIO, nextId());
		server.setName("mail" + server.getReference());
		// The ports come from the running GreenMail, so the entry is correct only while that
		// instance runs.
		server.intSetProperties(List.of(new LandscapeEntryValue("Host", "127.0.0.1", "", 0, false),
				new LandscapeEntryValue("FetchProtocol", fetchProtocol, "", 2, null, false),
				new LandscapeEntryValue("FetchPort", Integer.toString(port(mail, fetchProtocol)), "", 1, false),
				new LandscapeEntryValue("SendProtocol", sendProtocol, "", 2, null, false),
				new LandscapeEntryValue("SendPort", Integer.toString(port(mail, sendProtocol)), "", 1, false)), 0);
		Host.deploy(server);
		return server;
	}

	public static int port(GreenMail mail, String protocol) {
		// Matching is case-insensitive. Any protocol not listed gives port 0.
		switch (protocol.toLowerCase()) {
		case "smtp": return mail.getSmtp().getPort();
		case "smtps": return mail.getSmtps().getPort();
		case "imap": return mail.getImap().getPort();
		case "imaps": return mail.getImaps().getPort();
		case "pop3": return mail.getPop3().getPort();
		case "pop3s": return mail.getPop3s().getPort();
		default: return 0;
		}
	}

	/** A message with the text (UTF-8) and the properties given as name, value pairs. */
	public static Message message(String content, String... properties) {
		Map<String, String> props = new HashMap<>();
		// Arguments are name, value pairs. An odd count throws on the last name, and a repeated
		// name keeps its last value.
		for (int i = 0; i < properties.length; i += 2) {
			props.put(properties[i], properties[i + 1]);
		}
		return BinaryMessageDeSerializer.createMessage(content.getBytes(StandardCharsets.UTF_8), props, false);
	}

	public static MessageList list(Message... messages) throws EpiBaseException {
		MessageList list = new Messages().createAnonymousMessageList();
		for (Message message : messages) {
			list.add(message);
		}
		return list;
	}

	/** A mailbox user on GreenMail, and the credential the platform keeps for it. */
	public static NamedReference<Credential> user(GreenMail mail, String address, String password) {
		// The address serves as both login and mail address, so the credential's user is the
		// address.
		mail.setUser(address, address, password);
		Credential credential = new Credential(SCENARIO, nextId(), "cred-" + address, CredentialType.TECHNICAL_LOGIN, address, password);
		Host.security().addCredential(credential);
		return credential.getNamedReference();
	}
}
