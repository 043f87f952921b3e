/*
 * Tests the validators for a server entry, a listener config and a writer config. Each is first
 * checked in a good state that must yield no findings, then broken so that each change yields one
 * finding. Findings are matched in order by prefix, as "SEVERITY name: text". The scenario stores
 * the server, so the channel configs can resolve its reference.
 */
package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.SCENARIO;
import static emds.epi.impl.adapter.email.TestSetup.nextId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.adapter.email.impl.EmailServerValidator;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The validators, each over a good element (no findings) and a faulty one (its findings in order).
 */
public class ValidatorTest {
	private final ProcessScenario scenario = new ProcessScenario();
	private final EmailServer server = new EmailServer(SCENARIO, nextId());

	/**
	 * The host name is what makes this server pass; storing it in the scenario lets the configs
	 * below refer to it by reference.
	 */
	@Before
	public void storeServer() {
		server.setName("mail");
		server.setHost("mail.example");
		scenario.store(server);
	}

	@Test
	public void serverValidator() {
		ValidationResult good = new ValidationResult();
		new EmailServerValidator().validateEnvironmentEntry(server, good);
		assertEquals(List.of(), good.getResults());

		// No host, fetch port 0 and a folder other than INBOX give three findings; no fetch
		// protocol is set, and the expected warning is still the POP3 one.
		EmailServer faulty = new EmailServer(SCENARIO, nextId());
		faulty.setName("bad");
		faulty.setFetchPort(0);
		faulty.setFolder("Archive");
		ValidationResult result = new ValidationResult();
		new EmailServerValidator().validateEnvironmentEntry(faulty, result);
		assertResults(result, "ERROR bad: Host attribute not set", "ERROR bad: Fetch port not properly set",
				"WARNING bad: in POP3 only INBOX is allowed");
	}

	@Test
	public void listenerValidator() throws Exception {
		EmailListenerConfig config = new EmailListenerConfig(SCENARIO, nextId());
		config.setName("in");
		config.onCreation(scenario);
		config.setServerReference(server.getReference());
		config.setUserRef(new NamedReference<>("login"));
		config.setEmailFilter("subject contains \"order\"");
		config.setBodyDeserializerConfig(new MessageSerializationConfig("text/plain"));
		assertResults(validate(new EmailListenerValidator(), config));

		// Each change below adds one finding, in this order: missing user (a warning), "is"
		// instead of "contains", zero maximal events, the body type "text", an attachments type
		// without a deserializer, and move on error without a folder.
		config.setUserRef(null);
		config.setEmailFilter("subject is \"order\"");
		config.setMaxEventCount(0);
		config.setBodyType("text");
		config.setAttachmentsType("application/pdf");
		config.setMoveOnError(true);
		assertResults(validate(new EmailListenerValidator(), config), "WARNING in: no user selected", "ERROR in: expected 'contains'",
				"ERROR in: At least one maximal simultaneous event expected", "ERROR in: invalid body type pattern text",
				"ERROR in: No attachments deserializer selected", "ERROR in: Missing error archive folder");
	}

	@Test
	public void writerValidator() throws Exception {
		EmailWriterConfig config = new EmailWriterConfig(SCENARIO, nextId());
		config.setName("out");
		config.onCreation(scenario);
		config.setServerReference(server.getReference());
		config.setUserRef(new NamedReference<>("login"));
		// Parameters written as $(NAME) are accepted in the sender, in a list mixed with a literal
		// address, and in the subject.
		config.setSenderAddress("$(FROM)");
		config.setPrimaryAddresses("orders@example.org, $(TO)");
		config.setSubject("Order $(ORDER)");
		config.setBodySerializerConfig(new MessageSerializationConfig("application/xml"));
		assertResults(validate(new EmailWriterValidator(), config));

		// Faults in finding order: unclosed "$(ORDER", a sender with no domain, no receivers, the
		// body type "xml", no body serializer, and an attachments type without a serializer.
		config.setSubject("Order $(ORDER");
		config.setSenderAddress("no address");
		config.setPrimaryAddresses("");
		config.setBodyType("xml");
		config.setBodySerializerConfig(null);
		config.setAttachmentsType("application/pdf");
		assertResults(validate(new EmailWriterValidator(), config), "ERROR out: parameter not closed", "ERROR out: Local address",
				"ERROR out: Missing receiver addresses", "ERROR out: invalid body type", "ERROR out: No body serializer selected",
				"ERROR out: No attachments serializer selected");
	}

	private ValidationResult validate(EmailValidator validator, EmailConfig config) {
		ValidationResult result = new ValidationResult();
		// Uses the shared scenario, where storeServer put the server, so the server reference
		// resolves.
		validator.validateChannel(scenario, config, result);
		return result;
	}

	/** The findings are as many as expected, and each starts with its expected text. */
	private static void assertResults(ValidationResult result, String... starts) {
		// The whole list is the assertion message, so a wrong count or prefix shows every finding;
		// prefixes are compared because findings may carry more text.
		List<String> results = result.getResults();
		assertEquals(results.toString(), starts.length, results.size());
		for (int i = 0; i < starts.length; i++) {
			assertTrue(results.toString(), results.get(i).startsWith(starts[i]));
		}
	}
}
