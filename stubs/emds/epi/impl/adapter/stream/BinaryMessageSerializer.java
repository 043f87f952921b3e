// Stand-in for the platform's binary message serializer.
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.util.MimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a message's bytes as they are; reports its configured content type (none without a configuration) and that type's charset.
 */
public class BinaryMessageSerializer implements MessageSerializer {
	private final String contentType;

	public BinaryMessageSerializer(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getCharsetName() {
		return MimeHelper.getCharset(contentType);
	}

	@Override
	public void writeMessage(Message message, OutputStream out) throws EpiBaseException {
		try (InputStream in = ((StreamRepresentation) message.getContent(StreamRepresentation.class)).getStream()) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new TechnicalException(e, true);
		}
	}
}
