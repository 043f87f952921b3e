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
		services.put("LandscapeDirectory", new Landscape());
		services.put("EnvironmentSettingsService", new EnvironmentSettings());
		services.put("SecurityService", new Security());
		services.put("MessageStore", new Messages());
		services.put("TimerService", new Timers());
		services.put("EventEngine", new EventEngine());
	}

	public static <T> T getServiceInstance(String name, Class<T> type) {
		return type.cast(services.get(name));
	}
}
