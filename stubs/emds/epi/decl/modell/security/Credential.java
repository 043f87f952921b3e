// Stand-in for the platform's emds.epi.decl.modell.security.Credential.
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ScenarioElement;

/**
 * A credential of the landscape: its unique name, type, user name and password.
 */
public class Credential extends ScenarioElement {
	private final CredentialType type;
	private final PasswordAuthentication authentication;

	public Credential(String processScenarioID, long id, String name, CredentialType type, String userName, String password) {
		super(processScenarioID, id);
		setName(name);
		this.type = type;
		this.authentication = new PasswordAuthentication(userName, password);
	}

	public NamedReference<Credential> getNamedReference() {
		return new NamedReference<Credential>(getName());
	}

	public CredentialType getType() {
		return type;
	}

	public PasswordAuthentication getAuthentication() {
		return authentication;
	}
}
