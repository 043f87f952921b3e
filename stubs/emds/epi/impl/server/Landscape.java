// Stand-in for the platform's landscape directory service ("LandscapeDirectory").
package emds.epi.impl.server;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.decl.server.landscape.LandscapeDirectory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The deployed landscape entries, and one connection factory per entry, created from the
 * factory class on first use (its constructor takes the entry).
 */
public class Landscape implements LandscapeDirectory {
	private final Map<Reference<?>, EnvironmentEntry> entries = new ConcurrentHashMap<>();
	private final Map<Reference<?>, Object> factories = new ConcurrentHashMap<>();

	/** Deploys an entry; a factory made for an earlier state of it is released. */
	public void deploy(EnvironmentEntry entry) {
		entries.put(entry.getReference(), entry);
		release(factories.remove(entry.getReference()));
	}

	@Override
	public synchronized <T> T getConnectionFactory(Reference<?> entryRef, Class<T> factoryClass) throws EpiBaseException {
		Object factory = factories.get(entryRef);
		if (factory == null) {
			EnvironmentEntry entry = entries.get(entryRef);
			if (entry == null) {
				throw new ConfigurationException("no landscape entry deployed for " + entryRef);
			}
			try {
				factory = factoryClass.getConstructor(EnvironmentEntry.class).newInstance(entry);
			} catch (java.lang.reflect.InvocationTargetException e) {
				if (e.getCause() instanceof EpiBaseException) {
					throw (EpiBaseException) e.getCause();
				}
				throw new TechnicalException(e.getCause(), false);
			} catch (ReflectiveOperationException e) {
				throw new TechnicalException(e, false);
			}
			factories.put(entryRef, factory);
		}
		return factoryClass.cast(factory);
	}

	private void release(Object factory) {
		if (factory instanceof LandscapeCleanup) {
			((LandscapeCleanup) factory).releaseAll();
		}
	}
}
