// Stand-in for the platform's emds.util.swing.JInfoDetailCallback.
package emds.util.swing;

/**
 * Gives the summary line of a collapsible settings pane.
 */
public interface JInfoDetailCallback {
	String getInfoMessage(Object owner);
}
