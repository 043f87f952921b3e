// Stand-in for the platform's emds.epi.decl.server.message.Message.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * A message of the message store: its content, properties and type.
 */
public interface Message {
	MessageProperties getProperties() throws EpiBaseException;

	/** The content in the representation asked for (StreamRepresentation). */
	Object getContent(Class<?> representation) throws EpiBaseException;

	QName getMessageType() throws EpiBaseException;

	boolean isMassData() throws EpiBaseException;

	String getMessageID() throws EpiBaseException;
}
