// Stand-in for the platform's emds.epi.decl.modell.security.AuthenticationType.
package emds.epi.decl.modell.security;

/**
 * The kind of authentication data asked for.
 */
public enum AuthenticationType {
	PASSWORD
}
