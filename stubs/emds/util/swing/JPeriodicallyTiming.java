// Stand-in for the platform's emds.util.swing.JPeriodicallyTiming.
package emds.util.swing;

import emds.epi.decl.server.timer.PeriodicallyTimer;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a periodical timing as a number of seconds.
 */
public class JPeriodicallyTiming extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JSpinner seconds = new JSpinner(new SpinnerNumberModel(300, 1, Integer.MAX_VALUE, 1));

	public JPeriodicallyTiming() {
		add(seconds);
		add(new JLabel("seconds"));
	}

	public void setPeriodicallyTiming(PeriodicallyTimerBase timing) {
		if (timing != null) {
			seconds.setValue((int) Math.max(1, timing.getPeriodMillis() / 1000));
		}
	}

	public PeriodicallyTimerBase getPeriodicallyTiming() {
		return new PeriodicallyTimer("PeriodicallyTiming", -1, TimeUnit.SECOND, ((Number) seconds.getValue()).longValue());
	}
}
