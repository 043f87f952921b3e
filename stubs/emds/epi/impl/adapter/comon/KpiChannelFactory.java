// Stand-in for the platform's emds.epi.impl.adapter.comon.KpiChannelFactory.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one KPI counter set per channel.
 */
public class KpiChannelFactory {
	private static final Map<Object, KpiChannelManager> managers = new ConcurrentHashMap<>();

	public static KpiChannelManager getOrInit(Channel channel) {
		return managers.computeIfAbsent(channel.getReference(), ref -> new KpiChannelManager());
	}
}
