// Stand-in for the platform's emds.mapping.type.BasicNamespaceContext.
package emds.mapping.type;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context with one namespace as the default namespace.
 */
public class BasicNamespaceContext implements NamespaceContext {
	private final String namespaceURI;

	public BasicNamespaceContext(String namespaceURI) {
		this.namespaceURI = namespaceURI;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		return XMLConstants.DEFAULT_NS_PREFIX.equals(prefix) ? namespaceURI : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String uri) {
		return namespaceURI.equals(uri) ? XMLConstants.DEFAULT_NS_PREFIX : null;
	}

	@Override
	public Iterator<String> getPrefixes(String uri) {
		String prefix = getPrefix(uri);
		return prefix == null ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
