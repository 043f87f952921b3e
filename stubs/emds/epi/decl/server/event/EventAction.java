// Stand-in for the platform's emds.epi.decl.server.event.EventAction.
package emds.epi.decl.server.event;

/**
 * The action a system event asks for.
 */
public enum EventAction {
	UNDEFINED
}
