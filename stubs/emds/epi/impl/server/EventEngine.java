// Stand-in for the platform's system event service ("EventEngine").
package emds.epi.impl.server;

import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.SystemEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Writes system events to the log and keeps them for the monitor.
 */
public class EventEngine implements EventService, EventClient {
	private static final Logger logger = Logger.getLogger("emds.server.events");
	private final List<SystemEvent> events = new CopyOnWriteArrayList<>();

	@Override
	public EventClient getEventClient() {
		return this;
	}

	@Override
	public void publishEventEnforced(SystemEvent event) {
		logger.warning(event.toString());
		events.add(event);
	}

	public List<SystemEvent> getEvents() {
		return events;
	}
}
