/*
 * Base for email channel runtimes. init stores the configuration and the landscape directory. The
 * email server is then resolved through a connection factory looked up by the configured server
 * reference. Errors are logged and kept as the last message, which is copied into an adapter state
 * until it is reset.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.impl.adapter.email.impl.EmailConnectionFactory;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

public abstract class EmailChannel {
	
	protected static Logger execLogger = Logger.getLogger("emds.runtime.email");
	
	private QName name;
	private EmailConfig config;
	private LandscapeDirectory landscapeService;
	
	protected String lastError;
	
	/**
	 * Must run before getConnectionFactory or getEmailServer, since both use the config and
	 * directory set here; a Channel that is not an EmailConfig fails the cast.
	 */
	public void init(Channel init) throws EpiBaseException
	{
		this.config = (EmailConfig)init;
		
		landscapeService = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
	}
	
	protected EmailConnectionFactory getConnectionFactory() throws EpiBaseException
	{
		Reference<EmailServer> serverReference = config.getServerReference();
		return landscapeService.getConnectionFactory(serverReference,EmailConnectionFactory.class);
	}
	
	
	public EmailServer getEmailServer() throws EpiBaseException
	{
		EmailConnectionFactory connectionFactory = getConnectionFactory();
		return connectionFactory.getEntry();
	}

	public final EmailConfig getConfig() 
	{
		return config;
	}
	
	public final QName getName() 
	{
		return name;
	}

	public final void setName(QName channelName) 
	{
		this.name = channelName;
	}
	
	/**
	 * Null messages are ignored, so an earlier error is kept; each non-null message replaces the
	 * previous one and is logged as severe.
	 */
	protected void setError(String msg)
	{
		if (msg == null)
			return;
		
		this.lastError = msg;
		execLogger.severe(msg);
	}

	protected void setLastError(AdapterState adapterState) 
	{
		if (this.lastError != null)
    		adapterState.setLastError(this.lastError);	
	}
	
	public void resetAdapterState() 
	 {
		 lastError = null;
	 }
}
