// Stand-in for the platform's emds.epi.impl.adapter.stream.BinaryMessageDeSerializer.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.server.Messages;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a stream's bytes into a binary message with the given properties.
 */
public class BinaryMessageDeSerializer implements MessageDeSerializer {
	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean massData)
			throws EpiBaseException {
		try {
			return createMessage(StreamHelper.readContent(in), properties, massData);
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		}
	}

	public static Message createMessage(byte[] content, Map<String, String> properties, boolean massData) {
		return new Messages.StoredMessage(null, content, properties, massData);
	}
}
