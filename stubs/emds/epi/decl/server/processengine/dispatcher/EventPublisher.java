// Stand-in for the platform's emds.epi.decl.server.processengine.dispatcher.EventPublisher.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

/**
 * Takes the events an inbound channel fires.
 */
public interface EventPublisher {
	void publishEvent(FiredEvent event, ChannelQOSLevel qosLevel);
}
