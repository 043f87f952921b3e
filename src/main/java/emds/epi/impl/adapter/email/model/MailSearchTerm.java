package emds.epi.impl.adapter.email.model;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.SourcePos;

/**
 * Holds a protocol-specific search object. Subclasses supply the factories that build and combine
 * terms.
 */
public abstract class MailSearchTerm {

	protected Object searchTerm;
	public MailSearchTerm(Object searchTerm) {
		this.searchTerm = searchTerm;
	}
	/**
	 * Parsing runs inside this constructor and calls the abstract factories, so they must not rely
	 * on subclass fields, which are not yet initialised.
	 */
	public MailSearchTerm(String searchString) throws SyntaxException {
		this.searchTerm = getSearchTerm(searchString);
	}
	
	/**
	 * Parse a search string.
	 * 
	 * <pre>
	 * e.g. subject contains "Here"
	 *      subject contains "Here" and from contains "Somebody"     
	 * </pre>
	 */
	private Object getSearchTerm(String filterText) throws SyntaxException {
		MailSearchTerm first;
		// Every filter is ANDed onto the standard term, so a null or blank filter yields the
		// standard term alone. For example, subject contains "a" and from contains "b" gives
		// and(and(standard, subject), from).
		MailSearchTerm searchTerm = getStandardSearchTerm();
		if (filterText == null) {
			return searchTerm.getSearchTerm();
		}
		SourcePos pos = new SourcePos(filterText, 1);
		pos.skipSpace();
		if (pos.atEnd()) {
			return searchTerm.getSearchTerm();
		}
		first = parseSimpleTerm(pos);
		searchTerm = getAndTerm(searchTerm, first);
		while (!pos.atEnd()) {
			// Only "and" may join terms. Anything else raises a SyntaxException.
			pos.expect("and");
			MailSearchTerm next = parseSimpleTerm(pos);
			searchTerm = getAndTerm(searchTerm, next);
		}
		return searchTerm.getSearchTerm();
	}

	protected abstract MailSearchTerm getStandardSearchTerm();

	protected abstract MailSearchTerm getAndTerm(MailSearchTerm first,
			MailSearchTerm next);

	protected abstract MailSearchTerm getNotTerm(MailSearchTerm simpleTerm);

	protected abstract MailSearchTerm getSubjectTerm(String searchText);

	protected abstract MailSearchTerm getFromStringTerm(String searchText);

	/**
	 * A simple term must be either a subject, from, etc. term or the negation of another simple term    
	 */
	private MailSearchTerm parseSimpleTerm(SourcePos pos) throws SyntaxException {
		// Negation needs parentheses and may nest, as in not(not(subject contains "x")).
		if (pos.readKeyword("not")) {
			pos.expect('(');
			MailSearchTerm simpleTerm = parseSimpleTerm(pos);
			pos.expect(')');
			return getNotTerm(simpleTerm);
		}
		// search term group
		String keyword = pos.readKeyword(new String[] { "subject", "from" });
		if (keyword == null) {
			// keyword is dereferenced below, so this call must not return normally.
			pos.syntaxError("expected one of 'subject', 'from'");
		}
		pos.expect("contains");
		// The value must be a double-quoted literal.
		String searchText = pos.expectString('\"', "string literal");
		if (keyword.equals("subject")) {
			// e.g. subject contains "somevalue"
			return getSubjectTerm(searchText);
			
		} else {
			// e.g. from contains "somevalue"
			return getFromStringTerm(searchText);
		}
	
	}
	public abstract Object getSearchTerm();

}
