// Stand-in for the platform's emds.epi.decl.server.communicationengine.InboundChannel.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A channel that brings events into the platform.
 */
public interface InboundChannel {
	void setName(QName name);

	void init(Channel config) throws EpiBaseException;

	void assignEventPublisher(EventPublisher publisher);

	void onResponseMessage(ProcessSignal signal, VariableContainer data, Serializable contextObject);

	void setRequiredQOS(ChannelQOSLevel qosLevel);

	AdapterState getState();

	void resetAdapterState();

	void reConfigure(Channel config) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;
}
