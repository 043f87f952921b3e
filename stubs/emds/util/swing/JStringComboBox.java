// Stand-in for the platform's emds.util.swing.JStringComboBox.
package emds.util.swing;

import javax.swing.JComboBox;

/**
 * A combo box of texts. None is selected at first, so that selecting the value read from a
 * channel reaches the editor's listeners, whatever the index.
 */
public class JStringComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public JStringComboBox(String[] items) {
		super(items);
		setSelectedIndex(-1);
	}
}
