// Stand-in for the platform's emds.epi.decl.server.message.MessageProperties.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * The properties of a message (Content-Type, FILENAME, ...).
 */
public interface MessageProperties {
	String get(String name) throws EpiBaseException;

	void put(String name, String value) throws EpiBaseException;

	Map<String, String> getUnmodifieableMap();
}
