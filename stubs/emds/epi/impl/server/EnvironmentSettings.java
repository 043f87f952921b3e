// Stand-in for the platform's settings service ("EnvironmentSettingsService").
package emds.epi.impl.server;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.util.TimeUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's settings, set by the host at start.
 */
public class EnvironmentSettings implements EnvironmentSettingsService {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public void setParameterValue(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public String getParameterValue(String key) {
		return values.get(key);
	}

	@Override
	public int getMilliseconds(String key, String value, String dflt) {
		try {
			return toMillis(value);
		} catch (RuntimeException e) {
			return toMillis(dflt);
		}
	}

	private static int toMillis(String value) {
		String[] parts = value.split(",");
		return (int) (Long.parseLong(parts[0].trim()) * TimeUnit.valueOf(parts[1].trim()).getMillis());
	}
}
