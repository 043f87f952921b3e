// Stand-in for the platform's emds.epi.decl.server.event.EventType.
package emds.epi.decl.server.event;

/**
 * The kind of a system event.
 */
public enum EventType {
	ERROR
}
