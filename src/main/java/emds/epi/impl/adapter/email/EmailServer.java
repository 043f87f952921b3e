/*
 * Environment entry describing a mail server: host, fetch protocol, port, folder and mailbox, send
 * protocol and port, and an optional trusted-credential reference. intAddProperties exposes these
 * as named landscape properties and intSetProperties reads them back by the same names.
 * getFetchURI and getSendURI turn the fields into URIs, and copyState copies every field to
 * another entry. The constructor fills defaults derived from POP3 and SMTP.
 */
package emds.epi.impl.adapter.email;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.adapter.email.model.EmailProtocol;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.epi.impl.modell.AliasResolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class EmailServer extends EnvironmentEntry {

	/**
	 * Protocol names offered as options for the fetch protocol property; sendProtocolNames does
	 * the same for sending.
	 */
	public static final String[] fetchProtocolNames =  {EmailProtocol.Protocol.IMAP.name(), 
			                                            EmailProtocol.Protocol.IMAPS.name(), 
			                                            EmailProtocol.Protocol.POP3.name(),
			                                            EmailProtocol.Protocol.POP3S.name(),
			                                            EmailProtocol.Protocol.EWS_2007_SP1.name(),
			                                            EmailProtocol.Protocol.EWS_2010.name(),
			                                            EmailProtocol.Protocol.EWS_2010_SP1.name(),
			                                            EmailProtocol.Protocol.EWS_2010_SP2.name()};
	
	public static final String[] sendProtocolNames = {EmailProtocol.Protocol.SMTP.name(), 
			                                           EmailProtocol.Protocol.SMTPS.name()};
	
	/**
	 * Returns 0 for null and for protocols without a case here, such as the EWS variants. valueOf
	 * is case-sensitive, so the name must match a constant exactly: "POP3" gives 110, while "pop3"
	 * or any unknown string throws IllegalArgumentException.
	 */
	public static int getDefaultPort(String prot) {
		if (prot==null) {
			return 0;
		}
		switch (EmailProtocol.Protocol.valueOf(prot)) {
		case POP3  : return 110;
		case POP3S : return 995;
		case IMAP  : return 143;
		case IMAPS : return 993;
		case SMTP  : return 25;
		case SMTPS : return 465;
		default    : return 0;
		}
	}
	
	private static final String PROPERTY_HOST  = "Host";
	private static final String PROPERTY_TRUSTED_SERVER  = "Trusted Server";
	
	private static final String PROPERTY_FETCH_PROTOCOL  = "FetchProtocol";
	private static final String PROPERTY_FETCH_PORT  = "FetchPort";
	private static final String PROPERTY_FOLDER  = "Folder";
	private static final String PROPERTY_MAILBOX  = "Mailbox";
	
	private static final String PROPERTY_SEND_PROTOCOL =  "SendProtocol";
	private static final String PROPERTY_SEND_PORT     =  "SendPort";

	private String host;
	/**
	 * POP3 by default, so the constructor derives a fetch port of 110.
	 */
	private String fetchProtocol = EmailProtocol.Protocol.POP3.name();
	private int fetchPort;
	private String folder;
	private String mailbox;
	
	private String sendProtocol;
	private int sendPort;

	private NamedReference<Credential> trustee;
	

	/**
	 * Ports come from getDefaultPort for the default protocols, giving 110 for fetching and 25 for
	 * sending.
	 */
	public EmailServer(String processSenarioID, long ID) {
		super(processSenarioID, ID);
		this.setFetchPort(getDefaultPort(fetchProtocol));
		this.folder = "INBOX";
		this.mailbox = "user@example.xyz";
		this.sendProtocol = EmailProtocol.Protocol.SMTP.name();
		this.setSendPort(getDefaultPort(sendProtocol));
	}
	
	/**
	 * Copies every field; the trustee reference object is shared with the target rather than
	 * duplicated.
	 */
	public void copyState(EnvironmentEntry target) throws EpiBaseException {
		super.copyState(target);
		
		EmailServer targetEntry = (EmailServer) target;
		targetEntry.host = this.host;
		
		targetEntry.fetchProtocol = this.fetchProtocol;
		targetEntry.fetchPort = this.fetchPort;
		targetEntry.folder = this.folder;
		targetEntry.mailbox = this.mailbox;
		
		targetEntry.sendProtocol = this.sendProtocol;
		targetEntry.sendPort = this.sendPort;
		
		targetEntry.trustee = this.trustee;
	}
	
	public String getAddressInfo() {
		return host;
	}

	/**
	 * Appends the properties in a fixed order; a missing trustee is shown as "<empty>", and the
	 * two protocol properties offer their name lists as options.
	 */
	public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
		props.add(new LandscapeEntryValue(PROPERTY_HOST,  host, "Name or IP address of target system",  0, false));
		
		props.add(new LandscapeEntryValue(PROPERTY_TRUSTED_SERVER,  
				                          trustee==null ?  "<empty>" : trustee.getUniqueName(), 
				                          "Trusted server", 
				                          2,
				                          EnvironmentHelper.getOptionList(getProcessScenarioID(), true, "TRUSTED_SERVER"),
				                          false));
		
		props.add(new LandscapeEntryValue(PROPERTY_FETCH_PROTOCOL,  fetchProtocol, "Fetch protocol",  2, EnvironmentHelper.buildOptions(false, fetchProtocolNames), false));
		props.add(new LandscapeEntryValue(PROPERTY_FETCH_PORT,  Integer.toString(fetchPort), "Port to fetch mails",  1, false));
		props.add(new LandscapeEntryValue(PROPERTY_FOLDER,  folder, "Folder",  0, false));
		props.add(new LandscapeEntryValue(PROPERTY_MAILBOX,  mailbox, "Mailbox",  0, false));
		
		props.add(new LandscapeEntryValue(PROPERTY_SEND_PROTOCOL,  sendProtocol, "Send protocol",  2, EnvironmentHelper.buildOptions(false, sendProtocolNames), false));
		props.add(new LandscapeEntryValue(PROPERTY_SEND_PORT,  Integer.toString(sendPort), "Port to send mails",  1, false));
	}

	/**
	 * Matches each entry by property name and ignores unknown names. Protocol values are stored
	 * lower-cased, and port values go through Integer.parseInt, so a non-numeric port throws
	 * NumberFormatException and stops the loop.
	 */
	public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
		for (LandscapeEntryValue entry : properties) {
			if (entry.getName().equals(PROPERTY_HOST)) {
				host = entry.getValue();
				continue;
			}
			if (entry.getName().equals(PROPERTY_SEND_PROTOCOL)) {
				sendProtocol = entry.getValue().toLowerCase();
				continue;
			}
			if (entry.getName().equals(PROPERTY_SEND_PORT)) {
				sendPort = Integer.parseInt(entry.getValue());
				continue;
			}
			if (entry.getName().equals(PROPERTY_FETCH_PROTOCOL)) {
				fetchProtocol = entry.getValue().toLowerCase();
				continue;
			}
			if (entry.getName().equals(PROPERTY_FETCH_PORT)) {
				fetchPort = Integer.parseInt(entry.getValue());
				continue;
			}
			if (entry.getName().equals(PROPERTY_FOLDER)) {
				folder = entry.getValue();
				continue;
			}
			if (entry.getName().equals(PROPERTY_MAILBOX)) {
				mailbox = entry.getValue();
				continue;
			}
			if (entry.getName().equals(PROPERTY_TRUSTED_SERVER)) {
				// The value is looked up as a local id in this entry's process scenario to obtain
				// the credential reference.
				trustee = EnvironmentHelper.findReferenceByLocalId(getProcessScenarioID(), entry.getValue());
				continue;
			}
		}
	}
	
	public String getFetchProtocol() {
		return fetchProtocol;
	}

	public void setFetchProtocol(String protocol) {
		this.fetchProtocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getFetchPort() {
		return fetchPort;
	}

	public void setFetchPort(int port) {
		this.fetchPort = port;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getMailbox() {
		return mailbox;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	/**
	 * True when the protocol name ends in a lower-case "s", as "imaps" or "pop3s" do after
	 * intSetProperties lower-cases them.
	 */
	public boolean usesSSLOnFetch() {
		return fetchProtocol.endsWith("s");
	}
	
	public URI getFetchURI() throws URISyntaxException {
		String path = "/" + folder;
		URI uri;
		if (fetchProtocol.contains("ews")) {
			uri = new URI(host);
		}
		else {
			uri = new URI(fetchProtocol, null, host, fetchPort, path, null, null);
		}
		
		return uri;
	}

	public String getSendProtocol() {
		return sendProtocol;
	}

	public void setSendProtocol(String protocol) {
		this.sendProtocol = protocol;
	}

	public int getSendPort() {
		return sendPort;
	}

	public void setSendPort(int port) {
		this.sendPort = port;
	}

	public boolean usesSSLOnSend() {
		return sendProtocol.endsWith("s");
	}
	
	public URI getSendURI() throws URISyntaxException {
		String path = "/" + folder;
		URI uri;
		if (fetchProtocol.toUpperCase().contains("EWS")) {
			uri = new URI(host);
		}
		else {
			uri = new URI(sendProtocol, null, host, sendPort, path, null, null);
		}
		return uri;
	}
	
	public NamedReference<Credential> getTrustee() {
		return trustee;
	}

	public void setTrustee(NamedReference<Credential> trustee) {
		this.trustee = trustee;
	}
	
	/**
	 * Adds whatever the trustee alias resolves to in the scenario to the inherited reference list.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);

		AliasResolver.<Credential>resolveAlias(scenario, Credential.class, trustee, referenceList);
	}
	
	/**
	 * Only a set trustee is added; with none the list is left unchanged.
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		if (this.trustee!=null) {
		    referenceList.add(this.trustee);
		}
	}

}
