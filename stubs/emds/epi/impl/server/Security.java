// Stand-in for the platform's credential store ("SecurityService").
package emds.epi.impl.server;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.security.SecurityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The credentials of the landscape, by unique name.
 */
public class Security implements SecurityService {
	private final Map<NamedReference<Credential>, Credential> credentials = new ConcurrentHashMap<>();

	public void addCredential(Credential credential) {
		credentials.put(credential.getNamedReference(), credential);
	}

	/** The unique names of the credentials of a type. */
	public List<String> getNames(CredentialType type) {
		List<String> names = new ArrayList<>();
		for (Credential credential : credentials.values()) {
			if (credential.getType() == type) {
				names.add(credential.getNamedReference().getUniqueName());
			}
		}
		return names;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAuthenticationData(AuthenticationType type, NamedReference<Credential> reference) {
		Credential credential = reference == null ? null : credentials.get(reference);
		return credential == null ? null : (T) credential.getAuthentication();
	}

	@Override
	public Credential lookupCredential(NamedReference<Credential> reference) throws ConfigurationException {
		Credential credential = credentials.get(reference);
		if (credential == null) {
			throw new ConfigurationException("unknown credential " + reference);
		}
		return credential;
	}
}
