// Stand-in for the platform's emds.epi.decl.common.QualityOfService.
package emds.epi.decl.common;

/**
 * The quality of service of a channel's events.
 */
public enum QualityOfService {
	VOLATILE
}
