// Stand-in for the platform's emds.epi.decl.modell.StreamChannel.
package emds.epi.decl.modell;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of channels that write or read streams.
 */
public class StreamChannel {
	/** Copies a list of stream steps; null stays null. */
	public static List<StreamStepConfig> copyStreamStepConfig(List<StreamStepConfig> steps) {
		return steps == null ? null : new ArrayList<>(steps);
	}
}
