// Stand-in for the platform's emds.epi.impl.adapter.comon.OutboundStreamChain.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes a message through a channel's serializer and stream steps into a stream.
 * The stand-in has no stream steps of its own: it writes the whole message and returns null,
 * so that the caller closes the stream itself.
 */
public class OutboundStreamChain {
	private final MessageSerializer serializer;

	public OutboundStreamChain(MessageSerializer serializer, List<StreamStepConfig> steps, Channel channel) {
		this.serializer = serializer;
	}

	public OutputStream writeMessageToStream(OutputStream out, Message message, Object context, Object properties)
			throws EpiBaseException {
		serializer.writeMessage(message, out);
		return null;
	}
}
