// Stand-in for the platform's emds.epi.decl.server.baseservices.EnvironmentSettingsService.
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The server's settings.
 */
public interface EnvironmentSettingsService {
	/** The value of a setting, or null if it is not set. */
	String getParameterValue(String key) throws EpiBaseException;

	/** A duration written as "amount,UNIT" (UNIT of emds.util.TimeUnit) in milliseconds; dflt where the value does not parse. */
	int getMilliseconds(String key, String value, String dflt) throws EpiBaseException;
}
