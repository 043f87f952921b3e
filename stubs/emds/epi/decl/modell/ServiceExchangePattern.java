// Stand-in for the platform's emds.epi.decl.modell.ServiceExchangePattern.
package emds.epi.decl.modell;

/**
 * How a service interface exchanges messages.
 */
public enum ServiceExchangePattern {
	REQUEST
}
