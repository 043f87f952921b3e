// Stand-in for the platform's emds.util.swing.JStringComboBox.
package emds.util.swing;

import javax.swing.JComboBox;

/**
 * A combo box of texts.
 */
public class JStringComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public JStringComboBox(String[] items) {
		super(items);
	}
}
