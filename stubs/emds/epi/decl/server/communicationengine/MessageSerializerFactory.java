// Stand-in for the platform's emds.epi.decl.server.communicationengine.MessageSerializerFactory.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Creates the (de)serializers that a configuration names.
 */
public interface MessageSerializerFactory {
	MessageSerializer createMessageSerializer(String scenarioId, MessageSerializationConfig config) throws EpiBaseException;

	MessageDeSerializer createMessageDeSerializer(String scenarioId, MessageSerializationConfig config) throws EpiBaseException;
}
