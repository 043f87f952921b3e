// Stand-in for the platform's emds.epi.impl.adapter.comon.InboundStreamChain.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads a message from a stream through a channel's stream steps and its deserializer.
 * The stand-in has no stream steps of its own: the steps are passed over.
 */
public class InboundStreamChain {
	private final MessageDeSerializer deserializer;

	public InboundStreamChain(MessageDeSerializer deserializer, List<StreamStepConfig> steps, Channel channel) {
		this.deserializer = deserializer;
	}

	public Message readMessageFromStream(InputStream in, Map<String, String> properties, boolean massData, Object context)
			throws EpiBaseException {
		return deserializer.createMessageFromStream(in, properties, massData);
	}
}
