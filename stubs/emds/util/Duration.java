// Stand-in for the platform's emds.util.Duration.
package emds.util;

/**
 * An amount of a time unit.
 */
public class Duration {
	private final long amount;
	private final TimeUnit unit;

	public Duration(long amount, TimeUnit unit) {
		this.amount = amount;
		this.unit = unit;
	}

	public long toMillis() {
		return amount * unit.getMillis();
	}
}
