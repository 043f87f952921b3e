// Stand-in for the platform's emds.epi.decl.server.landscape.LandscapeDirectory.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

/**
 * Hands out one connection factory for each landscape entry.
 */
public interface LandscapeDirectory {
	<T> T getConnectionFactory(Reference<?> entry, Class<T> factoryClass) throws EpiBaseException;
}
