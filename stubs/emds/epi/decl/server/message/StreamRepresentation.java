// Stand-in for the platform's emds.epi.decl.server.message.StreamRepresentation.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * A message's content as a stream.
 */
public interface StreamRepresentation {
	InputStream getStream() throws EpiBaseException;
}
