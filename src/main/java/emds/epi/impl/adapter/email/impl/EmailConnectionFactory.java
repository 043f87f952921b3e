/*
 * Chooses a mail protocol implementation for one email server entry and forwards every
 * EmailProtocol call to it. The choice is made once in the constructor. It is EWS if either the
 * fetch or the send protocol name contains "ews" in any case, and the standard protocol otherwise.
 * The constructor also reads the keepTransports switch from the environment settings service. The
 * other methods are plain delegations, so the factory holds no state beyond the chosen protocol
 * and that flag.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.adapter.email.EmailServer;
import emds.epi.impl.adapter.email.model.EmailProtocol;
import emds.epi.impl.adapter.email.model.MailFolder;
import emds.epi.impl.adapter.email.model.MailSearchTerm;
import emds.epi.impl.adapter.email.model.MailTransport;
import emds.epi.impl.landscapedirectory.BaseConnectionFactory;

import java.util.logging.Logger;

public class EmailConnectionFactory extends BaseConnectionFactory
		implements EmailProtocol {
    private static Logger logger = Logger.getLogger("emds.runtime.email");
	private boolean keepTransports;
	private EmailProtocol protocol;

	public EmailConnectionFactory(EnvironmentEntry environmentEntry)
			throws EpiBaseException {
		super(environmentEntry);
		setSupportsDynamicOverwrite(false);
		
		EmailServer server = (EmailServer)environmentEntry;
		// Example: fetch protocol "EWS" lower-cases to "ews" and picks EWSEmailProtocol whatever
		// the send protocol is, while "imaps" with "smtp" picks StandardEmailProtocol. Both names
		// must be non-null here.
		if ( server.getFetchProtocol().toLowerCase( ).contains( "ews" ) ||
			 server.getSendProtocol( ).toLowerCase( ).contains( "ews" )) {
					protocol = new EWSEmailProtocol(server);
				} else {	
					protocol = new StandardEmailProtocol(server);
				}
		
		EnvironmentSettingsService masterdataService=
			ServiceRegistry.getServiceInstance (
					"EnvironmentSettingsService",
					EnvironmentSettingsService.class );
		String keepTransportsValue = masterdataService.getParameterValue( "adapter.email.keepTransports" );
		// Only the exact string "true" turns it on; null, "TRUE" or any other value gives false.
		this.keepTransports = "true".equals( keepTransportsValue );
		logger.config( "keep email sender session = " + keepTransports );
	}
	
	@Override
	public EmailServer getEntry() {
		return protocol.getEntry();
	}
	
	@Override
	public void releaseAll() {
		protocol.releaseAll();
	}

	@Override
	public MailFolder getFolder ( NamedReference<Credential> userRef,
									String folderName,
									String mailbox)
			throws EpiBaseException {
		return protocol.getFolder (userRef, folderName, mailbox);
	}

	@Override
	public void release (MailFolder folder){
		protocol.release( folder );
	}

	@Override
	public MailTransport getTransport ( NamedReference<Credential> userRef )
	throws EpiBaseException {
		return protocol.getTransport( userRef );
	}
	
	@Override
	public void release (MailTransport transport) {
		protocol.release( transport );	
	}

 	@Override
	public MailSearchTerm parseSearchString( String searchString) throws EpiBaseException {
		return protocol.parseSearchString(searchString);
	}
	
	@Override
	public void testEntry () throws EpiBaseException {
		protocol.testEntry();
	}
	
	@Override
	public void testEntry ( NamedReference<Credential> credentials ) throws EpiBaseException {
		protocol.testEntry(credentials	);
	}
}
