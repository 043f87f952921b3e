/*
 * Connects the email adapter to an Exchange server through the Exchange Web Services client. The
 * constructor builds a template service from the configured fetch protocol and host URL, and sends
 * trace output to the logger when FINE is enabled. getFolder and getTransport copy that template
 * into a fresh service that carries the credentials the security service holds for the given user
 * reference. Folders are either found by display name under the mailbox root or bound directly for
 * the inbox, then wrapped with their service in EWSFolder. Release methods close what they are
 * given and log failures instead of throwing.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.model.EmailProtocol;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailSearchTerm;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

public class EWSEmailProtocol implements EmailProtocol {
	
	
	private static Logger logger = Logger.getLogger("emds.runtime.email");
	private SecurityService securityService;
	private ExchangeVersion exchangeVersion;
	private ExchangeService exchangeService;
	private EnvironmentEntry environmentEntry;


	public EWSEmailProtocol(EnvironmentEntry environmentEntry) throws EpiBaseException{
		this.environmentEntry = environmentEntry;
		this.securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		EmailServer emailServer = (EmailServer) environmentEntry;
		// The fetch protocol name selects the Exchange version; the cast assumes the entry is an
		// EmailServer.
		String fetchProtocol = emailServer.getFetchProtocol().toUpperCase();
		exchangeVersion = getExchangeVersion(fetchProtocol);
		exchangeService = new ExchangeService(exchangeVersion);
		try {
			// host must be a complete service URL; a malformed one becomes a
			// ConfigurationException.
			exchangeService.setUrl(new URI(emailServer.getHost()));
		} catch (URISyntaxException e) {
			throw new ConfigurationException("failed to set URL on exchange service", e);
		}
		if (logger.isLoggable(Level.FINE)) {
			// Every trace message the client emits goes to the logger at FINE.
			exchangeService.setTraceEnabled(true);
			exchangeService.setTraceListener(new ITraceListener() {
				@Override
				public void trace(String type, String msg) {
					logger.fine(msg);
				}
			});
		}
	}
	

	/**
	 * Protocol.valueOf throws IllegalArgumentException for a name that is not a constant of that
	 * enum, and any constant not listed here yields null.
	 */
	private ExchangeVersion getExchangeVersion(String fetchProtocol) {
		
		switch (Protocol.valueOf(fetchProtocol.toUpperCase())) {
		  case EWS_2007_SP1:
			  return ExchangeVersion.Exchange2007_SP1;  
		  case EWS_2010:
			  return ExchangeVersion.Exchange2010;
		  case EWS_2010_SP1:
		      return ExchangeVersion.Exchange2010_SP1;
		  case EWS_2010_SP2:
			  return ExchangeVersion.Exchange2010_SP2;
		  default:
			  return null;
		}
	}
	
	
	
	/** a service of its own for each folder and transport, as each keeps the credentials of its user */
	private ExchangeService createExchangeService(String username, String password) {
		ExchangeService exchangeService = new ExchangeService(exchangeVersion);
		exchangeService.setUrl(this.exchangeService.getUrl());
		exchangeService.setTraceListener(this.exchangeService.getTraceListener());
		exchangeService.setTraceEnabled(this.exchangeService.isTraceEnabled()); // setting a listener turns tracing on
		// A domain-qualified name is split at the last backslash, so SALES\mailer logs in as
		// "mailer" in domain "SALES"; other names are sent without a domain.
		if (username.contains("\\")) {
			String domain = username.substring(0,username.lastIndexOf("\\"));
			ExchangeCredentials credentials = new WebCredentials(username.substring(username.lastIndexOf("\\") + 1), password, domain);
			exchangeService.setCredentials(credentials);
		} else {
			ExchangeCredentials credentials = new WebCredentials(username, password);
			exchangeService.setCredentials(credentials);
		}
		return exchangeService;
	}

	@Override
	public EmailServer getEntry() {
		return (EmailServer) environmentEntry;
	}

	/**
	 * Each call builds its own service and folder, and nothing is cached between calls.
	 */
	@Override
	public synchronized MailFolder getFolder(NamedReference<Credential> userRef, String folderName, String mailbox) throws EpiBaseException {
		PasswordAuthentication passwordData = securityService.getAuthenticationData(
				AuthenticationType.PASSWORD, userRef);
		if (passwordData == null) {
			String errorMessage = "no password set for user "+ userRef.getUniqueName();
			throw new ConfigurationException(errorMessage);
		}
		String username = passwordData.getUserName();
		String password = passwordData.getPassword();
		ExchangeService exchangeService = createExchangeService(username, password);

		// Open the requested folder.
		Folder searchedFolder = null;
		try {
			// Only INBOX, in any letter case, is bound directly; every other name needs a search.
			if (!folderName.toUpperCase().equals("INBOX")){
				FolderId rootFolderId;
				// With no mailbox given, the root of the credential user's own mailbox is used;
				// otherwise the root of the named mailbox.
				if (mailbox!=null && mailbox.length()>0) {
					rootFolderId = new FolderId(WellKnownFolderName.Root,  new Mailbox(mailbox));
				} else {
					rootFolderId = new FolderId(WellKnownFolderName.Root);
				}
				// A page size of Integer.MAX_VALUE with deep traversal lists every folder below
				// the root in one call, so subfolders at any depth are found.
				FolderView view = new FolderView(Integer.MAX_VALUE);
				view.setTraversal(FolderTraversal.Deep);
				FindFoldersResults findResult = exchangeService.findFolders(rootFolderId, view); 
				Iterator iterator = findResult.iterator();
				while (iterator.hasNext()){
					Folder folder = (Folder) iterator.next();
					// Display names are compared case-sensitively, and the first match wins when
					// several folders share a name.
					if (folder.getDisplayName().equals(folderName)){
						searchedFolder = folder;
						break;
					}
				}
			} else {
				FolderId rootFolderId;
				if (mailbox!=null && mailbox.length()>0) {
					rootFolderId = new FolderId(WellKnownFolderName.Inbox,  new Mailbox(mailbox));
				} else {
					rootFolderId = new FolderId(WellKnownFolderName.Inbox);
				}
				searchedFolder = Folder.bind(exchangeService, rootFolderId);
			}
		} catch (Exception e) {
			// Any client failure during lookup or binding is rethrown as a TechnicalException
			// naming the folder.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_folder_{0}",new Object[] { folderName}), e, true);
		}
		// Reached when the search found no folder with that display name.
		if (searchedFolder == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_open_folder_{0}",new Object[] { folderName }));
		}
		return new EWSFolder(exchangeService, searchedFolder);
	}

	@Override
	public void release(MailFolder folder) {
		try {
			// A folder that is not open is left alone, and close errors are only logged, so
			// releasing never throws.
			if (folder.isOpen()) {
				folder.close(true);
			}
		} catch (EpiBaseException e) {
			LogHelper.logError("Failed to close email-connection", e);
		}
	}

	/**
	 * Uses the same credential lookup as getFolder; each transport gets its own service.
	 */
	@Override
	public synchronized MailTransport getTransport(NamedReference<Credential> userRef) throws EpiBaseException {
		PasswordAuthentication passwordData = securityService.getAuthenticationData(
				AuthenticationType.PASSWORD, userRef);
		if (passwordData == null) {
			String errorMessage = "no password set for user "+ userRef.getUniqueName();
			throw new ConfigurationException(errorMessage);
		}
		String username = passwordData.getUserName();
		String password = passwordData.getPassword();
		ExchangeService exchangeService = createExchangeService(username, password);
		return new EWSTransport(exchangeService);
	}

	@Override
	public void release(MailTransport transport) {
		try {
			transport.close();
		} catch (EpiBaseException e) {
			LogHelper.logError("failed to release mail transport", e);
		}
	}

	/**
	 * Folders and transports hold their own services and are released one by one, so nothing is
	 * shared here.
	 */
	@Override
	public synchronized void releaseAll() {
		// nothing to do
	}

	/**
	 * Builds and closes a transport over a service that has neither URL nor credentials, then
	 * requires host to end with /Exchange.asmx.
	 */
	@Override
	public void testEntry() throws EpiBaseException {
		EmailServer entry = (EmailServer) environmentEntry;
		String protocol = entry.getFetchProtocol();
		String host = entry.getHost();
		ExchangeVersion exchangeVersion = getExchangeVersion(protocol);
		ExchangeService exchangeService = new ExchangeService(exchangeVersion);
		MailTransport transport = new EWSTransport(exchangeService);
		transport.close();
		
		if (!host.endsWith("/Exchange.asmx")) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.host_address_incomplete"));
		}	
	}

	@Override
	public MailSearchTerm parseSearchString(String searchString) throws EpiBaseException{		
		// Search strings are turned into Exchange search filters by EWSEmailSearchTerm.
		return new EWSEmailSearchTerm(searchString);
	}

	@Override
	public void testEntry(NamedReference<Credential> credentials) throws EpiBaseException {
		// The credentials are ignored; the check is the same as without them.
		testEntry();
	}

}
