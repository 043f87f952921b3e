/*
 * Adapts a JavaMail Folder to the MailFolder interface. Each operation forwards to the wrapped
 * folder and turns a MessagingException into a TechnicalException. Found messages pass through
 * MailConverter, which returns them as StandardEmailMessage arrays. The instance registers itself
 * as a connection listener when it is built and logs open, close and disconnect events until close
 * removes it. copyMessages only works when the target is also a StandardEmailFolder, because it
 * reads that object's wrapped folder directly.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.email.impl.util.MailConverter;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailSearchTerm;
import emds.util.LocalizedStringRepository;

import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.MimeMessage;

/**
 * Model of an email folder.
 *
 */
public class StandardEmailFolder implements MailFolder, ConnectionListener {
	private Folder folder;
	private static Logger logger = Logger.getLogger("emds.runtime.email");
	
	/**
	 * Wraps the store's default folder, which is the root of its folder tree. A failure to obtain
	 * it surfaces as a TechnicalException.
	 */
	public StandardEmailFolder(Store store) throws EpiBaseException {
		try {
			this.folder = store.getDefaultFolder();
			folder.addConnectionListener(this);
		} catch (MessagingException e) {
			throw new TechnicalException(e, true);
		}
	}
	public StandardEmailFolder(Folder folder) {
		this.folder = folder;
		this.folder.addConnectionListener(this);
	}
	@Override
	public void close(boolean expunge) throws EpiBaseException {
		try {
			folder.close(expunge);
		} catch (MessagingException e) {
			throw new TechnicalException("failed to close email folder", e, true);
		} finally {
			// Detaching in finally means the listener is removed even when closing throws, so this
			// wrapper logs no events afterwards.
			folder.removeConnectionListener(this);
		}
	}
	@Override
	public boolean exists() throws EpiBaseException {
		try {
			return folder.exists();
		} catch (MessagingException e) {
			throw new TechnicalException("failed to check email folder", e, true);
		}
	}
	@Override
	public StandardEmailMessage[] getMessages() throws EpiBaseException {
		try {
			Message[] messages = folder.getMessages();
			return MailConverter.convertToMailMessage(messages);
		} catch (javax.mail.MessagingException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_email-folder"), e, true);
		}
	}
	@Override
	public boolean isOpen() {
		return folder.isOpen();
	}
	@Override
	public void open(int mode) throws EpiBaseException {
		try {
			logger.info("opening " + folder.getFullName());
			// The mode goes to Folder.open unchanged, for example Folder.READ_ONLY or
			// Folder.READ_WRITE.
			folder.open(mode);
		} catch (MessagingException e) {
			throw new TechnicalException("failed to open email folder", e, true);
		}
	}
	@Override
	public StandardEmailMessage[] search(MailSearchTerm searchString) throws EpiBaseException {
		try {
			// The wrapped search term must be a javax.mail.search.SearchTerm, otherwise this cast
			// throws ClassCastException.
			javax.mail.search.SearchTerm searchTerm = (javax.mail.search.SearchTerm) searchString.getSearchTerm();
			Message[] messages = folder.search(searchTerm);
			return MailConverter.convertToMailMessage(messages);
		} catch (javax.mail.MessagingException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_email-folder"), e, true);
		}
	}
	@Override
	public void copyMessages(MailMessage[] msg, MailFolder targetFolder) throws EpiBaseException {
		try {
			MimeMessage[] messages = MailConverter.convertToMessage(msg);
			// Copying needs the target's underlying Folder, so the target must be a
			// StandardEmailFolder.
			folder.copyMessages(messages, ((StandardEmailFolder) targetFolder).getFolderObject());
		} catch (MessagingException e) {
			throw new TechnicalException("failed to copy mail messages", e, true);
		}
	}
	/**
	 * Private, but still callable on another instance from inside this class, as copyMessages
	 * does.
	 */
	private Folder getFolderObject() {
		return folder;
	}
	@Override
	public void closed(ConnectionEvent e) {
		logger.info("closed " + folder.getFullName());
	}
	@Override
	public void disconnected(ConnectionEvent e) {
		logger.info("disconnected " + folder.getFullName());
	}
	@Override
	public void opened(ConnectionEvent e) {
		logger.info("opened " + folder.getFullName());
	}
}
