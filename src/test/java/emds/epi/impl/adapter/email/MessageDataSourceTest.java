/*
 * Checks that MessageDataSource, built from a message, an outbound stream chain with the
 * scenario's serializer and a content type, returns the message's exact UTF-8 bytes, non-ASCII
 * letters included.
 */
package emds.epi.impl.adapter.email;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;

import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.OutboundStreamChain;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;

import java.io.InputStream;
import java.util.Map;

import javax.mail.internet.ContentType;

import org.junit.Test;

/**
 * A message written through an outbound stream chain, as the data source of a mail part.
 */
public class MessageDataSourceTest {

	@Test
	public void givesTheWrittenMessageOnEveryRead() throws Exception {
		byte[] content = "Grüße: the report".getBytes(UTF_8);
		Message message = BinaryMessageDeSerializer.createMessage(content, Map.of("Content-Type", "text/plain; charset=UTF-8"), false);
		OutboundStreamChain chain = new OutboundStreamChain(
				MessageSerializerFactoryImpl.getInstance().createMessageSerializer(TestSetup.SCENARIO, null), null, null);
		MessageDataSource source = new MessageDataSource(chain, message, new ContentType("text/plain; charset=UTF-8"));
		// Reads twice: the second getInputStream must give the same bytes again, so the source
		// cannot hand out a stream that is used up after one read.
		for (int read = 0; read < 2; read++) {
			try (InputStream in = source.getInputStream()) {
				assertArrayEquals(content, in.readAllBytes());
			}
		}
	}
}
