// Stand-in for the platform's emds.util.DynamicParameterCallback.
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Gives the value of a parameter when a text is resolved.
 */
public interface DynamicParameterCallback {
	String resolveParameter(String name) throws EpiBaseException;
}
