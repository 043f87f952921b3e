/*
 * Wraps one Exchange Web Services folder as a MailFolder. getMessages and search fetch every
 * matching item in one request without paging, wrap each item in an EWSMessage and record it in
 * loadedMessages under its server ItemId. copyMessages and close act only on messages recorded
 * there. copyMessages looks up the id to confirm the message came from this folder. close with
 * expunge hard-deletes the recorded messages whose local DELETED flag is set, then drops the
 * folder and closes the shared ExchangeService, after which exists and isOpen report false.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailMessage;
import emds.epi.impl.adapter.email.model.MailSearchTerm;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class EWSFolder implements MailFolder {
	private ExchangeService exchangeService;
	private Folder folder;
	
	// keep track of loaded messages
	@SuppressWarnings("unchecked")
	private BidiMap loadedMessages = new DualHashBidiMap( );
	
	public EWSFolder(ExchangeService exchangeService, Folder folder) {
		this.exchangeService = exchangeService;
		this.folder = folder;
	}

	@Override
	public void close(boolean expunge) throws TechnicalException {
		if (expunge) {
			try {
				// Server deletion happens only here, so a message flagged DELETED stays on the
				// server unless the folder is closed with expunge. The first failing delete leaves
				// the loop through the catch and skips the cleanup below.
				for (Object id : loadedMessages.keySet( )) {
					MailMessage message= (MailMessage) loadedMessages.get(id);
					if (message.isSet(Flags.Flag.DELETED)) {
						EWSMessage ewsMessage = (EWSMessage)message;
						EmailMessage msg = ewsMessage.getMessage();
						msg.delete(DeleteMode.HardDelete);
					}
				}
			} catch (Exception e) {
				throw new TechnicalException("failed to close folder", e, false);
			}
		}
		
		// Once folder is null, exists and isOpen return false, and the service is closed as well.
		folder = null;
		loadedMessages.clear( );
		exchangeService.close();
	}

	@Override
	public boolean exists() throws TechnicalException {
		return folder != null;
	}

	@Override
	public MailMessage[] getMessages() throws TechnicalException {
		List<MailMessage> messageList = null;
		try {
			// An ItemView of Integer.MAX_VALUE asks for all items in a single page.
			FindItemsResults<Item> findResults = exchangeService
					.findItems(folder.getId(), new ItemView(Integer.MAX_VALUE));

			messageList = new ArrayList<MailMessage>( );
			for (Item message : findResults) {
				MailMessage convertedMessage= new EWSMessage((EmailMessage)message);
				messageList.add(convertedMessage);
				loadedMessages.put(message.getId(), convertedMessage);
			}
			
		} catch(Exception e) {
			throw new TechnicalException(e.getMessage(), true);
		}
		return messageList.toArray(new MailMessage[messageList.size()]) ;
	}

	@Override
	public boolean isOpen() {
		return folder != null;
	}

	@Override
	public void open(int mode) throws TechnicalException {
		// nothing to do, the folder is already bound
	}

	@Override
	public void copyMessages(MailMessage[] msg, MailFolder targetFolder)
			throws EpiBaseException {
		try {
			EWSFolder ewsFolder = (EWSFolder)targetFolder;
			
			for (MailMessage messageToCopy : msg) {
				// The wrapper must be the same instance that getMessages or search returned,
				// because EWSMessage does not override equals. A message from another folder or
				// from createMessage yields null here.
				ItemId id = (ItemId) loadedMessages.getKey(messageToCopy);
				if ( id == null ) {
					throw new TechnicalException("Message not found on the server", false);
				}
				EWSMessage ewsMessage= (EWSMessage)messageToCopy;
				EmailMessage exchangeMessage = ewsMessage.getMessage();
				// Copies through the wrapped item into the target folder's id. The target must be
				// an EWSFolder; otherwise the cast above throws and the error is wrapped as a copy
				// failure.
				exchangeMessage.copy(ewsFolder.getId());
			}
		} catch (EpiBaseException e) {
			throw e;
		} catch (Exception e) {
			throw new TechnicalException("failed to copy message", e, false);
		}	
	}
	
	public FolderId getId() {
		return folder.getId();
	}

	@Override
	public MailMessage[] search(MailSearchTerm searchTerm)
			throws EpiBaseException {
		List<MailMessage> messages = null;
		try {
			// TODO: support paging
			FindItemsResults<Item> result = exchangeService.findItems(folder.getId(), (SearchFilter)searchTerm.getSearchTerm(),
					new ItemView(Integer.MAX_VALUE));
			
			messages = new ArrayList<MailMessage>( );
			for (Item message : result) {
				MailMessage convertedMessage= new EWSMessage((EmailMessage)message);
				messages.add(convertedMessage);
				loadedMessages.put(message.getId(), convertedMessage);
			}
		} catch (Exception e) {
			throw new TechnicalException("failed to search message", e, false);
		}
		
		return messages.toArray(new MailMessage[messages.size()]);
	}

	
}
