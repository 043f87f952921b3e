// Stand-in for the platform's emds.epi.decl.server.timer.PeriodicallyTimer.
package emds.epi.decl.server.timer;

import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * A named timing that fires every amount of a time unit; start -1 means at once.
 */
public class PeriodicallyTimer extends PeriodicallyTimerBase {
	private final String name;
	private final long start;
	private final long periodMillis;

	public PeriodicallyTimer(String name, long start, TimeUnit unit, long amount) {
		this(name, start, new Duration(amount, unit));
	}

	public PeriodicallyTimer(String name, long start, Duration period) {
		this.name = name;
		this.start = start;
		this.periodMillis = period.toMillis();
	}

	@Override
	public long getPeriodMillis() {
		return periodMillis;
	}

	@Override
	public String toString() {
		return name + " every " + periodMillis + " ms" + (start < 0 ? "" : " from " + start);
	}
}
