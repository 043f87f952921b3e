// Stand-in for the platform's emds.epi.decl.server.event.EventClient.
package emds.epi.decl.server.event;

/**
 * Publishes system events.
 */
public interface EventClient {
	void publishEventEnforced(SystemEvent event);
}
