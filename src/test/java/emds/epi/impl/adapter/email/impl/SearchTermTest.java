/*
 * Tests the mail filter syntax as parsed into a JavaMail SearchTerm by StandardEmailSearchTerm and
 * into an EWS SearchFilter by EWSEmailSearchTerm. The standard terms are checked by matching
 * sample messages, and the EWS filter by walking its tree. Bad filters must raise SyntaxException
 * with a column in the message.
 */
package emds.epi.impl.adapter.email.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.SyntaxException;

import javax.mail.Flags;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.junit.Test;

/**
 * Mail filters, as a listener and its validator parse them.
 */
public class SearchTermTest {

	/**
	 * The deleted flag is settable so the tests can show that deleted mails never match, even when
	 * the filter does.
	 */
	private static MimeMessage mail(String subject, String from, boolean deleted) throws Exception {
		MimeMessage message = new MimeMessage((javax.mail.Session) null);
		message.setSubject(subject);
		message.setFrom(new InternetAddress(from));
		message.setFlag(Flags.Flag.DELETED, deleted);
		return message;
	}

	@Test
	public void standardFilterMatchesSubjectAndNotSender() throws Exception {
		// Spaces around the filter and inside the parentheses are accepted; the last check has a
		// matching mail that is flagged deleted.
		SearchTerm term = new StandardEmailSearchTerm(" subject contains \"Order\" and not ( from contains \"spam\" ) ").getSearchTerm();
		assertTrue(term.match(mail("New Order 7", "shop@example.org", false)));
		assertFalse(term.match(mail("New Order 7", "spam@example.org", false)));
		assertFalse(term.match(mail("Invoice", "shop@example.org", false)));
		assertFalse(term.match(mail("New Order 7", "shop@example.org", true)));
	}

	@Test
	public void emptyFilterTakesAllButDeletedMails() throws Exception {
		// Null, empty and blank filters all give a term that takes every mail not flagged deleted.
		for (String filter : new String[] { null, "", "   " }) {
			SearchTerm term = new StandardEmailSearchTerm(filter).getSearchTerm();
			assertTrue(term.match(mail("any", "a@example.org", false)));
			assertFalse(term.match(mail("any", "a@example.org", true)));
		}
	}

	@Test
	public void ewsFilterIsACollectionOfRestrictions() throws Exception {
		SearchFilter filter = new EWSEmailSearchTerm("subject contains \"Order\" and not(from contains \"spam\")").getSearchTerm();
		SearchFilter.SearchFilterCollection all = (SearchFilter.SearchFilterCollection) filter;
		assertEquals(LogicalOperator.And, all.getLogicalOperator());
		// The subject clause becomes its own collection pairing an Exists filter with the
		// ContainsSubstring on "Order", while not wraps the sender clause.
		SearchFilter.SearchFilterCollection first = (SearchFilter.SearchFilterCollection) all.getSearchFilter(0);
		assertTrue(first.getSearchFilter(0) instanceof SearchFilter.Exists);
		assertEquals("Order", ((SearchFilter.ContainsSubstring) first.getSearchFilter(1)).getValue());
		SearchFilter.Not not = (SearchFilter.Not) all.getSearchFilter(1);
		assertEquals("spam", ((SearchFilter.ContainsSubstring) not.getSearchFilter()).getValue());
	}

	@Test
	public void badFiltersAreSyntaxErrors() {
		// Rejected in turn: the operator "is", the field "body", an unclosed quote, an or join,
		// and not without parentheses.
		for (String filter : new String[] { "subject is \"x\"", "body contains \"x\"", "subject contains \"x",
				"subject contains \"x\" or from contains \"y\"", "not subject contains \"x\"" }) {
			try {
				new StandardEmailSearchTerm(filter);
				fail(filter);
			} catch (SyntaxException e) {
				// The parser's message must point at a column in the filter text.
				assertTrue(e.getMessage(), e.getMessage().contains("column"));
			}
		}
	}
}
