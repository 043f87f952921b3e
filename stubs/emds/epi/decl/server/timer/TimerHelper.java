// Stand-in for the platform's emds.epi.decl.server.timer.TimerHelper.
package emds.epi.decl.server.timer;

import emds.epi.decl.modell.Channel;

/**
 * Derives the id of a channel's timing.
 */
public class TimerHelper {
	public static String createFromChannel(Channel channel) {
		return channel.getQualifiedName();
	}
}
