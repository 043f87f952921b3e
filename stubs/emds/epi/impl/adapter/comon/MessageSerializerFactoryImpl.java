// Stand-in for the platform's emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.adapter.stream.BinaryMessageSerializer;

/**
 * Creates the (de)serializers of a configuration. The stand-in knows the binary ones:
 * they pass the bytes through, in the configuration's content type (none without a configuration).
 */
public class MessageSerializerFactoryImpl implements MessageSerializerFactory {
	private static final MessageSerializerFactoryImpl instance = new MessageSerializerFactoryImpl();

	public static MessageSerializerFactoryImpl getInstance() {
		return instance;
	}

	@Override
	public MessageSerializer createMessageSerializer(String scenarioId, MessageSerializationConfig config) {
		return new BinaryMessageSerializer(config == null ? null : config.getDefaultContentType());
	}

	@Override
	public MessageDeSerializer createMessageDeSerializer(String scenarioId, MessageSerializationConfig config) {
		return new BinaryMessageDeSerializer();
	}
}
