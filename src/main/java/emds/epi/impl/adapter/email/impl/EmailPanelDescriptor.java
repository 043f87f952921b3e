/*
 * Swing wizard page for editing an EmailServer entry's host, trusted server, and fetch and send
 * settings. init binds the entry to edit and links this page after the previous one. onActivate
 * copies the entry into the fields and onDeactivate writes the fields back. getEntry builds a
 * separate EmailServer from the current fields without touching the bound one. Protocols are
 * stored in lower case and shown in upper case in the combo boxes. Choosing an EWS fetch protocol
 * puts the form into a mode with no send protocol, fixed ports and an editable mailbox.
 */
package emds.epi.impl.adapter.email.impl;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.graph.dialogs.EntryPanelDescriptor;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.email.EmailServer;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JSecurityComboBox;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

/**
 * panel descriptor for e-mail server dialog
 */
public class EmailPanelDescriptor extends EntryPanelDescriptor {
	/**
	 * target config data
	 */
	private EmailServer config;
	private JTextField host = new JTextField( );
	
	private JComboBox fetchProtocolNameBox;
	
	private JFormattedTextField fetchPortField = new JFormattedTextField(NumberFormat.getIntegerInstance()); 
	
	private JTextField defaultFolderField;
	
	private JTextField mailbox;
	
	private JComboBox sendProtocolNameBox;
	
	private JFormattedTextField sendPortField;
	private JSecurityComboBox trusteeBox;
	
	@SuppressWarnings("unchecked")
	public EmailPanelDescriptor() {
		super( "EMailPanel" );

		fetchProtocolNameBox = new JComboBox( EmailServer.fetchProtocolNames);
		// The listener runs later, on selection changes, so sendProtocolNameBox, mailbox and
		// sendPortField, which are assigned further down, are set by then. Swing fires it for both
		// the deselected and the newly selected item. The body reads the current selection, so
		// both runs end in the same state.
		fetchProtocolNameBox.addItemListener( new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e) {
				String prot= (String) fetchProtocolNameBox.getSelectedItem( );
				// Each protocol change resets the port to that protocol's default from
				// EmailServer.
				int port= EmailServer.getDefaultPort( prot );
				setFetchPortField( port );
				if (prot.contains("EWS")) {
					// A cleared send selection makes onDeactivate and getEntry store an empty send
					// protocol.
					sendProtocolNameBox.setSelectedItem(null);
					sendProtocolNameBox.setEnabled( false );
					sendPortField.setEnabled( false );
					fetchPortField.setEnabled( false );
					mailbox.setEditable( true );
					// Restores the bound entry's mailbox, so init must have run before the fetch
					// box changes.
					mailbox.setText(EmailPanelDescriptor.this.config.getMailbox( ));
				} else {
					sendProtocolNameBox.setEnabled( true );
					sendPortField.setEnabled( true );
					fetchPortField.setEnabled( true );
					// Leaving EWS selects the first send protocol, which fires the send listener
					// and fills in its default port.
					sendProtocolNameBox.setSelectedIndex( 0 );
					mailbox.setEditable( false );
					mailbox.setText("");
				}
			}			
		});

		defaultFolderField = new JTextField( );
		mailbox = new JTextField( );
		
		sendPortField = new JFormattedTextField(NumberFormat.getIntegerInstance());
		sendProtocolNameBox = new JComboBox( EmailServer.sendProtocolNames);
		sendProtocolNameBox.addItemListener( new ItemListener(){
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				String prot= (String) sendProtocolNameBox.getSelectedItem( );
				int port= EmailServer.getDefaultPort( prot );
				setSendPortField(port);
			}
		});

		trusteeBox = new JSecurityComboBox(CredentialType.TRUSTED_SERVER);
	}

	@Override
	public Component getPanelComponent() {
		// The columns are a right-aligned label, a 4dlu gap and a field that takes the remaining
		// width. Rows are added in the order that layout appends them.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow",
				"");// rows are appended by the builder

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder(); // panel-border

		layout(builder);

		return builder.getPanel();
	}

	@Override
	public void init(LinkedPanelDescriptor prev, EnvironmentEntry entry,
			ProcessScenario scenario) {
		setPrev(prev);
		if (prev != null) {
			prev.setNext(this);
		}
		config = (EmailServer) entry;
		
        trusteeBox.initialize( scenario, LocalizedStringRepository.get("description.no_trustee") );
	}

	protected void layout(DefaultFormBuilder builder) {
		builder.append( LocalizedStringRepository.get("description.host/ip"), host);
		builder.append( LocalizedStringRepository.get("description.trusted_server"), trusteeBox );

		builder.appendSeparator( LocalizedStringRepository.get("description.fetch") );
		builder.append( LocalizedStringRepository.get("description.protocol"), fetchProtocolNameBox );
		builder.append( LocalizedStringRepository.get("description.port"), fetchPortField );
		builder.append( LocalizedStringRepository.get("description.default_folder"), defaultFolderField );
		builder.append( LocalizedStringRepository.get("description.mailbox"), mailbox );

		builder.appendSeparator( LocalizedStringRepository.get("description.send") );
		builder.append( LocalizedStringRepository.get("description.protocol"), sendProtocolNameBox );
		builder.append( LocalizedStringRepository.get("description.port"), sendPortField );
	}

	@Override
	public String getTitle() {
		return LocalizedStringRepository.get("description.e-mail-server_settings");
	}

	public EmailServer getConfig() {
		return config;
	}

	@Override
	public boolean checkInputFields() {
		String fetchProtocol = (String) fetchProtocolNameBox
				.getSelectedItem();
		String sendProtocol= (String)sendProtocolNameBox.getSelectedItem();
		
		// EWS returns before the trusted-server check; this matters because "EWS" itself ends in
		// "s".
		if (fetchProtocol.contains("EWS")) {
			return true;
		}
		
		// A protocol name ending in "s", such as "IMAPS" lower-cased to "imaps", needs a trusted
		// server; without one an error is shown.
		if ((fetchProtocol.toLowerCase().endsWith("s") || sendProtocol.toLowerCase().endsWith("s")) &&
            (trusteeBox.getSelectedReference( ) == null)) {
		  showError(LocalizedStringRepository.get("dialog.please_specify_a_trusted_server"));
		}
		return true;
	}
	
	public void setFetchPortField(int port){
		fetchPortField.setValue(port);
	}
	
	public void setSendPortField(int port){
		sendPortField.setValue(port);
	}
	
	@Override
	public void onActivate() {
		host.setText(config.getHost( ));
		
		String fetchProtocol = config.getFetchProtocol( );
		// The box holds upper-case names, so the stored lower-case protocol is upper-cased to
		// match; for example "imaps" selects "IMAPS". The selection fires the listener, which
		// resets the port to the default, so the stored port is set right after to replace it.
		fetchProtocolNameBox
			.setSelectedItem(fetchProtocol.toUpperCase());
		setFetchPortField(config.getFetchPort( ));
		
		String sendProtocol = config.getSendProtocol( );
		// Same order here: the selection comes first, then the stored send port replaces the
		// default set by the send listener.
		sendProtocolNameBox
								.setSelectedItem(sendProtocol.toUpperCase());
		setSendPortField(config.getSendPort( ));
		
		// TODO: select folder
		String folderName = config.getFolder( );
		defaultFolderField.setText(folderName);
		mailbox.setText( config.getMailbox( ) );
		trusteeBox.selectByReference( config.getTrustee( 	) );
	}

	@Override
	public void onDeactivate() {
		// TODO: add rudimentary error handling
		config.setHost( host.getText( ) );
		// A JFormattedTextField with an integer format holds a Number value; the port is narrowed
		// with intValue.
		Number fetchPort = (Number)fetchPortField.getValue( );
		config.setFetchPort(   fetchPort.intValue( ) );
		String fetchProtocol = (String)fetchProtocolNameBox
							.getSelectedItem( );
		config.setFetchProtocol(fetchProtocol.toLowerCase( ));
		config.setFolder(defaultFolderField.getText( ));
		config.setMailbox( mailbox.getText( ) );
		
		Number sendPort = (Number)sendPortField.getValue( );
		config.setSendPort( sendPort.intValue( ) );
		String sendProtocol= (String)sendProtocolNameBox
						.getSelectedItem( );
		// A cleared send box, as in EWS mode, is stored as an empty string.
		sendProtocol=sendProtocol==null?"":sendProtocol.toLowerCase( );
		config.setSendProtocol(sendProtocol);
	
		config.setTrustee( trusteeBox.getSelectedReference() );
	}

	@Override
	public String getTaskDescription() {
		return LocalizedStringRepository.get("description.define_base_settings_for_the_e-mail_server_connection");
	}

	@Override
	public EnvironmentEntry getEntry() {
		// A fresh EmailServer with a placeholder name and id receives copies of the field values,
		// so the bound config stays unchanged. The entry type name is read from config, so init
		// must have run first.
		EmailServer entry = new EmailServer ( "N/A", 0L );
		
		Number fetchPort = (Number)fetchPortField.getValue( );
		String fetchProtocol = (String)fetchProtocolNameBox
				.getSelectedItem( );
		
		Number sendPort = (Number)sendPortField.getValue( );
		String sendProtocol= (String)sendProtocolNameBox
							.getSelectedItem( );
		
		entry.setEntryTypeName( config.getEntryTypeName( ));
		entry.setHost( host.getText( ) );
		entry.setFetchPort(  fetchPort.intValue( ) );
		fetchProtocol=fetchProtocol==null?"":fetchProtocol.toLowerCase( );
		entry.setFetchProtocol( fetchProtocol );
		entry.setFolder( defaultFolderField.getText( ) );
		entry.setMailbox( mailbox.getText( ) );
		
		entry.setSendPort( sendPort.intValue( ));
		sendProtocol=sendProtocol==null?"":sendProtocol.toLowerCase( );
		entry.setSendProtocol(sendProtocol);
		entry.setTrustee( trusteeBox.getSelectedReference() );
		
		return entry;
	}
	
	@Override
	public boolean areCredentialsRequired() {
		return true;
	}
}
