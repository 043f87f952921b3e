/*
 * Drives the designer's Swing forms headless. The server dialog and the listener and writer
 * editors are opened on a stored server entry and stored credentials. Widgets are found by the
 * text of the label just before them, changed, and applied, and the elements are checked
 * afterwards. Each test instance stores the two credentials while its fields initialise and the
 * server in storeServer, so the combo boxes can offer them by name. parameters() reads the
 * resulting default interface back from the scenario as a list of names.
 */
package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.SCENARIO;
import static emds.epi.impl.adapter.email.TestSetup.nextId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.impl.adapter.email.impl.EmailPanelDescriptor;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JMimePatternBox;
import emds.util.type.Parameter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/**
 * The designer's screens, made and read headless: the server dialog and the two channel editors
 * read an element, their fields are changed, and they write it back.
 */
public class DesignerTest {
	private final ProcessScenario scenario = new ProcessScenario();
	/**
	 * These field initialisers store credentials into the scenario and run in declaration order,
	 * so scenario has to stay declared before them.
	 */
	private final Credential trusted = credential("trusted", CredentialType.TRUSTED_SERVER);
	private final Credential login = credential("login", CredentialType.TECHNICAL_LOGIN);
	private final EmailServer server = new EmailServer(SCENARIO, nextId());

	/**
	 * Runs before each test. It stores the server with an imap fetch on port 143, which the
	 * editors later show with INBOX as its folder.
	 */
	@Before
	public void storeServer() {
		server.setName("mail");
		server.setHost("mail.example");
		server.setFetchProtocol("imap");
		server.setFetchPort(143);
		scenario.store(server);
	}

	@Test
	public void serverDialogShowsPromptsAndWritesBackTheEntry() throws Exception {
		EmailPanelDescriptor dialog = new EmailPanelDescriptor();
		// The steps run in this order: init with the entry and scenario, build the panel, then
		// onActivate before any field is read.
		dialog.init(null, server, scenario);
		Container panel = (Container) dialog.getPanelComponent();
		dialog.onActivate();
		JTextField host = field(panel, "host/ip", 0);
		assertEquals("mail.example", host.getText());

		host.setText("mail2.example");
		// Two fields follow a label reading protocol. Index 0 is the fetch protocol and index 1
		// the send protocol, as the asserted URIs show.
		this.<JComboBox<?>>field(panel, "protocol", 0).setSelectedItem("IMAPS");
		this.<JComboBox<?>>field(panel, "protocol", 1).setSelectedItem("SMTPS");
		// checkInputFields returns true here while still recording one prompt, because SSL
		// protocols were chosen with no trusted server.
		assertTrue(dialog.checkInputFields());
		assertEquals("SSL without a trusted server prompts", 1, dialog.getErrors().size());
		this.<JComboBox<?>>field(panel, "trusted server", 0).setSelectedItem("trusted");
		dialog.checkInputFields();
		assertEquals(1, dialog.getErrors().size());

		// Both the returned entry and the original server are checked after onDeactivate. Only the
		// protocols were changed, yet the ports come out as 993 and 465 instead of 143, so
		// choosing a protocol also sets its default port.
		EmailServer entry = (EmailServer) dialog.getEntry();
		dialog.onDeactivate();
		for (EmailServer written : List.of(entry, server)) {
			assertEquals("imaps://mail2.example:993/INBOX", written.getFetchURI().toString());
			assertEquals("smtps://mail2.example:465/INBOX", written.getSendURI().toString());
			assertEquals(trusted.getNamedReference(), written.getTrustee());
		}
	}

	@Test
	public void listenerEditorWritesChannelAndInterface() throws Exception {
		EmailListenerConfig config = new EmailListenerConfig(SCENARIO, nextId());
		config.onCreation(scenario);
		config.setServerReference(server.getReference());
		EmailListenerEditor editor = new EmailListenerEditor();
		Container panel = (Container) editor.open(config, scenario);
		// The read-only server uri field shows the referenced server's fetch URI.
		assertEquals("imap://mail.example:143/INBOX", this.<JTextField>field(panel, "server uri", 0).getText());

		this.<JTextField>field(panel, "email filter", 0).setText("subject contains \"order\"");
		this.<JComboBox<?>>field(panel, "user", 0).setSelectedItem("login");
		this.<JCheckBox>field(panel, "", 0).setSelected(true);
		// The first type pattern box holds the body type and the second the attachments type, in
		// form order. The value * accepts every attachment type.
		this.<JMimePatternBox>field(panel, "type pattern", 0).setSelectedType("text/html");
		this.<JMimePatternBox>field(panel, "type pattern", 1).setSelectedType("*");
		// Choosing index 1 of complete action turns on move-on-success, and the folder typed next
		// becomes the success folder.
		this.<JComboBox<?>>field(panel, "complete action", 0).setSelectedIndex(1);
		this.<JTextField>field(panel, "mail folder", 0).setText("Done");
		editor.apply();

		assertEquals(server.getReference(), config.getServerReference());
		assertEquals(login.getNamedReference(), config.getUserRef());
		assertEquals("subject contains \"order\"", config.getEmailFilter());
		// The timing, which this test never set, comes out as 300000 ms, that is five minutes.
		assertEquals(300000, config.getTiming().getPeriodMillis());
		assertEquals("text/plain", config.getAlternativeBodyType());
		assertEquals("*", config.getAttachmentsType());
		assertTrue(config.isMoveOnSuccess());
		assertEquals("Done", config.getSuccessFolder());
		// With these settings the interface lists BINARY, ATTACHMENTS, IMAGES and ALTMSG after
		// HEADER and MSG, in this order.
		assertEquals(List.of("HEADER", "MSG", "BINARY", "ATTACHMENTS", "IMAGES", "ALTMSG"), parameters(config));
	}

	@Test
	public void writerEditorKeepsStoredChannelAndWritesChanges() throws Exception {
		EmailWriterConfig config = new EmailWriterConfig(SCENARIO, nextId());
		config.onCreation(scenario);
		config.setServerReference(server.getReference());
		config.setUserRef(login.getNamedReference());
		EmailWriterEditor editor = new EmailWriterEditor();
		Container panel = (Container) editor.open(config, scenario);
		assertFalse("mode 0 takes the body from a serializer", first(panel, JInfoDetailSettingColl.class).isVisible());
		// Applying the untouched form keeps the stored user, sets the body type to application/xml
		// and leaves both overwrite flags false.
		editor.apply();
		assertEquals("application/xml", config.getBodyType());
		assertFalse(config.isOvewriteBodyContentType() || config.isOvewriteAttContentType());
		assertEquals(login.getNamedReference(), config.getUserRef());
		assertEquals(List.of("MSG", "ATTACHMENTS"), parameters(config));

		// Mode 3 has only ATTACHMENTS of its own. The $(...) placeholders typed into from, subject
		// and body each add a parameter, while the plain address in to adds none.
		this.<JComboBox<?>>field(panel, "mode", 0).setSelectedIndex(3);
		this.<JTextField>field(panel, "from", 0).setText("$(SENDER)");
		this.<JTextField>field(panel, "to", 0).setText("orders@example.org");
		this.<JTextField>field(panel, "subject", 0).setText("Order $(ORDER)");
		this.<JTextArea>first(panel, JTextArea.class).setText("Dear $(NAME),");
		editor.apply();

		assertEquals(3, config.getMode());
		assertEquals("text/plain", config.getBodyType());
		assertEquals("Order $(ORDER)", config.getSubject());
		assertEquals("Dear $(NAME),", config.getBodyText());
		// Compared as a set, because the order of the placeholder parameters is not asserted.
		assertEquals(Set.of("ATTACHMENTS", "SENDER", "ORDER", "NAME"), new HashSet<>(parameters(config)));
	}

	/**
	 * Credentials are stored in the scenario so that the trusted server and user combo boxes can
	 * list them by name.
	 */
	private Credential credential(String name, CredentialType type) {
		Credential credential = new Credential(SCENARIO, nextId(), name, type, name + "@example.org", "secret");
		scenario.store(credential);
		return credential;
	}

	private List<String> parameters(EmailConfig config) {
		List<String> names = new ArrayList<>();
		for (Parameter parameter : ((ServiceInterface) scenario.load(config.getDefaultOperation())).getParameter()) {
			names.add(parameter.getName());
		}
		return names;
	}

	/** The nth component that follows a label with this text, as the forms lay them out. */
	@SuppressWarnings("unchecked")
	private <T extends Component> T field(Container root, String label, int nth) {
		// Only exact JLabel instances match, so label subclasses are skipped. nth counts matches
		// in depth-first order, and a label that is not found makes found.get throw
		// IndexOutOfBoundsException.
		List<Component> found = new ArrayList<>();
		collect(root, component -> component.getClass() == JLabel.class && label.equals(((JLabel) component).getText()), found, true);
		return (T) found.get(nth);
	}

	@SuppressWarnings("unchecked")
	private <T extends Component> T first(Container root, Class<T> type) {
		List<Component> found = new ArrayList<>();
		// Returns the first descendant of the type in depth-first pre-order; the root itself is
		// never tested.
		collect(root, type::isInstance, found, false);
		return (T) found.get(0);
	}

	/**
	 * With next set, the sibling after a matching component is recorded, and a match that is the
	 * last child is skipped so that i + 1 stays inside the array. Every Swing component is a
	 * Container, so the recursion reaches every descendant.
	 */
	private void collect(Container parent, Predicate<Component> test, List<Component> found, boolean next) {
		Component[] children = parent.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (test.test(children[i]) && (!next || i + 1 < children.length)) {
				found.add(next ? children[i + 1] : children[i]);
			}
			if (children[i] instanceof Container) {
				collect((Container) children[i], test, found, next);
			}
		}
	}
}
