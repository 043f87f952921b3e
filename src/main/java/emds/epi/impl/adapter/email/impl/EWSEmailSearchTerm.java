/*
 * Provides the Exchange Web Services form of mail search terms. Each hook inherited from
 * MailSearchTerm builds a SearchFilter and wraps it in a new instance, and the And and Not hooks
 * combine the filters of terms already built. getSearchTerm returns the wrapped value cast back to
 * SearchFilter.
 */
package emds.epi.impl.adapter.email.impl;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.impl.adapter.email.model.MailSearchTerm;

import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

public class EWSEmailSearchTerm extends MailSearchTerm {

	public EWSEmailSearchTerm(SearchFilter searchFilter) {
		super(searchFilter);
	}

	public EWSEmailSearchTerm(String searchString) throws SyntaxException {
		super(searchString);
	}

	@Override
	public SearchFilter getSearchTerm() {
		return (SearchFilter) searchTerm;
	}

	@Override
	protected MailSearchTerm getStandardSearchTerm() {
		// An Exists filter on Subject serves as the standard term, matching items that have a
		// subject.
		SearchFilter standardSearchFilter = new SearchFilter.Exists(ItemSchema.Subject);
		return new EWSEmailSearchTerm(standardSearchFilter);
	}

	@Override
	protected MailSearchTerm getAndTerm(MailSearchTerm firstTerm, MailSearchTerm secondTerm) {
		// Both operands must already wrap SearchFilter objects, or the casts fail.
		SearchFilter.SearchFilterCollection andSearchFilter = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
				new SearchFilter[] {(SearchFilter) firstTerm.getSearchTerm(), (SearchFilter) secondTerm.getSearchTerm()});
		return new EWSEmailSearchTerm(andSearchFilter);
	}

	@Override
	protected MailSearchTerm getNotTerm(MailSearchTerm argumentTerm) {
		SearchFilter notSearchFilter = new SearchFilter.Not((SearchFilter) argumentTerm.getSearchTerm());
		return new EWSEmailSearchTerm(notSearchFilter);
	}

	@Override
	protected MailSearchTerm getSubjectTerm(String searchText) {
		SearchFilter subjectTerm = new SearchFilter.ContainsSubstring(ItemSchema.Subject, searchText);
		return new EWSEmailSearchTerm(subjectTerm);
	}

	@Override
	protected MailSearchTerm getFromStringTerm(String searchText) {
		// The sender is matched by substring, in the same way as the subject term.
		SearchFilter fromTerm = new SearchFilter.ContainsSubstring(EmailMessageSchema.Sender, searchText);
		return new EWSEmailSearchTerm(fromTerm);
	}
}
