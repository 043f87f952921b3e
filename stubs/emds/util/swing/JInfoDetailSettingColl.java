// Stand-in for the platform's emds.util.swing.JInfoDetailSettingColl.
package emds.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A collapsible pane of settings with a description and a summary line.
 */
public class JInfoDetailSettingColl extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JLabel description = new JLabel();
	private final JLabel info = new JLabel();
	private final JPanel content = new JPanel(new GridLayout(0, 2));
	private JInfoDetailCallback callback;

	public JInfoDetailSettingColl() {
		super(new BorderLayout());
		add(description, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		add(info, BorderLayout.SOUTH);
	}

	public void setDescription(String text) {
		description.setText(text);
	}

	public void setCallback(JInfoDetailCallback callback) {
		this.callback = callback;
		updateInfo();
	}

	/** The summary line, as the callback gives it now. */
	public String updateInfo() {
		info.setText(callback == null ? "" : callback.getInfoMessage(this));
		return info.getText();
	}

	public void append(Component component) {
		content.add(component);
	}

	public void append(String label, Component component) {
		content.add(new JLabel(label));
		content.add(component);
	}

	/** Shows the summary as it is when the pane is shown, after the editor has read its channel. */
	@Override
	public void addNotify() {
		super.addNotify();
		updateInfo();
	}

	public void setCollapsed(boolean collapsed) {
		content.setVisible(!collapsed);
		updateInfo();
	}
}
