/*
 * Editor form for an e-mail listener channel: createComponents builds the widgets,
 * layoutComponents places them after the inherited fields, readChannelState copies an
 * EmailListenerConfig into them and writeChannelState copies them back. Widgets must exist before
 * layout or state transfer, so createComponents runs first. The inherited channel, scenario and
 * selectedServer are shared by all these steps. After saving, writeChannelState also brings the
 * parameter list of the channel's default operation in the scenario into line with the chosen body
 * type, the RFC822 option and the attachment setting. selectItem shows the fetch URI of the chosen
 * mail server.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.BinaryDeSerializerConfig;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.util.LocalizedStringRepository;
import emds.util.MimeTypePattern;
import emds.util.swing.JInfoDetailCallback;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JMimePatternBox;
import emds.util.swing.JPeriodicallyTiming;
import emds.util.type.Parameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class EmailListenerEditor extends EmailChannelEditor {

	/**
	 * Shared by both action boxes; the code treats index 0 as delete and index 1 as move to a
	 * folder when reading, writing and enabling the folder fields.
	 */
	private static final String[] cmdNames = {LocalizedStringRepository.get("description.delete"), 
			                                  LocalizedStringRepository.get("description.move")};
	
	/**
	 * Read-only; selectItem fills it from the selected server's fetch URI, and writeChannelState
	 * never reads it.
	 */
	private JTextField      uriField;
	
	private JTextField      emailFilter;
	
	private JPeriodicallyTiming timingPanel;

	/**
	 * Integer-only field; writeChannelState stores 10 when it holds no value.
	 */
	private JFormattedTextField maxEventCount;
	
	private JCheckBox requireRFC822Message;
	
	private JMimePatternBox  bodyTypePatternBox;
	private SerializerConfigComponent2   bodyDeserializer;
	
	private JInfoDetailSettingColl attachmentHandlingPane;
	private JMimePatternBox  attachmentsTypeBox;
	private SerializerConfigComponent2  attachmentsDeserializer;
	
	private JComboBox errorAction;
	private JTextField errorArchive;
	private JComboBox successAction;
	private JTextField successArchive;
	
	@Override
	protected void createComponents() {
		super.createComponents();

		uriField = new JTextField(40);
		// Not editable because it only shows a value derived from the selected server.
		uriField.setEditable(false);
	
		emailFilter = new JTextField(10);
		emailFilter.setToolTipText("Syntax: subject contains \"<search criteria>\"");
		
		timingPanel = new JPeriodicallyTiming();
		
		maxEventCount = new JFormattedTextField(NumberFormat.getIntegerInstance());
		
		requireRFC822Message = new JCheckBox(LocalizedStringRepository.get("description.email_inbound_rfc_required"));
		
		bodyTypePatternBox = new JMimePatternBox(new String[]{ JMimePatternBox.BINARY,
				                                               JMimePatternBox.HTML,
				                                               JMimePatternBox.TEXT });
		
		bodyDeserializer = new SerializerConfigComponent2(SerializerMode.INGOING, null);
		
		attachmentHandlingPane = new JInfoDetailSettingColl();
		
		// Offers a no-use choice; both the info callback and the validator treat a null or empty
		// selection as "ignore attachments".
		attachmentsTypeBox = new JMimePatternBox(new String[]{ JMimePatternBox.DONT_USE,
															   JMimePatternBox.ANY, 
				                                               JMimePatternBox.PDF,
				                                               JMimePatternBox.XML,
				                                               JMimePatternBox.BINARY });
		
		attachmentsDeserializer = new SerializerConfigComponent2(SerializerMode.INGOING, null);
		
		successAction = new JComboBox(cmdNames);
		successArchive = new JTextField(30);
		// The archive folder field is enabled only while "move" (index 1) is chosen;
		// readChannelState sets the same enabled state itself when loading a config.
		successAction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				successArchive.setEnabled(successAction.getSelectedIndex()==1);
			}
		});
		
		errorAction = new JComboBox(cmdNames);
		errorArchive = new JTextField(30);
		errorAction.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				errorArchive.setEnabled(errorAction.getSelectedIndex()==1);
			}
		});
	}


	/**
	 * Narrows the inherited channel; a channel of any other type throws ClassCastException here.
	 */
	protected EmailListenerConfig getChannel() {
		return (EmailListenerConfig) super.getChannel();
	}
	
	protected void layoutComponents() {
		super.layoutComponents();
		
		appendComponent(LocalizedStringRepository.get("description.server_uri"), uriField);
		
		appendSeparator(LocalizedStringRepository.get("description.inbound_processing"));
		appendComponent(LocalizedStringRepository.get("description.email_filter"), emailFilter);		
		appendComponent(LocalizedStringRepository.get("description.polling_period"), timingPanel);
		appendComponent(LocalizedStringRepository.get("description.max._simult._events"), maxEventCount);
		
		appendSeparator(LocalizedStringRepository.get("description.mail_body"));
		appendComponent("", requireRFC822Message);
		appendComponent(LocalizedStringRepository.get("description.type_pattern"), bodyTypePatternBox);
		appendComponent(LocalizedStringRepository.get("description.deserializer"), bodyDeserializer);
		
		attachmentHandlingPane.setDescription("Attachment handling");
		attachmentHandlingPane.append(LocalizedStringRepository.get("description.type_pattern"), attachmentsTypeBox);
		attachmentHandlingPane.append(LocalizedStringRepository.get("description.deserializer"), attachmentsDeserializer);
		
		// Builds the one-line summary shown for the collapsed attachment pane. Example: type
		// "application/pdf", one filter step "step1", serializer "xmlParser" gives "Return
		// attachments of type application/pdf:  filter with step1 --> Parse with xmlParser".
		attachmentHandlingPane.setCallback(new JInfoDetailCallback() {
			public String getInfoMessage(Object owner) {
				String mimeType = attachmentsTypeBox.getSelectedType();
				
				if (mimeType==null || mimeType.isEmpty()) {
					return "Ignore attachments";
				}
				
				StringBuilder builder = new StringBuilder();
				if (mimeType.equals("*")) {
					builder.append("Return all attachments");
				}
				else {
				    builder.append("Return attachments of type ");
				    builder.append(mimeType);
				}
				builder.append(": ");
				int stepIdx = 0;
				for (StreamStepConfig step : attachmentsDeserializer.getFilterSteps()) {
					String filterName = step.getName();
					// The post-increment makes only the first step carry the " filter with "
					// prefix; every step is followed by " --> ".
					builder.append(stepIdx++==0 ? " filter with " : "");
					builder.append(filterName);
					builder.append(" --> ");
				}
				String serializerName = attachmentsDeserializer.getSelectedSerializerName();
				// An empty serializer name leaves out the "Parse with" clause.
				if (!serializerName.isEmpty()) {
				    builder.append("Parse with ");
				    builder.append(serializerName);
				}
				return builder.toString();
			}
		});
		appendComponent(attachmentHandlingPane);
		
		appendSeparator(LocalizedStringRepository.get("description.success_action"));
		appendComponent(LocalizedStringRepository.get("description.complete_action"), successAction);
		appendComponent(LocalizedStringRepository.get("description.mail_folder"), successArchive);
		
		appendSeparator(LocalizedStringRepository.get("description.failure_action"));
		appendComponent(LocalizedStringRepository.get("description.error_action"), errorAction);
		appendComponent(LocalizedStringRepository.get("description.mail_folder"), errorArchive);
	}

	/**
	 * Loads the stored channel settings into the widgets, after the inherited fields are read.
	 */
	protected void readChannelState(boolean onInit) {
		super.readChannelState(onInit);
		
		EmailListenerConfig config = (EmailListenerConfig) this.channel;
		this.emailFilter.setText(config.getEmailFilter());
		this.timingPanel.setPeriodicallyTiming(config.getTiming());
		this.maxEventCount.setValue(config.getMaxEventCount());
		
		this.requireRFC822Message.setSelected(config.isRFC822MessageRequired());
		
		String bodyType = config.getBodyType();
		this.bodyTypePatternBox.setSelectedType(bodyType);
		MessageSerializationConfig bodyDeserializerConfig = config.getBodyDeserializerConfig();
		List<StreamStepConfig> bodyStreamSteps = config.getBodyStreamSteps();
		// Each deserializer component is initialized with the scenario before it receives its
		// config and filter steps; the attachment component below follows the same order.
		this.bodyDeserializer.initialize(scenario);
		this.bodyDeserializer.setConfig(bodyDeserializerConfig, bodyStreamSteps);

		this.attachmentsTypeBox.setSelectedType(config.getAttachmentsType());
		MessageSerializationConfig attDeserializerConfig = config.getAttDeserializerConfig();
		List<StreamStepConfig> attStreamSteps = config.getAttStreamSteps();
		this.attachmentsDeserializer.initialize(scenario);
		this.attachmentsDeserializer.setConfig(attDeserializerConfig, attStreamSteps);
		
		// Maps the stored flag to the combo index: true gives 1 (move), false gives 0 (delete).
		this.successAction.setSelectedIndex(config.isMoveOnSuccess() ? 1 : 0);
		this.successArchive.setText(config.getSuccessFolder());
		this.successArchive.setEnabled(config.isMoveOnSuccess());
		
		this.errorAction.setSelectedIndex(config.isMoveOnError() ? 1 : 0);
		this.errorArchive.setText(config.getErrorFolder());
		this.errorArchive.setEnabled(config.isMoveOnError());
	}
	
	
	/**
	 * Saves the widgets into the channel config, then repairs the default operation's parameter
	 * list in the scenario if its size no longer matches the settings.
	 */
	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		
		EmailListenerConfig config = (EmailListenerConfig) this.channel;
		config.setEmailFilter(emailFilter.getText());
		config.setTiming(timingPanel.getPeriodicallyTiming());
		Number eventCountObj = (Number) this.maxEventCount.getValue();
		// An empty number field yields null, which is saved as 10.
		config.setMaxEventCount(eventCountObj==null ? 10 : eventCountObj.intValue());
		
		config.setRFC822MessageRequired(this.requireRFC822Message.isSelected());
		
		String bodyType = bodyTypePatternBox.getSelectedType();
		MimeTypePattern mimePattern = MimeTypePattern.parsePattern(bodyType);
		config.setBodyType(bodyType);
		// An HTML body also gets a text/plain alternative body that is parsed with a binary
		// deserializer; any other body type clears both alternative settings so stale values do
		// not remain.
		if (mimePattern.isHTMLType()) {
			config.setAlternativeBodyType("text/plain");
			BinaryDeSerializerConfig textParserConfig = new BinaryDeSerializerConfig();
			textParserConfig.setSerializerTypeName("in.binary");
			textParserConfig.setPrimaryType("text");
			textParserConfig.setSubType("plain");
			config.setAlternativeBodyParserConfig(textParserConfig);
		}
		else {
			config.setAlternativeBodyType(null);
			config.setAlternativeBodyParserConfig(null);
		}
		
		MessageSerializationConfig bodyDeserializerConfig = bodyDeserializer.getConfig();
		List<StreamStepConfig> bodyStreamSteps = bodyDeserializer.getFilterSteps();
		config.setBodyDeserializerConfig(bodyDeserializerConfig);
		config.setBodyStreamSteps(bodyStreamSteps);
		
		String attachmentsType = attachmentsTypeBox.getSelectedType();
		config.setAttachmentsType(attachmentsType);
		MessageSerializationConfig attDeserializerConfig = attachmentsDeserializer.getConfig();
		List<StreamStepConfig> attStreamSteps = attachmentsDeserializer.getFilterSteps();
		config.setAttDeserializerConfig(attDeserializerConfig);
		config.setAttStreamSteps(attStreamSteps);
		
		int actionIndex = this.successAction.getSelectedIndex();
		// Index 1 means move; any other index, including -1 for no selection, is stored as not
		// moving.
		config.setMoveOnSuccess(actionIndex==1);
		config.setSuccessFolder(this.successArchive.getText());
		
		actionIndex = this.errorAction.getSelectedIndex();
		config.setMoveOnError(actionIndex==1);
		config.setErrorFolder(this.errorArchive.getText());
	
		// Expected parameter count: 3, or 5 for an HTML body, plus 1 when an RFC822 message is
		// required, minus 1 when the attachment type is null. Example: HTML, RFC822 required,
		// attachments set gives 6; plain text, no RFC822, null attachment type gives 2. An empty
		// attachment string is not null and does not lower the count.
		ServiceInterface serviceInterface = scenario.load(config.getDefaultOperation());
		List<Parameter> parameters = serviceInterface.getParameter();
		int expectedParCnt = (mimePattern.isHTMLType() ? 5 : 3) + (config.isRFC822MessageRequired() ? 1 : 0);
		if (attachmentsType==null) {
			expectedParCnt--;
		}
		
		// On a mismatch the interface's parameters are replaced with those the config reports, and
		// the interface is stored back into the scenario.
		if (parameters.size()!=expectedParCnt) {
			parameters = config.getParameters();
			serviceInterface.setParameter(parameters);
			scenario.store(serviceInterface);	
		}
	}

	/**
	 * After the inherited selection handling, shows the fetch URI of selectedServer; a URI that
	 * cannot be built shows the exception text in the field instead.
	 */
	protected void selectItem(ScenarioElementInfo<EmailServer> info) {
		super.selectItem(info);
		
		try {
			URI serverURI = selectedServer.getFetchURI();
			uriField.setText(serverURI.toString());
		}
		catch (URISyntaxException usex) {
			uriField.setText(usex.toString());
		}
	}
	
}
