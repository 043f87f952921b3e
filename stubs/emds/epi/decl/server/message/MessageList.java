// Stand-in for the platform's emds.epi.decl.server.message.MessageList.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Map;

/**
 * A list of messages, each entry with properties of its own; indices count from 0.
 */
public interface MessageList {
	int size() throws EpiBaseException;

	boolean isEmpty() throws EpiBaseException;

	Message get(int index) throws EpiBaseException;

	void add(Message message) throws EpiBaseException;

	void add(Message message, Map<String, String> properties) throws EpiBaseException;

	void addProperty(int index, String name, String value) throws EpiBaseException;

	Map<String, String> getProperties(int index) throws EpiBaseException;

	/** The entries that match a filter; null matches all. */
	List<MessageListEntry> searchAll(String filter) throws EpiBaseException;

	void deleteAll(List<MessageListEntry> entries) throws EpiBaseException;

	void deleteEntry(int index) throws EpiBaseException;
}
