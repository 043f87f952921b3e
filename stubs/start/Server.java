// Example of the platform's server (stand-in): sends a mail through EmailWriter and receives it through EmailListener.
package start;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.impl.adapter.email.EmailListener;
import emds.epi.impl.adapter.email.EmailListenerConfig;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.EmailWriter;
import emds.epi.impl.adapter.email.EmailWriterConfig;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.server.Host;
import emds.util.TimeUnit;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import exchange.ExchangeStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Starts GreenMail (or, with --ews, the Exchange stand-in) on 127.0.0.1, then does the platform's part:
 * deploys a server entry and a credential, creates a writer and a listener channel, sends one mail
 * and prints the event the listener publishes for it.
 * Arguments: [--ews] receiver subject body-text [attachment files...]
 */
public class Server {
	public static void main(String[] arguments) throws Exception {
		boolean ews = arguments.length > 0 && arguments[0].equals("--ews");
		String[] args = ews ? Arrays.copyOfRange(arguments, 1, arguments.length) : arguments;
		if (args.length < 3) {
			System.err.println("usage: [--ews] receiver subject body-text [attachment files...]");
			System.exit(2);
		}
		GreenMail greenMail = new GreenMail(new ServerSetup[] { ServerSetup.SMTP.createCopy("127.0.0.1").dynamicPort(),
				ServerSetup.IMAP.createCopy("127.0.0.1").dynamicPort() });
		ExchangeStandIn exchange = new ExchangeStandIn(0, args[0]);
		List<LandscapeEntryValue> properties;
		if (ews) {
			exchange.start();
			exchange.addUser(args[0], "secret", args[0]);
			properties = List.of(new LandscapeEntryValue("Host", exchange.getUrl(), "", 0, false),
					new LandscapeEntryValue("FetchProtocol", "EWS_2010", "", 2, null, false),
					new LandscapeEntryValue("Mailbox", args[0], "", 0, false));
		} else {
			greenMail.start();
			greenMail.setUser(args[0], args[0], "secret");
			properties = List.of(new LandscapeEntryValue("Host", "127.0.0.1", "", 0, false),
					new LandscapeEntryValue("FetchProtocol", "IMAP", "", 2, null, false),
					new LandscapeEntryValue("FetchPort", Integer.toString(greenMail.getImap().getPort()), "", 1, false),
					new LandscapeEntryValue("SendProtocol", "SMTP", "", 2, null, false),
					new LandscapeEntryValue("SendPort", Integer.toString(greenMail.getSmtp().getPort()), "", 1, false));
		}
		try {
			ProcessScenario scenario = new ProcessScenario();
			Host.settings().setParameterValue("adapter.email.connect.timeout", "10,SECOND");

			EmailServer server = new EmailServer("example", 1);
			server.setName("mail server");
			server.intSetProperties(properties, 0);
			scenario.store(server);
			Host.deploy(server);
			Credential login = new Credential("example", 2, "mailbox login", CredentialType.TECHNICAL_LOGIN, args[0], "secret");
			Host.security().addCredential(login);

			EmailWriterConfig writerConfig = new EmailWriterConfig("example", 3);
			writerConfig.setName("send mail");
			writerConfig.onCreation(scenario);
			writerConfig.setServerReference(server.getReference());
			writerConfig.setUserRef(login.getNamedReference());
			writerConfig.setMode(3);
			writerConfig.setBodyType("text/plain");
			writerConfig.setSenderAddress("orchestra@example.org");
			writerConfig.setPrimaryAddresses(args[0]);
			writerConfig.setSubject(args[1]);
			writerConfig.setBodyText(args[2]);
			writerConfig.setAttachmentsType("application/octet-stream");

			EmailListenerConfig listenerConfig = new EmailListenerConfig("example", 4);
			listenerConfig.setName("receive mail");
			listenerConfig.onCreation(scenario);
			listenerConfig.setServerReference(server.getReference());
			listenerConfig.setUserRef(login.getNamedReference());
			listenerConfig.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, TimeUnit.SECOND, 1));
			listenerConfig.setAttachmentsType("*");

			EmailWriter writer = Host.start(new EmailWriter(), writerConfig);
			MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
			MessageList attachments = store.getMessageListFactory().createAnonymousMessageList();
			for (int i = 3; i < args.length; i++) {
				Path file = Path.of(args[i]);
				Map<String, String> fileProperties = new HashMap<>();
				fileProperties.put("FILENAME", file.getFileName().toString());
				String type = Files.probeContentType(file);
				fileProperties.put("Content-Type", type == null ? "application/octet-stream" : type);
				attachments.add(BinaryMessageDeSerializer.createMessage(Files.readAllBytes(file), fileProperties, false));
			}
			writer.serveMethod(Map.of("ATTACHMENTS", attachments), false);
			System.out.println("sent: " + writer.getState().getDetailInfo());

			CountDownLatch received = new CountDownLatch(1);
			Host.deploy(EmailListener.class, listenerConfig);
			EmailListener listener = Host.start(new EmailListener(), listenerConfig, (event, qos) -> {
				event.getEventProperties().getVariables().forEach((name, value) -> System.out.println(name + ": " + value));
				received.countDown();
			});
			received.await();
			while (ews ? !exchange.getMessages(args[0], "Inbox").isEmpty() : greenMail.getReceivedMessages().length > 0) {
				Thread.sleep(100);
			}
			System.out.println("received, and gone from the mailbox: " + listener.getState().getDetailInfo());
			listener.stop();
			Host.unDeploy(EmailListener.class, listenerConfig);
		} finally {
			greenMail.stop();
			exchange.stop();
		}
	}
}
