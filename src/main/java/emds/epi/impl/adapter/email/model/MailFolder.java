/*
 * Gives access to a mailbox folder: check that it exists, open it in a mode, then search, list or
 * copy its messages, and close it, optionally expunging.
 */
package emds.epi.impl.adapter.email.model;

import emds.epi.decl.exceptions.EpiBaseException;

public interface MailFolder {

	public abstract boolean exists() throws EpiBaseException;

	public abstract void open(int mode)throws EpiBaseException;

	public abstract boolean isOpen();

	public abstract void close(boolean expunge) throws EpiBaseException;

	public abstract MailMessage[] search(MailSearchTerm filter)throws EpiBaseException;

	public abstract MailMessage[] getMessages() throws EpiBaseException;

	public abstract void copyMessages(MailMessage[] messages, MailFolder targetFolder) throws EpiBaseException;
}
