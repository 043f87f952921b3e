// Stand-in for the platform's emds.epi.decl.server.timer.PeriodicallyTimerBase.
package emds.epi.decl.server.timer;

/**
 * A timing that fires at a fixed period.
 */
public abstract class PeriodicallyTimerBase implements Cloneable {
	/** The period in milliseconds. */
	public abstract long getPeriodMillis();

	@Override
	public PeriodicallyTimerBase clone() throws CloneNotSupportedException {
		return (PeriodicallyTimerBase) super.clone();
	}
}
