// Stand-in for the platform's emds.util.swing.JSecurityComboBox.
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;

import javax.swing.JComboBox;

/**
 * A choice of the scenario's credentials of one type, with an empty entry first.
 */
public class JSecurityComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;
	private final CredentialType type;

	public JSecurityComboBox(CredentialType type) {
		this.type = type;
	}

	public void initialize(ProcessScenario scenario, String emptyLabel) {
		removeAllItems();
		addItem(emptyLabel);
		for (ScenarioElementInfo<Credential> info : scenario.getElements(Credential.class)) {
			Credential credential = scenario.load(info.getReference());
			if (credential.getType() == type) {
				addItem(credential.getNamedReference().getUniqueName());
			}
		}
	}

	public void selectByReference(NamedReference<Credential> reference) {
		if (reference == null) {
			setSelectedIndex(0);
		} else {
			setSelectedItem(reference.getUniqueName());
		}
	}

	/** The selected credential, or null for the empty entry. */
	public NamedReference<Credential> getSelectedReference() {
		return getSelectedIndex() <= 0 ? null : new NamedReference<Credential>((String) getSelectedItem());
	}
}
