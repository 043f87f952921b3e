// Stand-in for the platform's emds.epi.impl.adapter.comon.KpiChannelManager.
package emds.epi.impl.adapter.comon;

/**
 * The KPI counters of a channel (the stand-in only counts).
 */
public class KpiChannelManager {
	private int started;
	private int ok;
	private int failed;

	public synchronized void onInvocationStart() {
		started++;
	}

	public synchronized void onInvocationOk() {
		ok++;
	}

	public synchronized void onInvocationErr() {
		failed++;
	}

	public synchronized void onResetChannel() {
		started = ok = failed = 0;
	}
}
