// Stand-in for the platform's emds.util.EnvironmentPanelChangeListener.
package emds.util;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.util.swing.JEnvironmentPanel;

/**
 * Told when the selection of an environment panel changes.
 */
public interface EnvironmentPanelChangeListener {
	void panelStateChanged(JEnvironmentPanel<? extends EnvironmentEntry> source);
}
