// Stand-in for the platform's emds.epi.decl.server.communicationengine.OutboundChannel.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A channel that the platform's processes call.
 */
public interface OutboundChannel {
	void setName(QName name);

	void init(Channel config) throws EpiBaseException;

	Map<String, Object> serveMethod(Map<String, Object> arguments, boolean optimizeForMassData) throws EpiBaseException;

	AdapterState getState();

	void resetAdapterState();

	void reConfigure(Channel config) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;
}
