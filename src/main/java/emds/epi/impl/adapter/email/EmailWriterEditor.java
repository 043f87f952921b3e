/*
 * Runs the Swing form for an outgoing e-mail channel. createComponents builds the widgets,
 * layoutComponents adds them after the inherited ones, readChannelState copies an
 * EmailWriterConfig into them, and writeChannelState copies them back. The index of the mode combo
 * box (0 to 4) drives enableFieldsByMode, which decides which body widgets are shown, enabled or
 * editable. Mode selection, loading and the body serializer's change listener all write to the
 * body type box. The two "prefer this type" check boxes route to actionPerformed, which relabels
 * the matching type label.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.SerializerConfigComponent2;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JInfoDetailSettingColl;
import emds.util.swing.JInfoDetailTextSubstringCallback;
import emds.util.swing.JStringComboBox;
import emds.util.type.Parameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Channel editor for E-Mail channels. 
 *
 */
public class EmailWriterEditor extends EmailChannelEditor implements ActionListener {
 private static final String HTML_TYPE = "text/html";
 private static final String TEXT_TYPE = "text/plain";
 private JTextField uriField;
 private JTextField senderAddress;
 private JTextField primaryAddresses;
 private JTextField ccAddresses;
 private JTextField bccAddresses;
 private JTextField subject;
 private JLabel bodyTypeLabel;
 private JComboBox bodyTypeBox;
 private JCheckBox overwriteWithBodyTypeBox;
 private SerializerConfigComponent2 bodySerializer;
 private JLabel attTypeLabel;
 private JTextField attachmentsType;
 private JCheckBox overwriteWithAttTypeBox;
 private SerializerConfigComponent2 attachmentsSerializer;
 private JTextArea bodyText;
 private JStringComboBox modeBox;
 
 private JLabel bodySerializerLabel;
 
 /**
  * The order of MODE_A to MODE_E in modeBox fixes their indexes 0 to 4, as the trailing comments
  * note. enableFieldsByMode and writeChannelState compare against these indexes, and the index is
  * stored as the channel mode, so reordering changes what saved configurations mean.
  */
 static final String MODE_A = LocalizedStringRepository.get("description.complex_(one_body_message,_many_attachments)");// 0
 static final String MODE_B = LocalizedStringRepository.get("description.complex_(one_body_message,_zero_or_one_attachment)");// 1
 static final String MODE_C = LocalizedStringRepository.get("description.simple_(body_is_given_as_text,_zero_or_one_attachment)");// 2
 static final String MODE_D = LocalizedStringRepository.get("description.simple_(body_is_given_as_text,_many_attachments)");// 3
 static final String MODE_E = LocalizedStringRepository.get("description.complex_(html_message,_text_message,_images,_attachments)");// 4
 
 /**
  * Collapsible pane that wraps the bodyText area; it is visible and enabled only in the plain-text
  * modes 2 and 3.
  */
 private JInfoDetailSettingColl bodyTaskPane;

 @Override
 protected void createComponents() {
  super.createComponents();
  uriField = new JTextField(40);
  senderAddress = new JTextField(10);
  primaryAddresses = new JTextField(20);
  ccAddresses = new JTextField(20);
  bccAddresses = new JTextField(20);
  subject = new JTextField(20);
  bodyTypeLabel = new JLabel("MIME type");
  // Initial list only; readChannelState replaces the model with one that may also hold a stored
  // custom MIME type.
  bodyTypeBox = new JComboBox(new String[] { TEXT_TYPE, HTML_TYPE });
  overwriteWithBodyTypeBox = new JCheckBox(LocalizedStringRepository.get("description.prefer_this_type"));
  // Both check boxes use this editor as listener; actionPerformed tells them apart by event
  // source.
  overwriteWithBodyTypeBox.addActionListener(this);
  attTypeLabel = new JLabel("MIME type");
  attachmentsType = new JTextField(10);
  overwriteWithAttTypeBox = new JCheckBox(LocalizedStringRepository.get("description.prefer_this_type"));
  overwriteWithAttTypeBox.addActionListener(this);
  bodyTaskPane = new JInfoDetailSettingColl();
  bodyText = new JTextArea(10, 10);
  modeBox = new JStringComboBox(new String[] { MODE_A, MODE_B, MODE_C, MODE_D, MODE_E });
  bodySerializer = new SerializerConfigComponent2(SerializerMode.OUTGOING, null);
  attachmentsSerializer = new SerializerConfigComponent2(SerializerMode.OUTGOING, null);
  // Not typed by the user; selectItem fills it from the selected server's send URI.
  uriField.setEditable(false);


  bodyTaskPane.setDescription(LocalizedStringRepository.get("description.define_the_email_body_use_$(name)_to_define_parameters_implicitely"));
  bodyTaskPane.append(new JScrollPane(bodyText));
  bodyTaskPane.setCallback(new JInfoDetailTextSubstringCallback(null, bodyText));
  modeBox.addItemListener(new ItemListener() {
   @Override
   public void itemStateChanged(ItemEvent e) {
    // An item listener is notified for both the deselected and the newly selected item, so
    // filtering on SELECTED applies the mode once per change.
    if (e.getStateChange() == ItemEvent.SELECTED) {
     enableFieldsByMode(modeBox.getSelectedIndex());
    }
   }
  });
 }

 /**
  * Modes 0 and 1 use the serializer: it is shown and enabled, the type box is editable and the
  * prefer check box is enabled, while the text pane is hidden and collapsed. Modes 2 and 3 show
  * the text pane, hide the serializer and force text/plain. In mode 4 both flags are false, so the
  * serializer is hidden but is still set to the "out.binary" descriptor, the type is forced to
  * text/html and the box is disabled.
  */
 private void enableFieldsByMode(int mode) {
  boolean simpleTextContent = mode == 2 || mode == 3;
  boolean useBodySerializer = mode == 0 || mode == 1;
  bodySerializer.setEnabled(useBodySerializer);
  bodyTaskPane.setEnabled(simpleTextContent);
  bodyTypeBox.setEditable(useBodySerializer);
  overwriteWithBodyTypeBox.setEnabled(useBodySerializer);
  bodyTaskPane.setVisible(simpleTextContent);
  bodySerializer.setVisible(useBodySerializer);
  // bodySerializerLabel is only assigned in layoutComponents, so it is null if the mode changes
  // before layout.
  if (bodySerializerLabel != null) {
   bodySerializerLabel.setVisible(!simpleTextContent);
  }
  bodyTaskPane.setCollapsed(useBodySerializer);
  if (mode == 4) {
   MessageSerializerDescriptor binaryDescr = OrchestraModelImpl.getInstance().lookupMessageSerializerDescriptor("out.binary");
   bodySerializer.setSerializer(binaryDescr);
   bodyTypeBox.setSelectedItem(HTML_TYPE);
  }
  // Disabled only in mode 4, so the HTML type selected just above cannot be changed there.
  bodyTypeBox.setEnabled(mode != 4);
  if (simpleTextContent) {
   bodyTypeBox.setSelectedItem(TEXT_TYPE);
  }
 }

 @Override
 protected EmailWriterConfig getChannel() {
  return (EmailWriterConfig) super.getChannel();
 }

 @Override
 protected void layoutComponents() {
  super.layoutComponents();
  appendComponent(LocalizedStringRepository.get("description.server_uri"), uriField);
  appendSeparator(LocalizedStringRepository.get("description.outbound_processing"));
  appendComponent(LocalizedStringRepository.get("description.mode"), modeBox);
  appendComponent(LocalizedStringRepository.get("description.from"), senderAddress);
  appendComponent(LocalizedStringRepository.get("description.to"), primaryAddresses);
  appendComponent(LocalizedStringRepository.get("description.cc"), ccAddresses);
  appendComponent(LocalizedStringRepository.get("description.bcc"), bccAddresses);
  appendComponent(LocalizedStringRepository.get("description.subject"), subject);
  appendSeparator(LocalizedStringRepository.get("description.mail_body"));
  appendComponent(LocalizedStringRepository.get("description.mail_body"), bodyTaskPane);
  appendComponent(bodyTypeLabel, bodyTypeBox, overwriteWithBodyTypeBox);
  // The label returned by appendComponent is kept so that enableFieldsByMode can hide it in the
  // text modes.
  bodySerializerLabel = appendComponent(LocalizedStringRepository.get("description.serializer"), bodySerializer);
  appendSeparator(LocalizedStringRepository.get("description.attachement(s)"));
  appendComponent(attTypeLabel, attachmentsType, overwriteWithAttTypeBox);
  appendComponent(LocalizedStringRepository.get("description.serializer"), attachmentsSerializer);
 }

 @Override
 protected void readChannelState(boolean onInit) {
  super.readChannelState(onInit);
  EmailWriterConfig config = (EmailWriterConfig) channel;
  senderAddress.setText(config.getSenderAddress());
  primaryAddresses.setText(config.getPrimaryAddresses());
  ccAddresses.setText(config.getCcAddresses());
  bccAddresses.setText(config.getBccAddresses());
  subject.setText(config.getSubject());
  MessageSerializationConfig bodySerializerConfig = config.getBodySerializerConfig();
  List<StreamStepConfig> bodyStreamSteps = config.getBodyStreamSteps();
  bodySerializer.initialize(scenario);
  // setSelectedIndex notifies the item listener only when the selection actually changes, so the
  // explicit enableFieldsByMode call below also covers a stored mode equal to the current
  // selection.
  modeBox.setSelectedIndex(config.getMode());
  enableFieldsByMode(config.getMode());
  // The serializer was initialized with the scenario just before this call. The listener is
  // attached afterwards, so it reacts only to later changes; the stored body type is applied
  // further below.
  bodySerializer.setConfig(bodySerializerConfig, bodyStreamSteps);
  bodySerializer.addChangeListener(new ChangeListener() {
   @Override
   public void stateChanged(ChangeEvent e) {
    // When the user picks a serializer, its default content type is selected in the type box; a
    // null config leaves the box unchanged. In the editable modes 0 and 1 any type is accepted,
    // while a non-editable box ignores types not in its list.
    MessageSerializationConfig selectedConfig = bodySerializer.getConfig();
    if (selectedConfig != null) {
     String contentType = selectedConfig.getDefaultContentType();
     bodyTypeBox.setSelectedItem(contentType);
    }
   }
  });
  attachmentsType.setText(config.getAttachmentsType());
  // On initial load both prefer flags are forced on, whatever the stored flags say.
  boolean overwriteAttType = onInit || config.isOvewriteAttContentType();
  overwriteWithAttTypeBox.setSelected(overwriteAttType);
  setContentTypeLabelText(attTypeLabel, overwriteAttType);
  MessageSerializationConfig attSerializerConfig = config.getAttSerializerConfig();
  List<StreamStepConfig> attStreamSteps = config.getAttStreamSteps();
  attachmentsSerializer.initialize(scenario);
  attachmentsSerializer.setConfig(attSerializerConfig, attStreamSteps);
  attachmentsSerializer.addChangeListener(new ChangeListener() {
   @Override
   public void stateChanged(ChangeEvent e) {
    MessageSerializationConfig selectedConfig = attachmentsSerializer.getConfig();
    if (selectedConfig != null) {
     String contentType = selectedConfig.getDefaultContentType();
     attachmentsType.setText(contentType);
    }
   }
  });
  bodyText.setText(config.getBodyText());
  String mimeType = config.getBodyType();
  String[] values;
  // Example: a stored "application/pdf" produces the list [application/pdf, text/plain, text/html]
  // so the selection below can find it; null or either built-in type keeps just the two built-ins.
  if (mimeType != null && !mimeType.equals(TEXT_TYPE) && !mimeType.equals(HTML_TYPE)) {
   values = new String[] { mimeType, TEXT_TYPE, HTML_TYPE };
  } else {
   values = new String[] { TEXT_TYPE, HTML_TYPE };
  }
  // The model is replaced after enableFieldsByMode ran, so the stored type selected next takes
  // precedence over the type that method chose for modes 2 to 4.
  bodyTypeBox.setModel(new DefaultComboBoxModel(values));
  bodyTypeBox.setSelectedItem(mimeType);
  boolean overwriteBodyType = onInit || config.isOvewriteBodyContentType();
  overwriteWithBodyTypeBox.setSelected(overwriteBodyType);
  setContentTypeLabelText(bodyTypeLabel, overwriteBodyType);
 }

 @Override
 protected void writeChannelState() throws EpiBaseException {
  super.writeChannelState();
  // Same rule as enableFieldsByMode: only modes 0 and 1 use the body serializer.
  boolean useBodySerializer = modeBox.getSelectedIndex() == 0 || modeBox.getSelectedIndex() == 1;
  EmailWriterConfig config = (EmailWriterConfig) channel;
  config.setSenderAddress(senderAddress.getText());
  config.setPrimaryAddresses(primaryAddresses.getText());
  config.setCcAddresses(ccAddresses.getText());
  config.setBccAddresses(bccAddresses.getText());
  config.setSubject(subject.getText());
  Object mimeType = null;
  if (useBodySerializer) {
   // In these modes the box is editable, so a typed custom type lives in the editor rather than in
   // the selection. The prefer flag is saved only here; other modes keep the previously stored
   // flag.
   mimeType = bodyTypeBox.getEditor().getItem();
   config.setOvewriteBodyContentType(overwriteWithBodyTypeBox.isSelected());
  } else {
   // The box is not editable outside modes 0 and 1, so the selected item is the value.
   mimeType = bodyTypeBox.getSelectedItem();
  }
  config.setBodyType((String) mimeType);
  // Serializer configs are saved in every mode, even while the serializer component is hidden.
  MessageSerializationConfig bodySerializerConfig = bodySerializer.getConfig();
  List<StreamStepConfig> bodyStreamSteps = bodySerializer.getFilterSteps();
  config.setBodySerializerConfig(bodySerializerConfig);
  config.setBodyStreamSteps(bodyStreamSteps);
  config.setAttachmentsType(attachmentsType.getText());
  config.setOvewriteAttContentType(overwriteWithAttTypeBox.isSelected());
  MessageSerializationConfig attSerializerConfig = attachmentsSerializer.getConfig();
  List<StreamStepConfig> attStreamSteps = attachmentsSerializer.getFilterSteps();
  config.setAttSerializerConfig(attSerializerConfig);
  config.setAttStreamSteps(attStreamSteps);
  config.setMode(modeBox.getSelectedIndex());
  config.setBodyText(bodyText.getText());
  // Runs after every field has been written; it prepares the default operation's interface from
  // the config's parameter list.
  ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
  List<Parameter> parameters = config.getParameters();
  interfaceHelper.prepareInterface(config.getDefaultOperation(), parameters);
 }

 @Override
 protected void selectItem(ScenarioElementInfo<EmailServer> info) {
  // The send URI of selectedServer is shown in the read-only field. If the URI cannot be built,
  // the exception text is shown instead of leaving the previous server's URI.
  super.selectItem(info);
  try {
   URI serverURI = selectedServer.getSendURI();
   uriField.setText(serverURI.toString());
  } catch (URISyntaxException usex) {
   uriField.setText(usex.toString());
  }
 }

 /**
  * overwrite true gives the "content type" label and a tooltip preferring the given type; false
  * gives "default type" and prefers the serializer's type.
  */
 private void setContentTypeLabelText(JLabel label, boolean overwrite) {
  label.setText(overwrite ? LocalizedStringRepository.get("description.content_type") : LocalizedStringRepository.get("description.default_type"));
  label.setToolTipText(overwrite ? LocalizedStringRepository.get("tooltip.prefer_given_content_type_over_serializers_content_type")
                                 : LocalizedStringRepository.get("tooltip.prefer_serializers_content_type_over_given_content_type"));
 }

 @Override
 public void actionPerformed(ActionEvent event) {
  // Events from any other source are ignored.
  Object source = event.getSource();
  if (source == overwriteWithAttTypeBox) {
   setContentTypeLabelText(attTypeLabel, overwriteWithAttTypeBox.isSelected());
  } else if (source == overwriteWithBodyTypeBox) {
   setContentTypeLabelText(bodyTypeLabel, overwriteWithBodyTypeBox.isSelected());
  }
 }
}
