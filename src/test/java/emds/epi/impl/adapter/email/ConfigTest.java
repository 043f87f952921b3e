/*
 * Checks the email configuration elements without a mail server. An EmailServer is written to
 * landscape property values, read back into a new entry and copied, and must still give the same
 * fetch URI, send URI and trustee. Listener and writer configs must get the expected default
 * service interface from onCreation. copyState must carry every declared field. Each test uses its
 * own ProcessScenario: onCreation is given it, and parameters() loads the default operation back
 * from it. Field comparison goes by reflection over the concrete class plus EmailConfig, with
 * serializer configs and timers reduced by state() to comparable summaries.
 */
package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.SCENARIO;
import static emds.epi.impl.adapter.email.TestSetup.nextId;
import static org.junit.Assert.assertEquals;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.impl.adapter.stream.BinaryDeSerializerConfig;
import emds.util.TimeUnit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The elements the designer creates and copies: the server entry through its properties,
 * the channels' default service interfaces, and copyState.
 */
public class ConfigTest {
	/**
	 * JUnit builds a new instance for each test method, so this scenario never carries interfaces
	 * over from another test.
	 */
	private final ProcessScenario scenario = new ProcessScenario();

	@Test
	public void serverPropertiesRoundTripIntoUrisAndCopy() throws Exception {
		// The entry is built with setters, written to a property list, read into a second entry
		// starting at index 0, and copied into a third, so the asserts cover all three steps at
		// once.
		EmailServer server = new EmailServer(SCENARIO, nextId());
		server.setHost("mail.example");
		server.setFetchProtocol("imaps");
		server.setFetchPort(993);
		server.setFolder("Orders");
		server.setSendProtocol("smtps");
		server.setSendPort(465);
		server.setTrustee(new NamedReference<>("trusted"));
		List<LandscapeEntryValue> properties = new ArrayList<>();
		server.intAddProperties(properties);
		EmailServer read = new EmailServer(SCENARIO, nextId());
		read.intSetProperties(properties, 0);
		EmailServer copy = new EmailServer(SCENARIO, nextId());
		read.copyState(copy);

		assertEquals("imaps://mail.example:993/Orders", copy.getFetchURI().toString());
		assertEquals("smtps://mail.example:465/Orders", copy.getSendURI().toString());
		assertEquals(server.getTrustee(), copy.getTrustee());

		// For EWS_2010 the host holds a full endpoint URL, and both URIs are expected to be
		// exactly that host, with no port or folder added.
		read.intSetProperties(List.of(new LandscapeEntryValue("FetchProtocol", "EWS_2010", "", 2, null, false),
				new LandscapeEntryValue("Host", "https://mail.example/EWS/Exchange.asmx", "", 0, false)), 0);
		assertEquals(read.getHost(), read.getFetchURI().toString());
		assertEquals(read.getHost(), read.getSendURI().toString());

		// Protocols are looked up in upper case. The standard IMAP, IMAPS, POP3, POP3S, SMTP and
		// SMTPS ports come back in list order, and EWS_2010 gives 0.
		List<Integer> ports = new ArrayList<>();
		for (String protocol : List.of("IMAP", "IMAPS", "POP3", "POP3S", "SMTP", "SMTPS", "EWS_2010")) {
			ports.add(EmailServer.getDefaultPort(protocol));
		}
		assertEquals(List.of(143, 993, 110, 995, 25, 465, 0), ports);
	}

	@Test
	public void defaultInterfaceOfListenerAndOfEachWriterMode() throws Exception {
		EmailListenerConfig listener = new EmailListenerConfig(SCENARIO, nextId());
		listener.onCreation(scenario);
		// A listener's interface has a HEADER and a MSG parameter, both of type MESSAGE.
		assertEquals("[HEADER:MESSAGE, MSG:MESSAGE]", parameters(listener));

		// The position in this array is the writer mode number, from 0 to 4.
		String[] expected = { "[MSG:MESSAGE, ATTACHMENTS:MESSAGELIST]", "[MSG:MESSAGE, ATTACHMENT:MESSAGE, ATTACHMENTNAME:STRING]",
				"[ATTACHMENT:MESSAGE, ATTACHMENTNAME:STRING]", "[ATTACHMENTS:MESSAGELIST]",
				"[MSG:MESSAGE, ALTMSG:MESSAGE, IMAGES:MESSAGELIST, ATTACHMENTS:MESSAGELIST]" };
		for (int mode = 0; mode < expected.length; mode++) {
			// A new writer is made for each mode, and setMode comes before onCreation, so the
			// interface checked is the one created for that mode.
			EmailWriterConfig writer = new EmailWriterConfig(SCENARIO, nextId());
			writer.setMode(mode);
			writer.onCreation(scenario);
			assertEquals("mode " + mode, expected[mode], parameters(writer));
		}
	}

	@Test
	public void copyStateCopiesEveryField() throws Exception {
		EmailWriterConfig writer = new EmailWriterConfig(SCENARIO, nextId());
		// Every field of the writer is given a value by this test, so a field that copyState
		// skipped would differ in the copy and fail the reflective compare.
		writer.onCreation(scenario);
		channel(writer);
		writer.setSenderAddress("$(FROM)");
		writer.setSubject("Order");
		writer.setPrimaryAddresses("to@example.org");
		writer.setCcAddresses("cc@example.org");
		writer.setBccAddresses("bcc@example.org");
		writer.setBodyText("Dear");
		writer.setBodyType("text/html");
		writer.setBodySerializerConfig(new MessageSerializationConfig("text/html"));
		writer.setAttachmentsType("application/pdf");
		writer.setAttSerializerConfig(new MessageSerializationConfig("application/pdf"));
		writer.setMode(4);
		writer.setOvewriteBodyContentType(true);
		writer.setOvewriteAttContentType(true);
		EmailWriterConfig writerCopy = new EmailWriterConfig(SCENARIO, nextId());
		writer.copyState(scenario, writerCopy);
		assertCopied(writer, writerCopy, EmailWriterConfig.class);

		EmailListenerConfig listener = new EmailListenerConfig(SCENARIO, nextId());
		listener.onCreation(scenario);
		channel(listener);
		// The 30-second timer is compared through state() as its period in milliseconds, which is
		// 30000.
		listener.setTiming(new PeriodicallyTimer("PeriodicallyTiming", -1, TimeUnit.SECOND, 30));
		listener.setMaxEventCount(7);
		listener.setEmailFilter("subject contains \"order\"");
		listener.setBodyType("text/html");
		listener.setBodyDeserializerConfig(new MessageSerializationConfig("text/html"));
		listener.setAttachmentsType("*");
		listener.setAttDeserializerConfig(new BinaryDeSerializerConfig());
		listener.setAlternativeBodyType("text/plain");
		listener.setAlternativeBodyParserConfig(new BinaryDeSerializerConfig());
		listener.setRFC822MessageRequired(true);
		listener.setMoveOnSuccess(true);
		listener.setSuccessFolder("Done");
		listener.setMoveOnError(true);
		listener.setErrorFolder("Failed");
		EmailListenerConfig listenerCopy = new EmailListenerConfig(SCENARIO, nextId());
		listener.copyState(scenario, listenerCopy);
		assertCopied(listener, listenerCopy, EmailListenerConfig.class);
	}

	/**
	 * Gives the config a reference to a fresh server entry and a user named login; the entry
	 * itself is never stored in a scenario.
	 */
	private static void channel(EmailConfig config) {
		config.setServerReference(new EmailServer(SCENARIO, nextId()).getReference());
		config.setUserRef(new NamedReference<>("login"));
	}

	/**
	 * Loads the default operation from this test's scenario and renders its parameter list, for
	 * example [HEADER:MESSAGE, MSG:MESSAGE] for a listener.
	 */
	private String parameters(EmailConfig config) {
		return ((ServiceInterface) scenario.load(config.getDefaultOperation())).getParameter().toString();
	}

	/** Each field of the class and of EmailConfig is in the copy as in the original; configurations and timings as copies. */
	private static void assertCopied(EmailConfig original, EmailConfig copy, Class<?> type) throws IllegalAccessException {
		// getDeclaredFields returns only the fields declared on that one class, so EmailConfig's
		// fields are added by hand; fields of any other superclass are not compared.
		List<Field> fields = new ArrayList<>(List.of(type.getDeclaredFields()));
		fields.addAll(List.of(EmailConfig.class.getDeclaredFields()));
		for (Field field : fields) {
			field.setAccessible(true);
			// The field name serves as the assertion message, so a failure names the field that
			// was not copied.
			assertEquals(field.getName(), state(field.get(original)), state(field.get(copy)));
		}
		assertEquals(original.getDefaultOperation(), copy.getDefaultOperation());
	}

	/**
	 * Serializer configs are reduced to their class simple name plus default content type, and
	 * timers to their period in milliseconds, so separate instances with equal settings compare
	 * equal. Any other value is compared with its own equals.
	 */
	private static Object state(Object value) {
		if (value instanceof MessageSerializationConfig) {
			return value.getClass().getSimpleName() + " " + ((MessageSerializationConfig) value).getDefaultContentType();
		}
		if (value instanceof PeriodicallyTimerBase) {
			return ((PeriodicallyTimerBase) value).getPeriodMillis();
		}
		return value;
	}
}
