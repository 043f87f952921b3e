// Stand-in for the platform's emds.epi.impl.timer.TimerJobIDGenerator.
package emds.epi.impl.timer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes unique timer job ids.
 */
public class TimerJobIDGenerator {
	private static final AtomicLong counter = new AtomicLong();

	public static String generateID(String prefix) {
		return prefix + counter.incrementAndGet();
	}
}
