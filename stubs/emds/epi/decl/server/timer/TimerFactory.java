// Stand-in for the platform's emds.epi.decl.server.timer.TimerFactory.
package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The platform's timer: timings of deployed channels, and the timer service.
 */
public interface TimerFactory {
	TimerService lookupService(QualityOfService qos) throws EpiBaseException;

	void registerTiming(String timingId, PeriodicallyTimerBase timing) throws EpiBaseException;

	void removeTiming(String qualifiedName) throws EpiBaseException;
}
