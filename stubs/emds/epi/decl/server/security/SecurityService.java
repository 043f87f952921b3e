// Stand-in for the platform's emds.epi.decl.server.security.SecurityService.
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

/**
 * The platform's credential store.
 */
public interface SecurityService {
	/** The authentication data of a credential (a PasswordAuthentication), or null if there is none. */
	<T> T getAuthenticationData(AuthenticationType type, NamedReference<Credential> credential) throws EpiBaseException;

	Credential lookupCredential(NamedReference<Credential> credential) throws EpiBaseException;
}
