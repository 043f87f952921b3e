// Stand-in for the platform's emds.epi.decl.server.communicationengine.MessageSerializer.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;

/**
 * Writes a message to a stream, in its content type and charset.
 */
public interface MessageSerializer {
	String getContentType();

	String getCharsetName();

	void writeMessage(Message message, OutputStream out) throws EpiBaseException;
}
