// Stand-in for the platform's emds.epi.decl.modell.security.CredentialType.
package emds.epi.decl.modell.security;

/**
 * What a credential is for.
 */
public enum CredentialType {
	TECHNICAL_LOGIN, TRUSTED_SERVER
}
