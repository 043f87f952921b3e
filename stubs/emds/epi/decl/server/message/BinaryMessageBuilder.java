// Stand-in for the platform's emds.epi.decl.server.message.BinaryMessageBuilder.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * Builds a message from raw bytes.
 */
public interface BinaryMessageBuilder {
	void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException;

	Message getMessage() throws EpiBaseException;
}
