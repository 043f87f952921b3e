// Stand-in for the platform's emds.epi.decl.server.landscape.data.LandscapeEntryValue.
package emds.epi.decl.server.landscape.data;

import java.util.Arrays;

/**
 * One property of a landscape entry: name, value, description, kind (0 text, 1 port, 2 choice) and choices.
 */
public class LandscapeEntryValue {
	private final String name;
	private final String value;
	private final String description;
	private final int kind;
	private final String[] options;

	public LandscapeEntryValue(String name, String value, String description, int kind, boolean readOnly) {
		this(name, value, description, kind, null, readOnly);
	}

	public LandscapeEntryValue(String name, String value, String description, int kind, String[] options, boolean readOnly) {
		this.name = name;
		this.value = value;
		this.description = description;
		this.kind = kind;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value + " (" + description + ", kind " + kind + (options == null ? "" : ", one of " + Arrays.toString(options)) + ")";
	}
}
