// Stand-in for the platform's timer service ("TimerService").
package emds.epi.impl.server;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.decl.server.timer.TimerService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs registered timer jobs at the period of their channel's timing, the first time at once,
 * until they are unregistered or the timing is removed.
 */
public class Timers implements TimerFactory, TimerService {
	private static final Logger logger = Logger.getLogger("emds.server.timer");
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "timer");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, PeriodicallyTimerBase> timings = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
	private final Map<String, String> jobTimings = new ConcurrentHashMap<>();

	@Override
	public TimerService lookupService(QualityOfService qos) {
		return this;
	}

	@Override
	public void registerTiming(String timingId, PeriodicallyTimerBase timing) {
		timings.put(timingId, timing);
	}

	@Override
	public void removeTiming(String qualifiedName) {
		timings.remove(qualifiedName);
		jobTimings.forEach((jobId, timingName) -> {
			if (timingName.equals(qualifiedName)) {
				unRegisterTimerEvent(jobId);
			}
		});
	}

	@Override
	public void registerTimerJob(TimerJob job, String qualifiedName, PeriodicallyTimerBase timing, String timingId) {
		PeriodicallyTimerBase deployed = timings.get(timingId);
		long period = (deployed != null ? deployed : timing).getPeriodMillis();
		Runnable run = () -> {
			try {
				job.execute();
			} catch (EpiBaseException | RuntimeException e) {
				logger.log(Level.SEVERE, "timer job " + job.getIdentifier() + " failed", e);
			}
		};
		jobTimings.put(job.getIdentifier(), qualifiedName);
		jobs.put(job.getIdentifier(), executor.scheduleWithFixedDelay(run, 0, period, TimeUnit.MILLISECONDS));
	}

	@Override
	public void unRegisterTimerEvent(String jobId) {
		jobTimings.remove(jobId);
		ScheduledFuture<?> future = jobs.remove(jobId);
		if (future != null) {
			future.cancel(false);
		}
	}
}
