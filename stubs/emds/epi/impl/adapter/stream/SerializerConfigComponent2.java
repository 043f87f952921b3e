// Stand-in for the platform's emds.epi.impl.adapter.stream.SerializerConfigComponent2.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageSerializerDescriptor;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Chooses a channel's serializer (none, or the binary one of its direction) and its content type;
 * the stream steps are kept as they are, and so is the configuration while neither is changed.
 */
public class SerializerConfigComponent2 extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JComboBox<String> serializer;
	private final JTextField contentType = new JTextField(20);
	private List<StreamStepConfig> filterSteps = new ArrayList<>();
	private MessageSerializationConfig config;

	public SerializerConfigComponent2(SerializerMode mode, Object owner) {
		serializer = new JComboBox<>(new String[] { "", mode == SerializerMode.INGOING ? "in.binary" : "out.binary" });
		add(serializer);
		add(contentType);
	}

	public void initialize(ProcessScenario scenario) {
	}

	public void setConfig(MessageSerializationConfig config, List<StreamStepConfig> steps) {
		this.config = config;
		serializer.setSelectedIndex(config == null ? 0 : 1);
		contentType.setText(config == null ? "" : config.getDefaultContentType());
		filterSteps = steps == null ? new ArrayList<>() : steps;
	}

	/** The configuration shown, or null where no serializer is chosen; the binary one's type is application/octet-stream. */
	public MessageSerializationConfig getConfig() {
		String type = contentType.getText().trim();
		if (serializer.getSelectedIndex() == 0) {
			return null;
		}
		if (config != null && type.equals(String.valueOf(config.getDefaultContentType()))) {
			return config;
		}
		return new MessageSerializationConfig(type.isEmpty() ? "application/octet-stream" : type);
	}

	public List<StreamStepConfig> getFilterSteps() {
		return filterSteps;
	}

	public String getSelectedSerializerName() {
		return (String) serializer.getSelectedItem();
	}

	public void addChangeListener(ChangeListener listener) {
		serializer.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				listener.stateChanged(new ChangeEvent(this));
			}
		});
	}

	public void setSerializer(MessageSerializerDescriptor descriptor) {
		serializer.setSelectedItem(descriptor.getName());
	}
}
