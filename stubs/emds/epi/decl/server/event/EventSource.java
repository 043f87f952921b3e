// Stand-in for the platform's emds.epi.decl.server.event.EventSource.
package emds.epi.decl.server.event;

/**
 * Where a system event comes from.
 */
public enum EventSource {
	CHANNEL_INSTANCE, COMMUNICATION_ENGINE
}
