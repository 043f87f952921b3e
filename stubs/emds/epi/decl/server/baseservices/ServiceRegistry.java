// Stand-in for the platform's emds.epi.decl.server.baseservices.ServiceRegistry.
package emds.epi.decl.server.baseservices;

import emds.epi.impl.server.EnvironmentSettings;
import emds.epi.impl.server.EventEngine;
import emds.epi.impl.server.Landscape;
import emds.epi.impl.server.Messages;
import emds.epi.impl.server.Security;
import emds.epi.impl.server.Timers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's services by name; the stand-in registers its own implementations at start.
 */
public class ServiceRegistry {
	private static final Map<String, Object> services = new ConcurrentHashMap<>();

	static {
		register("LandscapeDirectory", new Landscape());
		register("EnvironmentSettingsService", new EnvironmentSettings());
		register("SecurityService", new Security());
		register("MessageStore", new Messages());
		register("TimerService", new Timers());
		register("EventEngine", new EventEngine());
	}

	public static void register(String name, Object service) {
		services.put(name, service);
	}

	public static <T> T getServiceInstance(String name, Class<T> type) {
		return type.cast(services.get(name));
	}
}
