/*
 * Describes one mail server access protocol. It hands out folders and transports for a credential,
 * and each one is handed back through the matching release method. It tests the configured server
 * entry with or without a credential reference, and parses filter text into a MailSearchTerm. It
 * also takes on the LandscapeCleanup contract.
 */
package emds.epi.impl.adapter.email.model;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.impl.adapter.email.EmailServer;

public interface EmailProtocol extends LandscapeCleanup {

	public MailFolder getFolder(NamedReference<Credential> credential,
			String folderName, String mailbox) throws EpiBaseException;

	public void release(MailFolder mailFolder);

	public MailTransport getTransport(NamedReference<Credential> credential)
			throws EpiBaseException;

	public void release(MailTransport mailTransport);

	public void testEntry() throws EpiBaseException;

	public void testEntry(NamedReference<Credential> credReference)
			throws EpiBaseException;

	public EmailServer getEntry();

	/**
	 * Covers plain and secured POP3, IMAP and SMTP, plus four EWS levels.
	 */
	public enum Protocol {
		POP3, IMAP, POP3S, IMAPS, EWS_2007_SP1, EWS_2010, EWS_2010_SP1, EWS_2010_SP2, SMTP, SMTPS;
	}

	public MailSearchTerm parseSearchString(String searchString)throws EpiBaseException;
}
