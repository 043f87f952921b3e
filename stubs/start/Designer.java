// Example of the platform's designer (stand-in): opens the server dialog and both channel editors over a small scenario.
package start;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.adapter.email.EmailListenerConfig;
import emds.epi.impl.adapter.email.EmailListenerEditor;
import emds.epi.impl.adapter.email.EmailListenerValidator;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.EmailWriterConfig;
import emds.epi.impl.adapter.email.EmailWriterEditor;
import emds.epi.impl.adapter.email.EmailWriterValidator;
import emds.epi.impl.adapter.email.impl.EmailPanelDescriptor;
import emds.epi.impl.adapter.email.impl.EmailServerValidator;
import emds.epi.impl.server.Host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Builds a small scenario (a server entry, a trusted-server and a login credential, a listener and a
 * writer channel), opens the server dialog and both channel editors in one window, and when the window
 * is closed writes their state back and prints what each validator reports.
 */
public class Designer {
	public static void main(String[] args) throws Exception {
		ProcessScenario scenario = new ProcessScenario();
		Credential trusted = new Credential("designer", 1, "mail server", CredentialType.TRUSTED_SERVER, "127.0.0.1", null);
		Credential login = new Credential("designer", 2, "mailbox login", CredentialType.TECHNICAL_LOGIN, "orders@example.org", "secret");
		scenario.store(trusted);
		scenario.store(login);
		Host.security().addCredential(trusted);
		Host.security().addCredential(login);

		EmailServer server = new EmailServer("designer", 3);
		server.setName("mail server");
		server.intSetProperties(List.of(new LandscapeEntryValue("Host", "127.0.0.1", "", 0, false),
				new LandscapeEntryValue("Trusted Server", trusted.getNamedReference().getUniqueName(), "", 2, null, false),
				new LandscapeEntryValue("FetchProtocol", "IMAPS", "", 2, null, false),
				new LandscapeEntryValue("FetchPort", Integer.toString(EmailServer.getDefaultPort("IMAPS")), "", 1, false),
				new LandscapeEntryValue("SendProtocol", "SMTPS", "", 2, null, false),
				new LandscapeEntryValue("SendPort", Integer.toString(EmailServer.getDefaultPort("SMTPS")), "", 1, false)), 0);
		scenario.store(server);

		EmailListenerConfig listener = new EmailListenerConfig("designer", 4);
		listener.setName("receive mail");
		listener.onCreation(scenario);
		listener.setServerReference(server.getReference());
		listener.setUserRef(login.getNamedReference());
		EmailWriterConfig writer = new EmailWriterConfig("designer", 5);
		writer.setName("send mail");
		writer.onCreation(scenario);
		writer.setServerReference(server.getReference());
		writer.setUserRef(login.getNamedReference());

		SwingUtilities.invokeLater(() -> open(scenario, server, listener, writer));
	}

	private static void open(ProcessScenario scenario, EmailServer server, EmailListenerConfig listener, EmailWriterConfig writer) {
		EmailPanelDescriptor serverDialog = new EmailPanelDescriptor();
		serverDialog.init(null, server, scenario);
		JComponent serverPanel = (JComponent) serverDialog.getPanelComponent();
		serverPanel.setBorder(BorderFactory.createTitledBorder(serverDialog.getTitle()));
		serverDialog.onActivate();
		EmailListenerEditor listenerEditor = new EmailListenerEditor();
		EmailWriterEditor writerEditor = new EmailWriterEditor();
		JTabbedPane editors = new JTabbedPane();
		editors.addTab(listener.getName(), new JScrollPane(listenerEditor.open(listener, scenario, true)));
		editors.addTab(writer.getName(), new JScrollPane(writerEditor.open(writer, scenario, true)));

		JFrame frame = new JFrame("Email adapter designer");
		frame.add(serverPanel, BorderLayout.WEST);
		frame.add(editors, BorderLayout.CENTER);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				int status = 0;
				try {
					Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if (focused instanceof JFormattedTextField) {
						((JFormattedTextField) focused).commitEdit();
					}
					if (serverDialog.checkInputFields()) {
						serverDialog.onDeactivate();
					}
					listenerEditor.apply();
					writerEditor.apply();
					report(server.getName(), result -> new EmailServerValidator().validateEnvironmentEntry(server, result));
					report(listener.getName(), result -> new EmailListenerValidator().validateChannel(scenario, listener, result));
					report(writer.getName(), result -> new EmailWriterValidator().validateChannel(scenario, writer, result));
				} catch (EpiBaseException | ParseException e) {
					System.err.println("cannot write back: " + e.getMessage());
					status = 1;
				}
				frame.dispose();
				System.exit(status);
			}
		});
		frame.setSize(1200, 800);
		frame.setVisible(true);
	}

	private static void report(String element, Consumer<ValidationResult> validator) {
		ValidationResult result = new ValidationResult();
		validator.accept(result);
		System.out.println(element + ": " + (result.getResults().isEmpty() ? "valid" : result.getResults().size() + " finding(s)"));
		result.getResults().forEach(line -> System.out.println("  " + line));
	}
}
