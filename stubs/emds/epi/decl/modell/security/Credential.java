// Stand-in for the platform's emds.epi.decl.modell.security.Credential.
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ScenarioElement;

/**
 * A credential of the landscape, known by its unique name; its name is the user name it logs in with.
 */
public class Credential extends ScenarioElement {
	private final String uniqueName;
	private final CredentialType type;
	private final PasswordAuthentication authentication;

	public Credential(String processScenarioID, long id, String uniqueName, CredentialType type, String userName, String password) {
		super(processScenarioID, id);
		setName(userName);
		this.uniqueName = uniqueName;
		this.type = type;
		this.authentication = new PasswordAuthentication(userName, password);
	}

	public NamedReference<Credential> getNamedReference() {
		return new NamedReference<Credential>(uniqueName);
	}

	public CredentialType getType() {
		return type;
	}

	public PasswordAuthentication getAuthentication() {
		return authentication;
	}
}
