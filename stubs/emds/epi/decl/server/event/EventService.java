// Stand-in for the platform's emds.epi.decl.server.event.EventService.
package emds.epi.decl.server.event;

/**
 * The platform's system event service.
 */
public interface EventService {
	EventClient getEventClient();
}
