// Stand-in for the platform's emds.epi.decl.server.event.SystemEvent.
package emds.epi.decl.server.event;

/**
 * An event of the platform's monitor, such as an error of a channel.
 */
public class SystemEvent {
	private final EventType type;
	private final EventSource source;
	private final String text;
	private final String context;
	private final String detail;

	public SystemEvent(EventType type, EventSource source, EventAction action, String text, String context, String detail) {
		this.type = type;
		this.source = source;
		this.text = text;
		this.context = context;
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return type + " from " + source + ": " + text + " [" + context + "] " + detail;
	}
}
