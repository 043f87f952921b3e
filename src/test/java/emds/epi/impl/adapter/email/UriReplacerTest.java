package emds.epi.impl.adapter.email;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rewriting of an HTML message's cid: references into URIs, and the HTML text rules it rests on.
 */
public class UriReplacerTest {

	private static Message part(String content, String type, String contentId, String fileName) {
		Map<String, String> properties = new HashMap<>();
		properties.put("Content-Type", type);
		if (contentId != null) {
			properties.put("Content-ID", contentId);
			properties.put("FILENAME", fileName);
		}
		return BinaryMessageDeSerializer.createMessage(content.getBytes(UTF_8), properties, false);
	}

	@Test
	public void replacesCidReferencesAndMovesReferencedAttachmentToImages() throws Exception {
		MessageListFactory lists = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class).getMessageListFactory();
		MessageList images = lists.createAnonymousMessageList();
		images.add(part("png", "image/png", "<logo@mail>", "logo.png"));
		images.add(part("gif", "image/gif", "<line@mail>", "line.gif"));
		MessageList attachments = lists.createAnonymousMessageList();
		Message terms = part("pdf", "application/pdf", "<terms@mail>", "terms.pdf");
		Message photo = part("jpg", "image/jpeg", "<photo@mail>", "photo.jpg");
		attachments.add(terms, Map.of("Disposition", "attachment"));
		attachments.add(photo, Map.of("Disposition", "inline"));
		String html = "<p>Grüße <img src=\"cid:logo@mail\"><img alt='' src=\"cid:photo@mail\"><IMG SRC=\"cid:line\"></p>";
		Message message = part(html, "text/html; charset=UTF-8", null, null);

		UriReplacer replacer = new UriReplacer("<img[^>]*\\ssrc=\"(cid:[^\"]*)\"", "http://vm/$(TS)/$(CNT)?i=$(IDX)&t=$(TYP)&f=$(FILENAME)");
		Message result = replacer.replace(message, images, attachments, 42L);

		String text = new String(((StreamRepresentation) result.getContent(StreamRepresentation.class)).getStream().readAllBytes(), UTF_8);
		assertEquals("<p>Grüße <img src=\"http://vm/42/1?i=1&amp;t=png&amp;f=logo.png\">"
				+ "<img alt='' src=\"http://vm/42/2?i=2&amp;t=jpeg&amp;f=photo.jpg\">"
				+ "<IMG SRC=\"http://vm/42/3?i=2&amp;t=gif&amp;f=line.gif\"></p>", text);
		assertEquals("text/html; charset=UTF-8", result.getProperties().get("Content-Type"));
		assertEquals("http://vm/42/3?i=2&t=gif&f=line.gif", images.get(1).getProperties().get(UriReplacer.VMURI));
		assertEquals(3, images.size());
		assertSame(photo, images.get(2));
		assertEquals("inline", images.getProperties(2).get("Disposition"));
		assertEquals("http://vm/42/2?i=2&t=jpeg&f=photo.jpg", photo.getProperties().get(UriReplacer.VMURI));
		assertEquals(1, attachments.size());
		assertSame(terms, attachments.get(0));
		assertNull(terms.getProperties().get(UriReplacer.VMURI));
	}

	@Test
	public void htmlReferencesAndAttributeText() {
		assertEquals("a<b>&\"'c", UriReplacer.replaceHTMLEntityReferences("a&lt;b&gt;&amp;&quot;&apos;c"));
		assertEquals("AAé.", UriReplacer.replaceHTMLEntityReferences("&#65;&#x41;&#233;."));
		assertEquals("a & b&", UriReplacer.replaceHTMLEntityReferences("a & b&"));
		String uri = "http://vm/x?a=1&b=<2>";
		assertEquals("http://vm/x?a=1&amp;b=&lt;2>", UriReplacer.getHTMLAttributeText(uri));
		assertEquals(uri, UriReplacer.replaceHTMLEntityReferences(UriReplacer.getHTMLAttributeText(uri)));
	}
}
