// Stand-in for the platform's emds.util.swing.JEnvironmentPanel.
package emds.util.swing;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.util.EnvironmentPanelChangeListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * A choice of the scenario's landscape entries of one type; none is chosen until a reference is selected.
 */
public class JEnvironmentPanel<T extends EnvironmentEntry> extends JPanel {
	private static final long serialVersionUID = 1L;
	private final Class<T> type;
	private final JComboBox<ScenarioElementInfo<T>> comboBox = new JComboBox<>();
	private final List<EnvironmentPanelChangeListener> listeners = new ArrayList<>();

	public JEnvironmentPanel(Class<T> type) {
		this.type = type;
		add(comboBox);
	}

	public void addPanelStateListener(EnvironmentPanelChangeListener listener) {
		listeners.add(listener);
	}

	public JComboBox<ScenarioElementInfo<T>> getComboBox() {
		return comboBox;
	}

	public void initialize(ProcessScenario scenario) {
		DefaultComboBoxModel<ScenarioElementInfo<T>> model = new DefaultComboBoxModel<>();
		for (ScenarioElementInfo<T> info : scenario.getElements(type)) {
			model.addElement(info);
		}
		model.setSelectedItem(null);
		comboBox.setModel(model);
	}

	/** Selects the entry of a reference, or none for a reference that is null or not in the list. */
	public void selectByReference(Reference<T> reference) {
		int index = -1;
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			if (comboBox.getItemAt(i).getReference().equals(reference)) {
				index = i;
			}
		}
		comboBox.setSelectedIndex(index);
		for (EnvironmentPanelChangeListener listener : listeners) {
			listener.panelStateChanged(this);
		}
	}

	@SuppressWarnings("unchecked")
	public Reference<T> getSelectedReference() {
		Object item = comboBox.getSelectedItem();
		return item == null ? null : ((ScenarioElementInfo<T>) item).getReference();
	}
}
