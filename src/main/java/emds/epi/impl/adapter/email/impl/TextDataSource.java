/*
 * Serves a fixed string as read-only content: getContentType reports the given type,
 * getInputStream encodes the text in that type's charset, and writing always fails.
 */
package emds.epi.impl.adapter.email.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;

/**
 * read-only DataSource for text content, encoded in the charset of its content type
 */
public class TextDataSource implements DataSource
{
	private ContentType contentType;
	private String contentText;

	public TextDataSource(ContentType contentType, String contentText)
	{
		this.contentType = contentType;
		this.contentText = contentText;
	}

	@Override
	public String getContentType()
	{
		return contentType.toString();
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		String charsetName = contentType.getParameter("charset");
		
		// Without a charset parameter, e.g. "text/plain", the text is encoded as ISO-8859-1.
		if (charsetName == null) {
			charsetName = "ISO-8859-1";
		}
		
		// An unknown charset name makes getBytes throw UnsupportedEncodingException, an
		// IOException, to the caller.
		return new ByteArrayInputStream(this.contentText.getBytes(charsetName));
	}

	@Override
	public String getName()
	{
		return "TextDataSource";
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("Operation not supported");
	}
}
