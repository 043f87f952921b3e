package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.email.model.MailSearchTerm;

import javax.mail.Flags;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * Search terms for standard emails, built from javax.mail search terms:
 * the standard term (not deleted), and-terms, not-terms, subject-terms
 * and sender-terms.
 */
public class StandardEmailSearchTerm extends MailSearchTerm
{

	public StandardEmailSearchTerm(SearchTerm searchTerm)
	{
		super(searchTerm);
	}

	public StandardEmailSearchTerm(String searchString) throws SyntaxException
	{
		super(searchString);
	}


	/**
	 * returns the search term
	 * @return the search term
	 */
	@Override
	public SearchTerm getSearchTerm()
	{
		// Valid only when the held term is a javax.mail SearchTerm; anything else fails with a
		// ClassCastException.
		return (SearchTerm) searchTerm;
	}
	
	/**
	 * returns the standard term
	 */
	@Override
	protected MailSearchTerm getStandardSearchTerm()
	{
		// deleted == false 
		SearchTerm standardTerm = new FlagTerm(new Flags(Flags.Flag.DELETED), false);
		// Matches only messages whose DELETED flag is not set.
		return new StandardEmailSearchTerm(standardTerm);
	}

	/**
	 * returns an and-term for the given argument terms
	 * @param firstTerm the first argument in the and-term
	 * @param secondTerm the second argument in the and term
	 */
	@Override
	protected MailSearchTerm getAndTerm(MailSearchTerm firstTerm, MailSearchTerm secondTerm)
	{
		// Both arguments must wrap javax.mail SearchTerms, i.e. be built by this class.
		SearchTerm andTerm = new AndTerm((SearchTerm) firstTerm.getSearchTerm(), (SearchTerm) secondTerm.getSearchTerm());
		return new StandardEmailSearchTerm(andTerm);
	}

	/**
	 * returns a not-term for the given term
	 * @param argumentTerm the term to negate
	 */
	@Override
	protected MailSearchTerm getNotTerm(MailSearchTerm argumentTerm)
	{
		SearchTerm notTerm = new NotTerm((SearchTerm) argumentTerm.getSearchTerm());
		return new StandardEmailSearchTerm(notTerm);
	}

	/**
	 * returns a subject-search-term of the given text
	 * @param searchText the text to search
	 */
	@Override
	protected MailSearchTerm getSubjectTerm(String searchText)
	{
		// JavaMail's SubjectTerm matches a case-insensitive substring of the subject.
		SearchTerm subjectTerm = new SubjectTerm(searchText);
		return new StandardEmailSearchTerm(subjectTerm);
	}

	/**
	 * Returns the search term for the sender of a mail<br>
	 * @param searchText the text to search
	 */
	@Override
	protected MailSearchTerm getFromStringTerm(String searchText)
	{
		// Matches the text against the From address string.
		SearchTerm fromStringTerm = new FromStringTerm(searchText);
		return new StandardEmailSearchTerm(fromStringTerm);
	}


}
