// Stand-in for the platform's emds.epi.decl.modell.NamedReference.
package emds.epi.decl.modell;

/**
 * Points at a landscape element (such as a credential) by its unique name.
 */
public class NamedReference<T> {
	private final String uniqueName;

	public NamedReference(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NamedReference && uniqueName.equals(((NamedReference<?>) other).uniqueName);
	}

	@Override
	public int hashCode() {
		return uniqueName.hashCode();
	}

	@Override
	public String toString() {
		return uniqueName;
	}
}
