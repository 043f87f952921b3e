// Stand-in for the platform's emds.util.TimeUnit.
package emds.util;

/**
 * Units of time, with their length in milliseconds.
 */
public enum TimeUnit {
	MILLISECOND(1), SECOND(1000), MINUTE(60000);

	private final long millis;

	TimeUnit(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}
}
