// Stand-in for the platform's emds.epi.decl.server.message.MessageListFactory.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates message lists.
 */
public interface MessageListFactory {
	MessageList createAnonymousMessageList() throws EpiBaseException;
}
