// Stand-in for the platform's emds.epi.graph.dialogs.EntryPanelDescriptor.
package emds.epi.graph.dialogs;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * A page of the designer's landscape entry dialog.
 */
public abstract class EntryPanelDescriptor extends LinkedPanelDescriptor {
	private static final Logger logger = Logger.getLogger("emds.designer");
	private final String id;
	private final List<String> errors = new ArrayList<>();

	public EntryPanelDescriptor(String id) {
		this.id = id;
	}

	/** Shows an error to the user (in a message box where there is a display). */
	public void showError(String message) {
		errors.add(message);
		logger.warning(id + ": " + message);
		if (!GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(null, message, id, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The errors shown so far. */
	public List<String> getErrors() {
		return errors;
	}

	public abstract Component getPanelComponent();

	public abstract void init(LinkedPanelDescriptor prev, EnvironmentEntry entry, ProcessScenario scenario);

	public abstract String getTitle();

	public abstract boolean checkInputFields();

	public abstract void onActivate();

	public abstract void onDeactivate();

	public abstract String getTaskDescription();

	public abstract EnvironmentEntry getEntry();

	public abstract boolean areCredentialsRequired();
}
