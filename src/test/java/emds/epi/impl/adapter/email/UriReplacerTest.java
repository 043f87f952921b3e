/*
 * Tests UriReplacer, which rewrites the cid: references found by a pattern in an HTML message into
 * URIs built from a template. Images and attachments that are referenced get the URI stored under
 * VMURI, and referenced attachments are moved into the image list. The second test covers the
 * entity decoding and attribute encoding that the rewriting relies on.
 */
package emds.epi.impl.adapter.email;

import static emds.epi.impl.adapter.email.TestSetup.message;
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

import java.util.Map;

import org.junit.Test;

/**
 * The rewriting of an HTML message's cid: references into URIs, and the HTML text rules it rests on.
 */
public class UriReplacerTest {

	@Test
	public void replacesCidReferencesAndMovesReferencedAttachmentToImages() throws Exception {
		MessageListFactory lists = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class).getMessageListFactory();
		MessageList images = lists.createAnonymousMessageList();
		images.add(message("png", "Content-Type", "image/png", "Content-ID", "<logo@mail>", "FILENAME", "logo.png"));
		images.add(message("gif", "Content-Type", "image/gif", "Content-ID", "<line@mail>", "FILENAME", "line.gif"));
		MessageList attachments = lists.createAnonymousMessageList();
		Message terms = message("pdf", "Content-Type", "application/pdf", "Content-ID", "<terms@mail>", "FILENAME", "terms.pdf");
		Message photo = message("jpg", "Content-Type", "image/jpeg", "Content-ID", "<photo@mail>", "FILENAME", "photo.jpg");
		attachments.add(terms, Map.of("Disposition", "attachment"));
		attachments.add(photo, Map.of("Disposition", "inline"));
		// The uppercase IMG SRC is still rewritten, and its short "cid:line" without "@mail" is
		// expected to resolve to line.gif.
		String html = "<p>Grüße <img src=\"cid:logo@mail\"><img alt='' src=\"cid:photo@mail\"><IMG SRC=\"cid:line\"></p>";
		Message message = message(html, "Content-Type", "text/html; charset=UTF-8");

		UriReplacer replacer = new UriReplacer("<img[^>]*\\ssrc=\"(cid:[^\"]*)\"", "http://vm/$(TS)/$(CNT)?i=$(IDX)&t=$(TYP)&f=$(FILENAME)");
		Message result = replacer.replace(message, images, attachments, 42L);

		String text = new String(((StreamRepresentation) result.getContent(StreamRepresentation.class)).getStream().readAllBytes(), UTF_8);
		// Inside the attribute each & is written as &amp;, while VMURI below keeps the raw URI.
		assertEquals("<p>Grüße <img src=\"http://vm/42/1?i=1&amp;t=png&amp;f=logo.png\">"
				+ "<img alt='' src=\"http://vm/42/2?i=2&amp;t=jpeg&amp;f=photo.jpg\">"
				+ "<IMG SRC=\"http://vm/42/3?i=2&amp;t=gif&amp;f=line.gif\"></p>", text);
		assertEquals("text/html; charset=UTF-8", result.getProperties().get("Content-Type"));
		assertEquals("http://vm/42/3?i=2&t=gif&f=line.gif", images.get(1).getProperties().get(UriReplacer.VMURI));
		assertEquals(3, images.size());
		// The referenced inline photo is appended to images with its Disposition kept, while the
		// unreferenced terms stays alone in attachments and gets no VMURI.
		assertSame(photo, images.get(2));
		assertEquals("inline", images.getProperties(2).get("Disposition"));
		assertEquals("http://vm/42/2?i=2&t=jpeg&f=photo.jpg", photo.getProperties().get(UriReplacer.VMURI));
		assertEquals(1, attachments.size());
		assertSame(terms, attachments.get(0));
		assertNull(terms.getProperties().get(UriReplacer.VMURI));
	}

	@Test
	public void htmlReferencesAndAttributeText() {
		// Named, decimal and hex references are decoded, and a & that starts no reference is left
		// as it is.
		assertEquals("a<b>&\"'c", UriReplacer.replaceHTMLEntityReferences("a&lt;b&gt;&amp;&quot;&apos;c"));
		assertEquals("AAé.", UriReplacer.replaceHTMLEntityReferences("&#65;&#x41;&#233;."));
		assertEquals("a & b&", UriReplacer.replaceHTMLEntityReferences("a & b&"));
		String uri = "http://vm/x?a=1&b=<2>";
		// Only & and < are escaped for the attribute, > is not; decoding the result gives back the
		// original URI.
		assertEquals("http://vm/x?a=1&amp;b=&lt;2>", UriReplacer.getHTMLAttributeText(uri));
		assertEquals(uri, UriReplacer.replaceHTMLEntityReferences(UriReplacer.getHTMLAttributeText(uri)));
	}
}
