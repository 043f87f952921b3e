package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.model.EmailProtocol;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailSearchTerm;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.ssl.OrchestraSSLSocketFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;

/**
 * This service provides methods to get connections for the email server. The
 * main idea of this class is to manage connections and only re-create a
 * connection if it is not available anymore.
 */
public class StandardEmailProtocol implements EmailProtocol
{
	private static Logger logger = Logger.getLogger("emds.runtime.email");

	/**
	 * the common instance of the securtity service
	 */
	private SecurityService securityService;

	/**
	 * maps stores to their belonging user
	 */
	private Map<NamedReference<Credential>,Store> userStores;

	/**
	 * maps a user to the transports connected to the outgoing smtp server
	 */
	private Map<String,List<MailTransport>> userTransports;

	/**
	 * the current server email session
	 */
	private Session session;

	/**
	 * indicates to keep transports or not
	 */
	private boolean keepTransports;

	/**
	 * the epi environment configuration entry
	 */
	private EmailServer emailServerEntry;


	/**
	 * constructor
	 * @param environmentEntry
	 * @throws EpiBaseException
	 */
	public StandardEmailProtocol(EmailServer environmentEntry) throws EpiBaseException
	{
		this.emailServerEntry = environmentEntry;
		this.securityService = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		this.userStores = Collections.synchronizedMap(new HashMap<NamedReference<Credential>,Store>());
		this.userTransports = new HashMap<String,List<MailTransport>>();

		// create a session
		Properties props = new Properties(System.getProperties());
		EnvironmentSettingsService environmentService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);

		String attrValue = environmentService.getParameterValue("adapter.email.connect.timeout");
		if( attrValue != null ) {
			// Timeouts are set only when the parameter is configured; otherwise the JavaMail
			// defaults for each protocol remain.
			int connectiontimeout = environmentService.getMilliseconds("adapter.email.connect.timeout", attrValue, "60,SECOND");
			props.put("mail.smtp.connectiontimeout", connectiontimeout);
			props.put("mail.imap.connectiontimeout", connectiontimeout);
			props.put("mail.pop3.connectiontimeout", connectiontimeout);
		}

		attrValue = environmentService.getParameterValue("adapter.email.io.timeout");
		if( attrValue != null ) {
			int iotimeout = environmentService.getMilliseconds("adapter.email.io.timeout", attrValue, "60,SECOND");
			props.put("mail.smtp.timeout", iotimeout);
			props.put("mail.imap.timeout", iotimeout);
			props.put("mail.pop3.timeout", iotimeout);
		}

		// setup ssl handling
		try {
			// The prefix is "mail." plus the fetch protocol, e.g. "imap" gives "mail.imap", so
			// these keys apply only to the fetch protocol's provider.
			String prefix = "mail." + emailServerEntry.getFetchProtocol();
			if( emailServerEntry.usesSSLOnFetch() ) {
				boolean useTruststore = false;
				OrchestraSSLSocketFactory factory = new OrchestraSSLSocketFactory(null, emailServerEntry.getTrustee(), null, null, useTruststore);
				props.put(prefix + ".ssl.enable", Boolean.TRUE);
				props.put(prefix + ".ssl.socketFactory", factory);
				// With fallback off, JavaMail will not fall back to a plain socket when the SSL
				// factory fails.
				props.put(prefix + ".socketFactory.fallback", Boolean.FALSE);
			}
			// Set for the fetch protocol whether or not SSL is used; it only matters to a provider
			// that reads the key, such as pop3.
			props.setProperty(prefix + ".rsetbeforequit", "true");

			prefix = "mail." + emailServerEntry.getSendProtocol();
			if( emailServerEntry.usesSSLOnSend() ) {
				boolean useTruststore = false;
				OrchestraSSLSocketFactory factory = new OrchestraSSLSocketFactory(null, emailServerEntry.getTrustee(), null, null, useTruststore);
				props.put(prefix + ".ssl.enable", Boolean.TRUE);
				props.put(prefix + ".ssl.socketFactory", factory);
				props.put(prefix + ".socketFactory.fallback", Boolean.FALSE);
			}
		}
		catch( Exception e ) {
			// Any failure while building either socket factory aborts construction, so no protocol
			// exists without its SSL setup.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_setup_ssl_handling_for_email_communication"), e, false);
		}

		// This is a session of its own, not the shared default, so these timeout and SSL
		// properties stay local to this protocol.
		session = Session.getInstance(props, null);

		EnvironmentSettingsService masterdataService = ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		String keepTransportsValue = masterdataService.getParameterValue("adapter.email.keepTransports");
		// Only the exact, case-sensitive value "true" enables pooling; a missing parameter leaves
		// it off.
		keepTransports = "true".equals(keepTransportsValue);
		logger.config("keep email sender session = " + keepTransports);
	}

	/**
	 * returns the epi environment configuration entry
	 * @return EMailServer
	 * @see emds.epi.impl.adapter.email.model.EmailProtocol#getEntry()
	 */
	@Override
	public EmailServer getEntry()
	{
		return emailServerEntry;
	}

	/**
	 * connects to a fetch store
	 * @param userRef the name of the user to connect the store
	 * @return Store
	 * @throws EpiBaseException
	 */
	private Store connectStore(NamedReference<Credential> userRef) throws EpiBaseException
	{
		// Returns a new connected store each call; the caller decides whether to cache or close
		// it.
		EmailServer serverEntry = getEntry();

		// check credential
		PasswordAuthentication passwordData = this.securityService.getAuthenticationData(AuthenticationType.PASSWORD, userRef);
		// A credential without password data is a configuration error, not a connection error.
		if( passwordData == null ) {
			String errorMessage = "no password set for user " + userRef.getUniqueName();
			throw new ConfigurationException(errorMessage);
		}
		String username = passwordData.getUserName();
		String password = passwordData.getPassword();

		// get the default store
		String protocol = serverEntry.getFetchProtocol();
		String host = serverEntry.getHost();
		int port = serverEntry.getFetchPort();
		
		// connect to store
		try {
			Store store = session.getStore(protocol);
			store.connect(host, port, username, password);
			return store;
		}
		catch( NoSuchProviderException e ) {
			logger.log(Level.SEVERE, "connect to email store", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, true);
		}
		catch( MessagingException e ) {
			logger.log(Level.SEVERE, "connect to email store", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, true);
		}
	}

	/**
	 * returns the wanted email folder of the given user
	 * @param userRef  the name of the user to connect the store
	 * @param folderName the name of the folder to choose. Note that the specified name is looked up at the default folder of the default store
	 * @param mailbox the mailbox (not used by this implementation)
	 * @return MailFolder
	 * @throws EpiBaseException
	 * @see emds.epi.impl.adapter.email.model.EmailProtocol#getFolder(emds.epi.decl.modell.NamedReference, String, String)
	 */
	@Override
	public MailFolder getFolder(NamedReference<Credential> userRef, String folderName, String mailbox) throws EpiBaseException
	{
		Store store = userStores.get(userRef);

		// A cached store that lost its connection is closed and removed so it is replaced below.
		if( null != store && !store.isConnected() ) {
			forgetStore(userRef);
			store = null;
		}

		// if no store found connect
		if( null == store ) {
			// Connecting happens outside the lock, so two threads may connect for the same user at
			// once.
			store = connectStore(userRef);

			// overwrite default entry
			synchronized(userStores) {
				// The first store put into the map wins; a concurrent loser closes its own store
				// and uses the cached one.
				if( !userStores.containsKey(userRef) ) {
					userStores.put(userRef, store);
				}
				else {
					try {
						// close the new store to keep the first one
						store.close();
					}
					// ignore the error
					catch( MessagingException e ) {
					}
					// return the allready existing store 
					store = userStores.get(userRef);
				}
			}
		}

		// create folder
		try {
			Folder folder = store.getDefaultFolder();

			// if no correct separator is set get separator for right naming
			String protocolName = emailServerEntry.getFetchProtocol().toUpperCase();
			// Only IMAP-type protocols (including "IMAPS") get their separator fixed, e.g.
			// "INBOX/Archive" becomes "INBOX.Archive" when the server separator is '.'.
			if( protocolName.startsWith("IMAP") ) {
				int si = folderName.indexOf('/');
				if( si >= 0 ) {
					char folderSeparator = folder.getSeparator();
					if( folderSeparator != '/' ) {
						String newName = folderName.replace('/', folderSeparator);
						logger.warning("replacing folder name [" + folderName + "] by [" + newName + ']');
						folderName = newName;
					}
				}
			}
			
			folder = folder.getFolder(folderName);

			// A missing folder is not a MessagingException, so the cached store is kept.
			if( !folder.exists() ) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.folder_doesn't_exist_{0}", new Object[] {folderName}), true);
			}

			return new StandardEmailFolder(folder);
		}
		catch( MessagingException e ) {
			// Any messaging failure drops the cached store so the next call reconnects.
			forgetStore(userRef);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_open_folder_{0}", new Object[] {folderName}), e, true);
		}
	}


	/**
	 * forget the store
	 * @param userRef
	 */
	private void forgetStore(NamedReference<Credential> userRef)
	{
		Store store = null;
		synchronized(userStores) {
			store = userStores.remove(userRef);
		}
		if( null != store ) {
			try {
				store.close();
			}
			// ignore the error
			catch( MessagingException e ) {
			}
		}
	}

	/**
	 * release folder
	 * @see emds.epi.impl.adapter.email.model.EmailProtocol#release(emds.epi.impl.adapter.email.model.MailFolder)
	 */
	@Override
	public void release(MailFolder folder)
	{
		try {
			// Only open folders are closed; close errors are logged, not thrown.
			if( folder.isOpen() )
				folder.close(true);
		}
		catch( EpiBaseException e ) {
			LogHelper.logError("Failed to close email-connection", e);
		}
	}


	/**
	 * returns a transport for the given user reference
	 * @param userRef the user reference
	 * @return the mail transport
	 * @throws EpiBaseException
	 */
	@Override
	public MailTransport getTransport(NamedReference<Credential> userRef) throws EpiBaseException
	{
		String username = "";
		Credential emailUser = null;
		
		// Without a user reference the pool key is "" and the transport connects without a
		// password.
		if (userRef != null) {
			emailUser = securityService.lookupCredential(userRef);
			username = emailUser.getName();
		}

		List<MailTransport> transports = null;
		MailTransport result = null;

		// check for existing transports of the user
		synchronized(userTransports) {
			// get the list
			transports = userTransports.get(username);

			// if no list create a new one
			if( null == transports ) {
				transports = new LinkedList<MailTransport>();
				userTransports.put(username, transports);
			}
			// otherwise use the first entry to send the mail
			else if( !transports.isEmpty() ) {
				// Removing the transport from the list hands it to one caller only until it is
				// released.
				result = transports.remove(0);
			}
		}

		// create new transport: the list is empty
		if( null == result ) {
			try {
				String protocol = emailServerEntry.getSendProtocol();
				String host = emailServerEntry.getHost();
				int port = emailServerEntry.getSendPort();

				result = new StandardEmailTransport(session.getTransport(protocol));
				if (emailUser != null) {
					// check credential
					PasswordAuthentication passwordData = this.securityService.getAuthenticationData(AuthenticationType.PASSWORD,
																									 emailUser.getNamedReference());
					
					if( passwordData == null ) {
						String errorMessage = "no password set for user " + username;
						throw new ConfigurationException(errorMessage);
					}
					
					String password = passwordData.getPassword();
					result.connect(host, port, passwordData.getUserName(), password);
				}
				else {
					result.connect(host, port, username, null);
				}
			}
			catch( EpiBaseException e ) {
				// Configuration and other EpiBaseExceptions pass through unchanged instead of
				// being wrapped.
				throw e;
			}
			catch( Exception e ) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, true);
			}
		}

		return result;
	}

	/**
	 * releases a transport: puts it into the list of available transports
	 * if the corresponding list exists. Otherwise closes the transport
	 * @param transport the transport to release.
	 */
	@Override
	public void release(MailTransport transport)
	{
		// A null transport is ignored, so callers can release in a finally block unconditionally.
		if( null == transport )
			return;

		// if the transport is open
		boolean isConnected = transport.isConnected();

		List<MailTransport> transports = null;
		URLName urlName = transport.getURLName();
		String username = urlName.getUsername();

		// check if it is a correct transport (and as possible find
		// the user's list)
		synchronized(userTransports) {
			// The pool list is looked up by the user name in the transport's URL.
			transports = userTransports.get(username);
		}

		// A disconnected transport is neither pooled nor closed; it is simply dropped.
		if( isConnected ) {
			// we need a user id and we need the transport to be kept
			if( transports != null && keepTransports ) {
				// Other threads add to and remove from the same list, so the add needs the lock.
				synchronized(userTransports) {
					transports.add(transport);
				}
			}
			// otherwise close the transport
			else {
				try {
					transport.close();
				}
				catch( EpiBaseException e ) {
					LogHelper.logError("EMailConnectionFactory: Failed to release transport", e);
				}
			}
		}
	}

	/**
	 * releases all stores and transports
	 * @see emds.epi.impl.adapter.email.model.EmailProtocol#releaseAll()
	 */
	@Override
	public void releaseAll()
	{
		List<Store> stores = new ArrayList<Store>();

		// Snapshot and clear under the lock, then close outside it so slow closes do not block
		// other callers.
		synchronized(this.userStores) {
			stores.addAll(this.userStores.values());
			this.userStores.clear();
		}

		for( Store store : stores ) {
			try {
				// One failing close is logged and the rest are still closed.
				store.close();
			}
			catch( MessagingException e ) {
				LogHelper.logError("EMailConnectionFactory: Failed to release store", e);
			}
		}

		List<List<MailTransport>> userTransportsAll = new ArrayList<List<MailTransport>>();
		synchronized(this.userTransports) {
			userTransportsAll.addAll(this.userTransports.values());
			// After clearing, transports still checked out find no list on release and are closed
			// instead of pooled.
			this.userTransports.clear();
		}

		for( List<MailTransport> transports : userTransportsAll ) {
			for( MailTransport transport : transports ) {
				try {
					transport.close();
				}
				catch( EpiBaseException e ) {
					LogHelper.logError("EMailConnectionFactory: Failed to release transport", e);
				}
			}
			transports.clear();
		}
	}

	/**
	 * connects to the email server without checking any user credentials
	 * @throws EpiBaseException
	 */
	@Override
	public void testEntry() throws EpiBaseException
	{
		try {
			String sendProtocol = emailServerEntry.getSendProtocol();
			String host = emailServerEntry.getHost();
			int sendPort = emailServerEntry.getSendPort();

			Transport trans = session.getTransport(sendProtocol);
			// Null user and password: only reaches the send server, no login is checked.
			trans.connect(host, sendPort, null, null);
			trans.close();
		}
		catch( Exception e ) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, false);
		}
	}

	
	/**
	 * connects to the email server, and checks the given credentials
	 * @param credentials the user to connect
	 * @throws EpiBaseException
	 */
	@Override
	public void testEntry(NamedReference<Credential> credentials) throws EpiBaseException
	{
		Transport trans = null;
		Store store = null;
		
		try {
			String host = emailServerEntry.getHost();
			String sendProtocol = emailServerEntry.getSendProtocol();
			int sendPort = emailServerEntry.getSendPort();

			trans = session.getTransport(sendProtocol);

			// if no user defined test the connection only
			if( null == credentials ) {
				trans.connect(host, sendPort, null, null);
			}
			// otherwise as well test the login
			else {
				String fetchProtocol = emailServerEntry.getFetchProtocol();
				int fetchPort = emailServerEntry.getFetchPort();

				store = session.getStore(fetchProtocol);

				// check password if the user exists
				PasswordAuthentication passwordData = this.securityService.getAuthenticationData(AuthenticationType.PASSWORD, credentials);
				String username = passwordData.getUserName();
				String password = passwordData.getPassword();

				// connect to the server
				store.connect(host, fetchPort, username, password);
				// The login is checked through the fetch store; the send connection itself is
				// opened without credentials.
				trans.connect(host, sendPort, null, null);
			}
		}
		catch( NoSuchProviderException e ) {
			logger.log(Level.SEVERE, "connect to email store", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, true);
		}
		catch( Exception e ) {
			// Other failures are wrapped with the flag false, unlike an unknown provider above.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_connect_to_email_server"), e, false);
		}
		finally {
			// Both test connections are always closed, and close errors are ignored so they never
			// hide the outcome.
			try {
				if( store != null )
					store.close();
			}
			catch( Exception e ) {
			}
			try {
				if( trans != null )
					trans.close();
			}
			catch( Exception e ) {
			}
		}
	}

	/**
	 * returns the mail search term parsed from the given search string
	 * @see emds.epi.impl.adapter.email.model.EmailProtocol#parseSearchString(java.lang.String)
	 */
	@Override
	public MailSearchTerm parseSearchString(String searchString) throws SyntaxException
	{
		// Parsing is done by the MailSearchTerm constructor, which builds terms through the
		// factory methods below.
		return new StandardEmailSearchTerm(searchString);
	}
}
