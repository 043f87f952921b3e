// Stand-in for a Microsoft Exchange server: answers the EWS SOAP operations the email adapter makes, in memory, on 127.0.0.1.
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.*;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small Exchange Web Services endpoint for tests. It keeps mailboxes (each a root folder with an Inbox
 * below it and further folders) and their messages as RFC 822 bytes in memory, and serves GetFolder,
 * FindFolder, FindItem, GetItem, CopyItem, DeleteItem, CreateItem, CreateAttachment, SendItem and
 * ResolveNames as ews-java-api 2.0 sends them; sent messages are delivered into the recipients' Inboxes.
 * Once users are registered with {@link #addUser}, every request needs the HTTP Basic credentials of one
 * of them, and that user's mailbox is the default one; without users the constructor's mailbox is.
 */
public class ExchangeStandIn {
	private static final Logger LOG = Logger.getLogger(ExchangeStandIn.class.getName());
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String PATH = "/EWS/Exchange.asmx";
	/**
	 * Every folder, item and attachment gets this same ChangeKey, and it never changes, unlike
	 * Exchange, which issues a new ChangeKey whenever an object changes.
	 */
	private static final String CHANGE_KEY = "CQAAABYAAAA=";

	private final int port;
	private final String defaultMailbox;
	private final Session session;
	private final Map<String, Folder> roots = new TreeMap<>();
	private final Map<String, String> names = new HashMap<>();
	private final Map<String, Folder> folders = new LinkedHashMap<>();
	private final Map<String, Item> items = new HashMap<>();
	private final Map<String, Draft> drafts = new HashMap<>();
	private final Map<String, String[]> users = new HashMap<>();
	private HttpServer server;

	public ExchangeStandIn(int port, String defaultMailbox) {
		this.port = port;
		this.defaultMailbox = defaultMailbox;
		Properties properties = new Properties();
		properties.setProperty("mail.host", "exchange.standin");
		this.session = Session.getInstance(properties);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
		LOG.info("Exchange stand-in listening on " + getUrl());
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return server == null ? port : server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + PATH;
	}

	/** Registers a user; from then on every request must authenticate (HTTP Basic) as a registered user. */
	public synchronized void addUser(String userName, String password, String mailbox) {
		users.put(userName.toLowerCase(Locale.ROOT), new String[] {password, mailbox});
		names.put(root(mailbox).mailbox, userName.substring(userName.lastIndexOf('\\') + 1));
	}

	/** Creates a folder below the mailbox's root, unless the mailbox has a folder of that name. */
	public synchronized void createFolder(String mailbox, String displayName) {
		if (find(mailbox, displayName) == null) {
			addFolder(root(mailbox), displayName);
		}
	}

	public synchronized void deliver(String mailbox, String folderName, byte[] rfc822) {
		try {
			store(named(mailbox, folderName), rfc822);
		} catch (MessagingException e) {
			throw new IllegalArgumentException("Not an RFC 822 message", e);
		}
	}

	public synchronized List<MimeMessage> getMessages(String mailbox, String folderName) {
		List<MimeMessage> result = new ArrayList<>();
		try {
			for (Item item : named(mailbox, folderName).items) {
				result.add(new MimeMessage(session, new ByteArrayInputStream(item.mime())));
			}
		} catch (MessagingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/** A folder of a mailbox (a root folder has no parent); compared by identity, as it and its items refer to each other. */
	private static final class Folder {
		final String id = newId();
		final String mailbox;
		final Folder parent;
		final String name;
		final List<Item> items = new ArrayList<>();

		Folder(String mailbox, Folder parent, String name) {
			this.mailbox = mailbox;
			this.parent = parent;
			this.name = name;
		}
	}

	/** A stored message with the header fields that restrictions and answers need. */
	private record Item(String id, Folder folder, byte[] mime, Date received, String subject, Date sent,
			boolean attachments, InternetAddress from, String messageId) {
	}

	/** A message saved by CreateItem (SaveOnly) and its attachments, until SendItem sends it. */
	private record Draft(String id, Element message, List<MimeBodyPart> parts) {
	}

	/** An error answered in a response message with ResponseClass="Error". */
	private static final class EwsError extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		EwsError(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	private interface Work {
		String run(Element element) throws Exception;
	}

	private static String newId() {
		return "AAMk" + UUID.randomUUID().toString().replace("-", "");
	}

	// ---- HTTP and SOAP ----

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] request = exchange.getRequestBody().readAllBytes();
			String requester = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (requester == null) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EWS stand-in\"");
				reply(exchange, 401, "text/plain; charset=utf-8", "401 Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String version = "Exchange2010_SP2";
			int status = 200;
			String body;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
				Element requested = child(child(envelope, "Header"), "RequestServerVersion");
				version = requested == null || requested.getAttribute("Version").isEmpty() ? version : requested.getAttribute("Version");
				body = dispatch(first(child(envelope, "Body")), requester);
			} catch (Exception e) {
				LOG.warning("EWS request failed: " + e);
				status = 500;
				body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
						+ "</faultstring></s:Fault>";
			}
			String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:m=\""
					+ MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><s:Header>" + versionInfo(version) + "</s:Header><s:Body>"
					+ body + "</s:Body></s:Envelope>";
			reply(exchange, status, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

	/**
	 * The requester's default mailbox ("" if none is known), or null if credentials are needed and missing or
	 * wrong. ews-java-api sends "user" or "DOMAIN\\user"; a user registered without the domain matches both.
	 */
	private synchronized String authenticate(String authorization) {
		// With no registered users, any request is served with no credentials at all, unlike
		// Exchange, which always requires the client to authenticate.
		if (users.isEmpty()) {
			return defaultMailbox == null ? "" : defaultMailbox;
		}
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		String user = pair.substring(0, Math.max(colon, 0)).toLowerCase(Locale.ROOT);
		String[] known = users.containsKey(user) ? users.get(user) : users.get(user.substring(user.lastIndexOf('\\') + 1));
		return known != null && known[0].equals(pair.substring(colon + 1)) ? known[1] : null;
	}

	/** The ServerVersionInfo header of the server version that the request asked for. */
	private static String versionInfo(String version) {
		// The version the request asked for is echoed back with fixed build numbers, unlike
		// Exchange, which reports its own installed version whatever the request names.
		int[] v = switch (version) {
			case "Exchange2007", "Exchange2007_SP1" -> new int[] {8, 1, 240, 6};
			case "Exchange2010" -> new int[] {14, 0, 639, 21};
			case "Exchange2010_SP1" -> new int[] {14, 1, 218, 15};
			case "Exchange2010_SP2" -> new int[] {14, 2, 247, 5};
			default -> new int[] {15, 0, 847, 32};
		};
		return "<t:ServerVersionInfo MajorVersion=\"" + v[0] + "\" MinorVersion=\"" + v[1] + "\" MajorBuildNumber=\"" + v[2]
				+ "\" MinorBuildNumber=\"" + v[3] + "\" Version=\"" + esc(version) + "\"/>";
	}

	// ---- operations ----

	private synchronized String dispatch(Element op, String me) throws Exception {
		String name = op.getLocalName();
		LOG.fine(() -> "EWS " + name + " for " + me);
		StringBuilder out = new StringBuilder();
		switch (name) {
			case "GetFolder" -> each(out, name, child(op, "FolderIds"),
					id -> "<m:Folders>" + folderXml(folder(id, me)) + "</m:Folders>");
			case "FindFolder" -> each(out, name, child(op, "ParentFolderIds"), id -> page(child(op, "IndexedPageFolderView"),
					below(folder(id, me), "Deep".equals(op.getAttribute("Traversal")), new ArrayList<>()), "Folders",
					this::folderXml));
			case "FindItem" -> {
				Element filter = first(child(op, "Restriction"));
				boolean properties = wants(child(op, "ItemShape"), false);
				each(out, name, child(op, "ParentFolderIds"), id -> {
					List<Item> found = new ArrayList<>();
					for (Item item : folder(id, me).items) {
						if (filter == null || matches(filter, item)) {
							found.add(item);
						}
					}
					return page(child(op, "IndexedPageItemView"), found, "Items", item -> itemXml(item, properties, false));
				});
			}
			case "GetItem" -> {
				Element shape = child(op, "ItemShape");
				each(out, name, child(op, "ItemIds"), id -> "<m:Items>"
						+ itemXml(found(items, id.getAttribute("Id")), wants(shape, false), wants(shape, true)) + "</m:Items>");
			}
			case "CopyItem" -> each(out, name, child(op, "ItemIds"), id -> {
				Item copy = store(folder(first(child(op, "ToFolderId")), me), found(items, id.getAttribute("Id")).mime());
				return "<m:Items><t:Message>" + idXml("ItemId", copy.id()) + "</t:Message></m:Items>";
			});
			// DeleteItem ignores the DeleteType attribute and always removes the item outright,
			// unlike Exchange, which moves the item to Deleted Items when the type is
			// MoveToDeletedItems.
			case "DeleteItem" -> each(out, name, child(op, "ItemIds"), id -> {
				if (drafts.remove(id.getAttribute("Id")) == null) {
					Item item = found(items, id.getAttribute("Id"));
					item.folder().items.remove(item);
					items.remove(item.id());
				}
				return "";
			});
			case "CreateItem" -> each(out, name, child(op, "Items"), message -> {
				if (!"Message".equals(message.getLocalName())) {
					throw new EwsError("ErrorInvalidRequest", "Only messages can be created.");
				}
				Draft draft = new Draft(newId(), message, new ArrayList<>());
				if (!"SaveOnly".equals(op.getAttribute("MessageDisposition"))) {
					send(draft, me);
					return "<m:Items/>";
				}
				drafts.put(draft.id(), draft);
				return "<m:Items><t:Message>" + idXml("ItemId", draft.id()) + "</t:Message></m:Items>";
			});
			case "CreateAttachment" -> each(out, name, child(op, "Attachments"), attachment -> {
				String parent = child(op, "ParentItemId").getAttribute("Id");
				found(drafts, parent).parts().add(part(attachment));
				return "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + newId() + "\" RootItemId=\"" + parent
						+ "\" RootItemChangeKey=\"" + CHANGE_KEY + "\"/></t:FileAttachment></m:Attachments>";
			});
			case "SendItem" -> each(out, name, child(op, "ItemIds"), id -> {
				send(found(drafts, id.getAttribute("Id")), me);
				drafts.remove(id.getAttribute("Id"));
				return "";
			});
			case "ResolveNames" -> out.append(resolve(text(op, "UnresolvedEntry")));
			// Operations not listed above, such as MoveItem or UpdateItem, get a SOAP fault with
			// HTTP 500 here, unlike Exchange, which serves them.
			default -> throw new IllegalArgumentException("The operation " + name + " is not served by this stand-in.");
		}
		return "<m:" + name + "Response><m:ResponseMessages>" + out + "</m:ResponseMessages></m:" + name + "Response>";
	}

	/** Appends one response message per element of the list: Success with the work's elements, or its EwsError. */
	private static void each(StringBuilder out, String op, Element list, Work work) throws Exception {
		for (Element element : elements(list)) {
			try {
				out.append(message(op, "Success", "NoError", null, work.run(element)));
			} catch (EwsError e) {
				out.append(message(op, "Error", e.code, e.getMessage(), ""));
			}
		}
	}

	private static String message(String op, String result, String code, String text, String body) {
		String details = "Success".equals(result) ? "" : "<m:MessageText>" + esc(text) + "</m:MessageText>";
		return "<m:" + op + "ResponseMessage ResponseClass=\"" + result + "\">" + details + "<m:ResponseCode>" + code
				+ "</m:ResponseCode>" + (details.isEmpty() ? "" : "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>") + body
				+ "</m:" + op + "ResponseMessage>";
	}

	/** ResolveNames: the mailboxes whose address or name contains the text, as Exchange answers none, one or many. */
	private String resolve(String entry) {
		String text = entry == null ? "" : entry.trim().toLowerCase(Locale.ROOT).replaceFirst("^smtp:", "");
		List<String> found = new ArrayList<>();
		for (String address : roots.keySet()) {
			if (address.contains(text) || name(address).toLowerCase(Locale.ROOT).contains(text)) {
				found.add(address);
			}
		}
		if (found.isEmpty()) {
			return message("ResolveNames", "Error", "ErrorNameResolutionNoResults", "No results were found.", "");
		}
		StringBuilder set = new StringBuilder("<m:ResolutionSet TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\">");
		for (String address : found) {
			set.append("<t:Resolution>").append(mailboxXml(name(address), address)).append("</t:Resolution>");
		}
		set.append("</m:ResolutionSet>");
		return found.size() == 1 ? message("ResolveNames", "Success", "NoError", null, set.toString())
				: message("ResolveNames", "Warning", "ErrorNameResolutionMultipleResults", "Multiple results were found.", set.toString());
	}

	/** Builds the RFC 822 message of a created message and delivers it into the Inbox of each To, Cc and Bcc recipient. */
	private void send(Draft draft, String me) throws Exception {
		Element item = draft.message();
		List<InternetAddress> from = addresses(child(item, "From"));
		from = from.isEmpty() ? addresses(child(item, "Sender")) : from;
		if (from.isEmpty() && me.isEmpty()) {
			throw new EwsError("ErrorMissingEmailAddress", "The message has no sender and the requester no mailbox.");
		}
		List<InternetAddress> to = addresses(child(item, "ToRecipients"));
		List<InternetAddress> cc = addresses(child(item, "CcRecipients"));
		Set<String> recipients = new LinkedHashSet<>();
		for (InternetAddress address : addresses(child(item, "BccRecipients"), to, cc)) {
			recipients.add(address.getAddress().toLowerCase(Locale.ROOT));
		}
		if (recipients.isEmpty()) {
			throw new EwsError("ErrorInvalidRecipients", "At least one recipient is required.");
		}
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(from.isEmpty() ? new InternetAddress(me) : from.get(0));
		mail.setRecipients(RecipientType.TO, to.toArray(new InternetAddress[0]));
		mail.setRecipients(RecipientType.CC, cc.toArray(new InternetAddress[0]));
		mail.setSubject(text(item, "Subject"), "UTF-8");
		mail.setSentDate(new Date());
		Element body = child(item, "Body");
		String subtype = body != null && "HTML".equalsIgnoreCase(body.getAttribute("BodyType")) ? "html" : "plain";
		String content = body == null ? "" : body.getTextContent();
		if (draft.parts().isEmpty()) {
			mail.setText(content, "UTF-8", subtype);
		} else {
			MimeMultipart multipart = new MimeMultipart("mixed");
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "UTF-8", subtype);
			multipart.addBodyPart(text);
			for (MimeBodyPart part : draft.parts()) {
				multipart.addBodyPart(part);
			}
			mail.setContent(multipart);
		}
		mail.saveChanges();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mail.writeTo(bytes);
		// Every recipient address gets an Inbox in this store, because find creates the mailbox on
		// demand, and no copy goes to a Sent Items folder; Exchange would relay outside addresses
		// and save a copy when the disposition is SendAndSaveCopy.
		for (String recipient : recipients) {
			store(find(recipient, "Inbox"), bytes.toByteArray());
		}
	}

	/** The addresses of the t:Mailbox elements in the list, followed by the given ones. */
	@SafeVarargs
	private static List<InternetAddress> addresses(Element list, List<InternetAddress>... more) throws Exception {
		List<InternetAddress> result = new ArrayList<>();
		for (Element mailbox : elements(list)) {
			String address = text(mailbox, "EmailAddress");
			if (address == null || address.isBlank()) {
				throw new EwsError("ErrorInvalidRecipients", "A recipient has no e-mail address.");
			}
			result.add(new InternetAddress(address.trim(), text(mailbox, "Name"), "UTF-8"));
		}
		for (List<InternetAddress> addresses : more) {
			result.addAll(addresses);
		}
		return result;
	}

	private static MimeBodyPart part(Element attachment) throws Exception {
		if (!"FileAttachment".equals(attachment.getLocalName())) {
			throw new EwsError("ErrorInvalidRequest", "Only file attachments are supported.");
		}
		String type = text(attachment, "ContentType");
		String content = text(attachment, "Content");
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(content == null ? "" : content),
				type == null || type.isBlank() ? "application/octet-stream" : type)));
		part.setFileName(text(attachment, "Name"));
		part.setDisposition(Part.ATTACHMENT);
		return part;
	}

	// ---- restrictions ----

	private static boolean matches(Element filter, Item item) throws EwsError {
		// Only the And, Not, Exists and Contains restrictions are evaluated; Or, IsEqualTo and the
		// other EWS restrictions that Exchange accepts give ErrorUnsupportedQueryFilter here.
		switch (filter.getLocalName()) {
			case "And":
				for (Element term : elements(filter)) {
					if (!matches(term, item)) {
						return false;
					}
				}
				return true;
			case "Not":
				return !matches(first(filter), item);
			case "Exists":
				return !values(filter, item).isEmpty();
			case "Contains":
				String mode = filter.getAttribute("ContainmentMode");
				String comparison = filter.getAttribute("ContainmentComparison");
				boolean ignoreCase = comparison.isEmpty() || comparison.contains("IgnoreCase") || comparison.startsWith("Loose");
				Element constant = child(filter, "Constant");
				String wanted = constant == null ? "" : constant.getAttribute("Value");
				wanted = ignoreCase ? wanted.toLowerCase(Locale.ROOT) : wanted;
				for (String value : values(filter, item)) {
					String v = ignoreCase ? value.toLowerCase(Locale.ROOT) : value;
					if ("FullString".equals(mode) ? v.equals(wanted) : "Prefixed".equals(mode) ? v.startsWith(wanted) : v.contains(wanted)) {
						return true;
					}
				}
				return false;
			default:
				throw new EwsError("ErrorUnsupportedQueryFilter", "The restriction " + filter.getLocalName() + " is not supported.");
		}
	}

	/** The values of the restriction's field in the item; none if the item lacks it. Sender and From both mean the From. */
	private static List<String> values(Element filter, Item item) throws EwsError {
		Element field = child(filter, "FieldURI");
		String uri = field == null ? "" : field.getAttribute("FieldURI");
		List<String> values = new ArrayList<>();
		// Restrictions can only test the subject, sender and from fields; any other field URI
		// gives ErrorUnsupportedPathForQuery, unlike Exchange, which can restrict on many more
		// item properties.
		switch (uri) {
			case "item:Subject" -> values.add(item.subject());
			case "message:Sender", "message:From" -> {
				if (item.from() != null) {
					values.add(item.from().getAddress());
					values.add(item.from().getPersonal());
				}
			}
			default -> throw new EwsError("ErrorUnsupportedPathForQuery", "The field '" + uri + "' is not supported in restrictions.");
		}
		values.removeIf(Objects::isNull);
		return values;
	}

	// ---- store ----

	/** The root folder of the mailbox; a new mailbox gets a root folder and an Inbox below it. */
	private Folder root(String address) {
		return roots.computeIfAbsent(address.trim().toLowerCase(Locale.ROOT), mailbox -> {
			Folder root = new Folder(mailbox, null, "Top of Information Store");
			folders.put(root.id, root);
			addFolder(root, "Inbox");
			return root;
		});
	}

	private Folder addFolder(Folder parent, String name) {
		Folder folder = new Folder(parent.mailbox, parent, name);
		folders.put(folder.id, folder);
		return folder;
	}

	/** The mailbox's folder of that display name; the Inbox is also found as "inbox" in any case. */
	private Folder find(String mailbox, String name) {
		Folder root = root(mailbox);
		for (Folder folder : folders.values()) {
			boolean inbox = folder.parent == root && folder.name.equals("Inbox") && name.equalsIgnoreCase("Inbox");
			if (folder.mailbox.equals(root.mailbox) && folder != root && (folder.name.equals(name) || inbox)) {
				return folder;
			}
		}
		return null;
	}

	private String name(String address) {
		return names.getOrDefault(address, address.substring(0, Math.max(0, address.indexOf('@'))));
	}

	private Folder named(String mailbox, String folderName) {
		Folder folder = find(mailbox, folderName);
		if (folder == null) {
			throw new IllegalArgumentException("No folder '" + folderName + "' in the mailbox " + mailbox);
		}
		return folder;
	}

	private Item store(Folder folder, byte[] mime) throws MessagingException {
		MimeMessage parsed = new MimeMessage(session, new ByteArrayInputStream(mime));
		Address[] senders = parsed.getFrom();
		Address sender = senders != null && senders.length > 0 ? senders[0] : parsed.getSender();
		Item item = new Item(newId(), folder, mime, new Date(), parsed.getSubject(), parsed.getSentDate(),
				parsed.isMimeType("multipart/mixed"), sender instanceof InternetAddress a ? a : null, parsed.getMessageID());
		folder.items.add(item);
		items.put(item.id(), item);
		return item;
	}

	/** The folder that a FolderId, or a DistinguishedFolderId (inbox, root, msgfolderroot) with or without mailbox, names. */
	private Folder folder(Element id, String me) throws EwsError {
		String kind = id == null ? "" : id.getLocalName();
		if ("FolderId".equals(kind) && folders.containsKey(id.getAttribute("Id"))) {
			return folders.get(id.getAttribute("Id"));
		}
		if ("DistinguishedFolderId".equals(kind)) {
			String address = child(id, "Mailbox") != null ? text(child(id, "Mailbox"), "EmailAddress") : me;
			if (address == null || address.isBlank()) {
				throw new EwsError("ErrorMissingEmailAddress", "No mailbox is given and the requester has none.");
			}
			String which = id.getAttribute("Id");
			// Only inbox, root and msgfolderroot are recognised, and root and msgfolderroot give
			// the same folder; Exchange keeps those two as distinct folders and serves many more
			// distinguished ids, such as sentitems or drafts.
			if (which.equals("inbox") || which.equals("root") || which.equals("msgfolderroot")) {
				return which.equals("inbox") ? find(address, "Inbox") : root(address);
			}
		}
		throw new EwsError("ErrorFolderNotFound", "The specified folder could not be found in the store.");
	}

	/** The stored item or draft of the id, or ErrorItemNotFound. */
	private static <T> T found(Map<String, T> map, String id) throws EwsError {
		if (!map.containsKey(id)) {
			throw new EwsError("ErrorItemNotFound", "The specified object was not found in the store.");
		}
		return map.get(id);
	}

	private List<Folder> below(Folder parent, boolean deep, List<Folder> result) {
		for (Folder folder : folders.values()) {
			if (folder.parent == parent) {
				result.add(folder);
				if (deep) {
					below(folder, true, result);
				}
			}
		}
		return result;
	}

	// ---- XML ----

	/** The RootFolder element of a FindFolder or FindItem answer: one page (Offset, MaxEntriesReturned) of the results. */
	private static <X> String page(Element view, List<X> all, String list, Function<X, String> xml) {
		String max = view == null ? "" : view.getAttribute("MaxEntriesReturned");
		String offset = view == null ? "" : view.getAttribute("Offset");
		int from = Math.min(all.size(), offset.isEmpty() ? 0 : Integer.parseInt(offset));
		int to = (int) Math.min(all.size(), from + (max.isEmpty() ? Integer.MAX_VALUE : Long.parseLong(max)));
		StringBuilder out = new StringBuilder("<m:RootFolder TotalItemsInView=\"" + all.size() + "\" IncludesLastItemInRange=\""
				+ (to == all.size()) + "\" IndexedPagingOffset=\"" + to + "\"><t:" + list + ">");
		for (X x : all.subList(from, to)) {
			out.append(xml.apply(x));
		}
		return out.append("</t:").append(list).append("></m:RootFolder>").toString();
	}

	private String folderXml(Folder folder) {
		// No read state is kept, so UnreadCount always equals TotalCount here, unlike Exchange,
		// which counts only the unread messages.
		return "<t:Folder>" + idXml("FolderId", folder.id) + (folder.parent == null ? "" : idXml("ParentFolderId", folder.parent.id))
				+ "<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + esc(folder.name) + "</t:DisplayName><t:TotalCount>"
				+ folder.items.size() + "</t:TotalCount><t:ChildFolderCount>" + below(folder, false, new ArrayList<>()).size()
				+ "</t:ChildFolderCount><t:UnreadCount>" + folder.items.size() + "</t:UnreadCount></t:Folder>";
	}

	private static String itemXml(Item item, boolean properties, boolean mime) {
		StringBuilder out = new StringBuilder("<t:Message>");
		if (mime) {
			out.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(item.mime())).append("</t:MimeContent>");
		}
		out.append(idXml("ItemId", item.id()));
		if (properties) {
			out.append(idXml("ParentFolderId", item.folder().id)).append("<t:ItemClass>IPM.Note</t:ItemClass>");
			out.append(item.subject() == null ? "" : "<t:Subject>" + esc(item.subject()) + "</t:Subject>");
			out.append("<t:DateTimeReceived>").append(date(item.received())).append("</t:DateTimeReceived><t:Size>")
					.append(item.mime().length).append("</t:Size>");
			out.append(item.sent() == null ? "" : "<t:DateTimeSent>" + date(item.sent()) + "</t:DateTimeSent>");
			out.append("<t:HasAttachments>").append(item.attachments()).append("</t:HasAttachments>");
			if (item.from() != null) {
				String name = item.from().getPersonal() != null ? item.from().getPersonal() : item.from().getAddress();
				String mailbox = mailboxXml(name, item.from().getAddress());
				out.append("<t:Sender>").append(mailbox).append("</t:Sender><t:From>").append(mailbox).append("</t:From>");
			}
			out.append(item.messageId() == null ? "" : "<t:InternetMessageId>" + esc(item.messageId()) + "</t:InternetMessageId>");
			out.append("<t:IsRead>false</t:IsRead>");
		}
		return out.append("</t:Message>").toString();
	}

	private static String mailboxXml(String name, String address) {
		return "<t:Mailbox><t:Name>" + esc(name) + "</t:Name><t:EmailAddress>" + esc(address)
				+ "</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Mailbox</t:MailboxType></t:Mailbox>";
	}

	private static String idXml(String element, String id) {
		return "<t:" + element + " Id=\"" + id + "\" ChangeKey=\"" + CHANGE_KEY + "\"/>";
	}

	private static String date(Date date) {
		return DateTimeFormatter.ISO_INSTANT.format(date.toInstant().truncatedTo(ChronoUnit.SECONDS));
	}

	/** Whether an item shape asks for the MIME content (mime), or for more than the id and MIME content (!mime). */
	private static boolean wants(Element shape, boolean mime) {
		for (Element field : elements(child(shape, "AdditionalProperties"))) {
			if (mime == "item:MimeContent".equals(field.getAttribute("FieldURI"))) {
				return true;
			}
		}
		return mime ? "true".equals(text(shape, "IncludeMimeContent")) : !"IdOnly".equals(text(shape, "BaseShape"));
	}

	private static Element child(Element parent, String name) {
		for (Element element : elements(parent)) {
			if (name.equals(element.getLocalName())) {
				return element;
			}
		}
		return null;
	}

	private static Element first(Element parent) {
		List<Element> children = elements(parent);
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> elements(Element parent) {
		List<Element> result = new ArrayList<>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element) {
				result.add(element);
			}
		}
		return result;
	}

	private static String text(Element parent, String name) {
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent();
	}

	private static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
