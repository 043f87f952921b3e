package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.OutboundStreamChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;

/**
 * Provides content for E-Mail message body parts (text, html or attachments). 
 *
 */
public class MessageDataSource implements DataSource {
 private final ContentType contentType;
 private final String name;
 private final int startBufSize = 4096;
 private final ByteArrayOutputStream out;

 /**
  * Creates a new data source, pumps the contents of the message to the data source.
  * @param chain Outbound chain used to write the message
  * @param msg The source message
  * @param contentType Content type reported by this data source
  * @throws EpiBaseException if the message cannot be written
  */
 public MessageDataSource(OutboundStreamChain chain, Message msg, ContentType contentType) throws EpiBaseException {
  this.contentType = contentType;
  this.name = msg.getMessageID();
  // The whole serialized message is held in memory; 4096 is only the initial capacity, and the
  // buffer grows as needed.
  out = new ByteArrayOutputStream(startBufSize);
  OutputStream chainedStream = chain.writeMessageToStream(out, msg, null, null);
  try {
   // Closing the outermost chain stream flushes every step into out. When the chain returns no
   // stream, out is closed directly.
   if(chainedStream!=null) {
    chainedStream.close();
   } else {
    out.close();
   }
  } catch (IOException e) {
   // An IOException is wrapped so callers only see EpiBaseException.
   throw new TechnicalException(e, true);
  }
 }

 @Override
 public String getContentType() {
  return contentType.toString();
 }

 /**
  * Returns a new InputStream for each call
  */
 @Override
 public InputStream getInputStream() throws IOException {
  // Each call copies the buffer, so the content can be read any number of times.
  byte[] bytes = out.toByteArray();
  return new ByteArrayInputStream(bytes);
 }

 @Override
 public String getName() {
  return name;
 }

 /**
  * Returns the byte array output stream, which has previously been used to initialize this data source.
  */
@Override
 public OutputStream getOutputStream() throws IOException {
  // Bytes written here are added after the existing content and show up in later getInputStream
  // calls.
  return out;
 }

}
