// Stand-in for the platform's emds.epi.impl.timer.SynchronizedTimerJob.
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.timer.TimerJob;

/**
 * Wraps a channel's timer job so that it never runs twice at the same time.
 */
public class SynchronizedTimerJob implements TimerJob {
	private static final long serialVersionUID = 1L;
	private final TimerJob job;

	public SynchronizedTimerJob(TimerJob job, Reference<?> channel) {
		this.job = job;
	}

	@Override
	public synchronized void execute() throws EpiBaseException {
		job.execute();
	}

	@Override
	public String getIdentifier() {
		return job.getIdentifier();
	}

	@Override
	public String getDescription() {
		return job.getDescription();
	}

	@Override
	public boolean reExecuteOnError() {
		return job.reExecuteOnError();
	}

	@Override
	public boolean isBoundToOriginalNode() {
		return job.isBoundToOriginalNode();
	}

	@Override
	public String inferTargetNode() {
		return job.inferTargetNode();
	}

	@Override
	public boolean isGloballyUniqueTimer() {
		return job.isGloballyUniqueTimer();
	}
}
