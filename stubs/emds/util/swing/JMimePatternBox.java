// Stand-in for the platform's emds.util.swing.JMimePatternBox.
package emds.util.swing;

import javax.swing.JComboBox;

/**
 * An editable choice of MIME type patterns; DONT_USE (the empty entry) selects no type.
 */
public class JMimePatternBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;
	public static final String DONT_USE = "";
	public static final String ANY = "*";
	public static final String TEXT = "text/*";
	public static final String HTML = "text/html";
	public static final String XML = "text/xml";
	public static final String PDF = "application/pdf";
	public static final String BINARY = "application/octet-stream";

	public JMimePatternBox(String[] patterns) {
		super(patterns);
		setEditable(true);
	}

	/** The pattern shown (also one typed but not yet entered), or null for DONT_USE. */
	public String getSelectedType() {
		Object item = getEditor().getItem();
		return item == null || item.toString().trim().isEmpty() ? null : item.toString().trim();
	}

	public void setSelectedType(String type) {
		setSelectedItem(type == null ? DONT_USE : type);
	}
}
