// Stand-in for the platform's emds.epi.decl.server.message.MessageConstructor.
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Builds an XML message element by element.
 */
public interface MessageConstructor {
	void setNamespaceContext(NamespaceContext context) throws EpiBaseException;

	void createElement(QName name, Object type) throws EpiBaseException;

	void addSimpleElement(QName name, String value) throws EpiBaseException;

	void closeElement() throws EpiBaseException;

	Message getMessage() throws EpiBaseException;

	void close() throws EpiBaseException;
}
