// Stand-in for the platform's message store service ("MessageStore").
package emds.epi.impl.server;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListEntry;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageProperties;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.util.MimeHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Messages held in memory: their bytes, properties and type; message lists; and the builders
 * of XML and binary messages.
 */
public class Messages implements MessageStore, MessageListFactory {

	@Override
	public <T> T getMessageBuilder(QName messageType, Map<String, String> properties, Class<T> builderType, boolean massData)
			throws EpiBaseException {
		Map<String, String> props = properties == null ? new HashMap<>() : properties;
		if (builderType == MessageConstructor.class) {
			return builderType.cast(new XmlBuilder(messageType, props, massData));
		}
		return builderType.cast(new BinaryBuilder(messageType, props, massData));
	}

	@Override
	public MessageListFactory getMessageListFactory() {
		return this;
	}

	@Override
	public MessageList createAnonymousMessageList() {
		return new StoredList();
	}

	/** A message with its bytes in memory. */
	public static class StoredMessage implements Message, MessageProperties, StreamRepresentation {
		private final String id = UUID.randomUUID().toString();
		private final QName type;
		private final byte[] content;
		private final Map<String, String> properties;
		private final boolean massData;

		public StoredMessage(QName type, byte[] content, Map<String, String> properties, boolean massData) {
			this.type = type;
			this.content = content;
			this.properties = new HashMap<>(properties);
			this.massData = massData;
		}

		@Override
		public MessageProperties getProperties() {
			return this;
		}

		@Override
		public Object getContent(Class<?> representation) {
			return this;
		}

		@Override
		public InputStream getStream() {
			return new ByteArrayInputStream(content);
		}

		@Override
		public QName getMessageType() {
			return type;
		}

		@Override
		public boolean isMassData() {
			return massData;
		}

		@Override
		public String getMessageID() {
			return id;
		}

		@Override
		public String get(String name) {
			return properties.get(name);
		}

		@Override
		public void put(String name, String value) {
			properties.put(name, value);
		}

		@Override
		public Map<String, String> getUnmodifieableMap() {
			return Collections.unmodifiableMap(properties);
		}

		/** The content as text, in the charset of its Content-Type (UTF-8 without one). */
		@Override
		public String toString() {
			String charset = MimeHelper.getCharset(properties.get("Content-Type"));
			return new String(content, charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
		}
	}

	/** A message list in memory. */
	static class StoredList implements MessageList {
		private final List<MessageListEntry> entries = new ArrayList<>();

		@Override
		public int size() {
			return entries.size();
		}

		@Override
		public boolean isEmpty() {
			return entries.isEmpty();
		}

		@Override
		public Message get(int index) {
			return entries.get(index).getMessage();
		}

		@Override
		public void add(Message message) {
			add(message, new HashMap<>());
		}

		@Override
		public void add(Message message, Map<String, String> properties) {
			Map<String, String> props = new HashMap<>(properties);
			entries.add(new MessageListEntry() {
				@Override
				public Message getMessage() {
					return message;
				}

				@Override
				public Map<String, String> getProperties() {
					return props;
				}

				@Override
				public String toString() {
					return props + " " + message;
				}
			});
		}

		@Override
		public void addProperty(int index, String name, String value) {
			getProperties(index).put(name, value);
		}

		@Override
		public Map<String, String> getProperties(int index) {
			return entries.get(index).getProperties();
		}

		@Override
		public List<MessageListEntry> searchAll(String filter) {
			return new ArrayList<>(entries);
		}

		@Override
		public void deleteAll(List<MessageListEntry> toDelete) {
			entries.removeAll(toDelete);
		}

		@Override
		public void deleteEntry(int index) {
			entries.remove(index);
		}

		@Override
		public String toString() {
			return entries.toString();
		}
	}

	/** Builds a binary message from a stream. */
	static class BinaryBuilder implements BinaryMessageBuilder {
		private final QName type;
		private final Map<String, String> properties;
		private final boolean massData;
		private Message message;

		BinaryBuilder(QName type, Map<String, String> properties, boolean massData) {
			this.type = type;
			this.properties = properties;
			this.massData = massData;
		}

		@Override
		public void loadBinaryMessage(String contentType, InputStream in) throws EpiBaseException {
			if (contentType != null) {
				properties.put("Content-Type", contentType);
			}
			try {
				message = new StoredMessage(type, StreamHelper.readContent(in), properties, massData);
			} catch (IOException e) {
				throw new TechnicalException(e, false);
			}
		}

		@Override
		public Message getMessage() {
			return message;
		}
	}

	/** Builds an XML message element by element; the root element, named by the message type, opens with the namespace context. */
	static class XmlBuilder implements MessageConstructor {
		private final QName type;
		private final Map<String, String> properties;
		private final boolean massData;
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final XMLStreamWriter writer;

		XmlBuilder(QName type, Map<String, String> properties, boolean massData) throws EpiBaseException {
			this.type = type;
			this.properties = properties;
			this.massData = massData;
			try {
				writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
		}

		@Override
		public void setNamespaceContext(NamespaceContext context) throws EpiBaseException {
			try {
				writer.setNamespaceContext(context);
				writer.writeStartDocument("UTF-8", "1.0");
				start(type);
				writer.writeNamespace(writer.getPrefix(type.getNamespaceURI()), type.getNamespaceURI());
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
		}

		private void start(QName name) throws XMLStreamException {
			String prefix = writer.getPrefix(name.getNamespaceURI());
			writer.writeStartElement(prefix == null ? "" : prefix, name.getLocalPart(), name.getNamespaceURI());
		}

		@Override
		public void createElement(QName name, Object elementType) throws EpiBaseException {
			try {
				start(name);
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
		}

		@Override
		public void addSimpleElement(QName name, String value) throws EpiBaseException {
			try {
				start(name);
				writer.writeCharacters(value);
				writer.writeEndElement();
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
		}

		@Override
		public void closeElement() throws EpiBaseException {
			try {
				writer.writeEndElement();
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
		}

		@Override
		public Message getMessage() throws EpiBaseException {
			try {
				writer.writeEndDocument();
				writer.flush();
			} catch (XMLStreamException e) {
				throw new TechnicalException(e, false);
			}
			properties.put("Content-Type", "text/xml; charset=UTF-8");
			return new StoredMessage(type, out.toByteArray(), properties, massData);
		}

		@Override
		public void close() {
			try {
				writer.close();
			} catch (XMLStreamException e) {
				// nothing left to release
			}
		}
	}
}
