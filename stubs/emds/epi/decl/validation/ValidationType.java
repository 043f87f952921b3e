// Stand-in for the platform's emds.epi.decl.validation.ValidationType.
package emds.epi.decl.validation;

/**
 * The weight of a validation finding.
 */
public enum ValidationType {
	ERROR, WARNING
}
