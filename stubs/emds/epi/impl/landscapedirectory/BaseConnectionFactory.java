// Stand-in for the platform's emds.epi.impl.landscapedirectory.BaseConnectionFactory.
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.modell.EnvironmentEntry;

/**
 * Base of the connection factories of landscape entries.
 */
public class BaseConnectionFactory {
	private final EnvironmentEntry entry;
	private boolean supportsDynamicOverwrite;

	public BaseConnectionFactory(EnvironmentEntry entry) {
		this.entry = entry;
	}

	public EnvironmentEntry getEntry() {
		return entry;
	}

	public void setSupportsDynamicOverwrite(boolean supportsDynamicOverwrite) {
		this.supportsDynamicOverwrite = supportsDynamicOverwrite;
	}
}
