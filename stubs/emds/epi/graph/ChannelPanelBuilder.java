// Stand-in for the platform's emds.epi.graph.ChannelPanelBuilder.
package emds.epi.graph;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the designer's channel editors: the designer opens an editor over a channel,
 * which creates, lays out and fills its components, and applies it to write them back.
 */
public abstract class ChannelPanelBuilder {
	protected Channel channel;
	protected ProcessScenario scenario;
	protected JPanel headerPanel;
	private JTextField nameField;

	/** Opens the editor over a stored channel of a scenario and returns its panel. */
	public Component open(Channel channel, ProcessScenario scenario) {
		return open(channel, scenario, false);
	}

	/** Opens the editor and returns its panel; onInit tells the editor that the channel was just created. */
	public Component open(Channel channel, ProcessScenario scenario, boolean onInit) {
		this.channel = channel;
		this.scenario = scenario;
		createComponents();
		layoutComponents();
		readChannelState(onInit);
		return getSettingsPanel();
	}

	/** Writes the editor's state back into the channel. */
	public void apply() throws EpiBaseException {
		writeChannelState();
	}

	protected Channel getChannel() {
		return channel;
	}

	protected void createComponents() {
		nameField = new JTextField(20);
		headerPanel = new JPanel();
		headerPanel.add(new JLabel("Name"));
		headerPanel.add(nameField);
	}

	protected void layoutComponents() {
	}

	public JPanel getSettingsPanel() {
		return headerPanel;
	}

	protected void readChannelState(boolean onInit) {
		nameField.setText(channel.getName());
	}

	protected void writeChannelState() throws EpiBaseException {
		channel.setName(nameField.getText());
	}
}
