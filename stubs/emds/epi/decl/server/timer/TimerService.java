// Stand-in for the platform's emds.epi.decl.server.timer.TimerService.
package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Runs timer jobs at their timing.
 */
public interface TimerService {
	void registerTimerJob(TimerJob job, String qualifiedName, PeriodicallyTimerBase timing, String timingId) throws EpiBaseException;

	void unRegisterTimerEvent(String jobId) throws EpiBaseException;
}
