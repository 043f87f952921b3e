// Stand-in for the platform's emds.epi.decl.server.message.MessageStore.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The platform's message store: builders for new messages, and message lists.
 */
public interface MessageStore {
	<T> T getMessageBuilder(QName messageType, Map<String, String> properties, Class<T> builderType, boolean massData)
			throws EpiBaseException;

	MessageListFactory getMessageListFactory() throws EpiBaseException;
}
