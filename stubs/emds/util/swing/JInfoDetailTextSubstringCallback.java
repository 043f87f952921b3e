// Stand-in for the platform's emds.util.swing.JInfoDetailTextSubstringCallback.
package emds.util.swing;

import javax.swing.text.JTextComponent;

/**
 * Summarizes a pane by the first line of a text component.
 */
public class JInfoDetailTextSubstringCallback implements JInfoDetailCallback {
	private final JTextComponent text;

	public JInfoDetailTextSubstringCallback(Object owner, JTextComponent text) {
		this.text = text;
	}

	@Override
	public String getInfoMessage(Object owner) {
		String content = text.getText();
		int end = content.indexOf('\n');
		return end < 0 ? content : content.substring(0, end);
	}
}
