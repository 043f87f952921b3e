// Stand-in for the platform's emds.epi.decl.server.message.MessageListEntry.
package emds.epi.decl.server.message;

import java.util.Map;

/**
 * An entry of a message list.
 */
public interface MessageListEntry {
	Message getMessage();

	Map<String, String> getProperties();
}
