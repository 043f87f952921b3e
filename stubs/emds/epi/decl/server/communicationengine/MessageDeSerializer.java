// Stand-in for the platform's emds.epi.decl.server.communicationengine.MessageDeSerializer.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads a message from a stream.
 */
public interface MessageDeSerializer {
	Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean massData) throws EpiBaseException;
}
