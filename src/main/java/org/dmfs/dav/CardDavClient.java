/*
 * Talks to a CardDAV address book server on top of DavClient. detectDav probes the server with
 * OPTIONS, findAddressBooks walks from principals or candidate paths to home sets and then to
 * address book collections, and queryAddressbookInfo reads one collection's supported reports and
 * privileges. sync then lists the members, either with a sync-collection report or with a depth-1
 * PROPFIND. The package-visible sets and maps below are cleared by these methods and handed
 * through the client to the response handlers, and callers read them afterwards through
 * getReceivedUrls, getChangedUrls, getRemovedUrls, getDisplayName and fetchVCard. Because sync
 * only uses sync-collection when supportedReports names it, queryAddressbookInfo, which resets
 * that set, is meant to run first.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.HttpStatusException;
import org.dmfs.dav.methods.AddressbookMultigetReport;
import org.dmfs.dav.methods.DeleteMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.HeadMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.methods.PutMethod;
import org.dmfs.dav.methods.SyncCollectionReport;
import org.dmfs.dav.parser.CurrentUserPrivilegeSetProperty;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.ResourceTypeProperty;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.SetProperty;
import org.dmfs.dav.parser.SupportedReportSetProperty;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.CodecUtils;

/**
 * CardDAV-Client
 */
public final class CardDavClient extends DavClient
{
	/**
	 * Candidate paths, tried in this order when no principal is found. findAddressBooks puts a
	 * copy of them behind the caller's home URI, and findHomeSets stops at the first path that
	 * yields a home set. Each path is resolved against baseUri, so these absolute paths replace
	 * the base path.
	 */
	protected final static String[] CARDDAV_WELL_KNOWN_PATHS = { "/.well-known/carddav", "/SOGo/dav/",
			"/groupdav.php/",
			"/dav/", "/carddav/", "/principals/", "/", "/remote.php/carddav/",
			"/owncloud/remote.php/carddav/",
	};

	/**
	 * Holds the response of the last detectDav call. getHeaderValue checks it for null, but
	 * supportsAccessControl dereferences it directly, so detectDav has to run before that method.
	 */
	private OptionsMethod capabilities;
	/**
	 * Together with incrementalSync this decides isIncrementalSync; sync sets both after each
	 * successful listing.
	 */
	private boolean initialSync = false;
	/**
	 * Cleared by queryAddressbookInfo before its PROPFIND and returned by getSyncToken.
	 */
	String syncToken = null;
	
	/**
	 * A null or empty set makes supports() accept every URI; queryAddressbookInfo resets it to
	 * null.
	 */
	Set allowedUrls = null;
	private boolean incrementalSync = false;
	/**
	 * Set by continueSync and reported by isServerReset.
	 */
	boolean serverReset = false;
	/**
	 * Passed as-is to the sync-collection report; sync drops it to 0 for good when a limited
	 * report fails with 507 or 403.
	 */
	private int syncLimit = 0;
	/**
	 * Report names consulted by hasReport and by sync when it chooses between sync-collection and
	 * a full PROPFIND.
	 */
	Set supportedReports = new HashSet();
	/**
	 * The three member sets are cleared together at the start of syncCollection, fullSync and
	 * reset, so each listing starts from empty.
	 */
	Set receivedUrls = new HashSet();
	Set removedUrls = new HashSet();
	Set changedUrls = new HashSet();
	/**
	 * Display names keyed by collection URL, read by getDisplayName.
	 */
	Map displayNames = new HashMap();
	/**
	 * Created by the first successful fetchVCard and then reused by giving it each new response
	 * stream.
	 */
	ContentLineReader vCardParser = null;
	/**
	 * Maps a URL to a card parsed by multigetCards. fetchVCard removes each entry as it hands it
	 * out, so a second fetch of the same URL goes to the server.
	 */
	Map cachedCards = new HashMap();


	/**
	 * Creates a CardDAV client.
	 *
	 * @param aBaseUri
	 *            the initial URI for the remote server
	 */
	public CardDavClient(String aBaseUri)
	{
		super(aBaseUri);
		setUserAgent("CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
	}


	/**
	 * createOnly true sends If-None-Match any; false sends If-Match with member as the etag.
	 * Returns the new etag, not the URL.
	 */
	private String uploadVCard(String newUrl, String member, Component vCard, boolean createOnly) throws IOException, DavException, DavSyntaxException
	{
		try
		{
			PutMethod method = new PutMethod(baseUri.resolve(newUrl));
			MimeDirHttpEntity httpEntity = new MimeDirHttpEntity(vCard);
			method.setEntity(httpEntity);
			method.setContentType("text/vcard; charset=utf-8");
			// If-None-Match * makes the server refuse the PUT when something already exists at the
			// URL. If-Match makes it refuse when the stored card no longer has the etag passed as
			// member.
			if (createOnly)
			{
				method.setIfNoneMatchAny();
			}
			else
			{
				method.setIfMatchEtag(member);
			}

			if (execute(method))
			{
				String maybeEtag = method.getEtag();

				// A Location header means the server stored the card at another URL, so the HEAD
				// and GET follow-ups below target that URL.
				String location = method.getLocation();
				if (location != null)
				{
					newUrl = location;
				}

				// A missing etag or a fixed placeholder string triggers a HEAD. If the HEAD
				// succeeds but still has no etag, "1" is used, which is non-empty and so skips the
				// GET below.
				if (TextUtils.equals("no etag returned", maybeEtag) || TextUtils.isEmpty(maybeEtag))
				{
					// no usable etag returned, ask for it with a HEAD request
					HeadMethod maybeEtagMethod = new HeadMethod(baseUri.resolve(newUrl));
					if (execute(maybeEtagMethod))
					{
						maybeEtag = maybeEtagMethod.getEtag();
						if (TextUtils.isEmpty(maybeEtag))
						{
							org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "could not get valid eTag!");
							maybeEtag = "1";
						}
					}
				}

				// The GET only runs when the etag is still empty, which happens when the HEAD
				// failed, or when it equals a second fixed placeholder. The body is consumed only
				// to release the connection, and the etag comes from the headers.
				if (TextUtils.equals("no etag returned by david webbox", maybeEtag) || TextUtils.isEmpty(maybeEtag))
				{
					// try to get etag
					GetMethod getMethod = new GetMethod(baseUri.resolve(newUrl));
					if (execute(getMethod))
					{
						HttpEntity entity = getMethod.getEntity();
						if (entity != null)
						{
							entity.consumeContent();
						}
						maybeEtag = getMethod.getEtag();
					}
				}

				return maybeEtag;
			}
			// Any non-success status ends here, with the status code and the full card text in the
			// message.
			throw new IOException("Error " + method.getStatusCode() + " during upload of \n" + vCard.toString());
		}
		catch (Throwable e)
		{
			// Rethrows the exception unchanged, so callers receive the original
			// IOException or DavException.
			throw sneakyThrow(e);
		}
	}


	/**
	 * Runs a PROPFIND for the resource type and display name on the given collection.
	 */
	private Iterator listCollection(String collectionPath, int depth, ResponseFilter vCardCallback) throws IOException, DavException, DavSyntaxException
	{
		// Appending a slash makes the PROPFIND target the collection form of the URI, for example
		// "/dav/books" becomes "/dav/books/". Returns null when the request fails.
		String path = collectionPath;
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		PropFindMethod query = new PropFindMethod(baseUri.resolve(path));
		query.setDepth(depth);
		query.addProperty((ResourceTypeProperty) DavProperty.createProperty(ResourceTypeProperty.getName(), "DAV:"));
		query.addProperty((UnknownProperty) DavProperty.create("displayname"));

		// Each parsed response goes to the given callback. findAddressBooks ignores the returned
		// iterator and relies only on what its callback collected.
		query.setPropertyFilter(vCardCallback);

		if (execute(query))
		{
			return query.getResponses();
		}

		return null;

	}


	/**
	 * Returns a set that may be empty but is not null. When principals exist, every principal is
	 * queried and all results are merged; a NoHttpResponseException for one principal is logged
	 * and skipped, while other exceptions propagate. Otherwise the candidate paths are tried in
	 * order until one yields a non-null set, and NoHttpResponseException and DavException are
	 * skipped there.
	 */
	private Set findHomeSets(List wellKnowns) throws IOException, DavException, DavSyntaxException
	{
		Set homeSets = new HashSet();
		// DISCOVER PRINCIPALS

		Set principals = discoverPrincipals(wellKnowns);
		if (principals != null && principals.size() > 0)
		{
			// principals found
			Iterator principalIterator = principals.iterator();
			while (principalIterator.hasNext())
			{
				String principal = (String) principalIterator.next();
				Set book;
				try
				{
					book = fetchAddressbooks(principal);
					if (book != null)
					{
						homeSets.addAll(book);
					}
				}
				catch (NoHttpResponseException e)
				{
					org.dmfs.log.Logger.error("org.dmfs.dav.CardDav", "no response during getAddressbookHomeSet");
				}
			}
		}
		else
		{
			// A null list falls back to the built-in candidate paths.
			List paths = wellKnowns != null ? wellKnowns : Arrays.asList(CARDDAV_WELL_KNOWN_PATHS);
			// no principals, try well-knowns
			Iterator iterator = paths.iterator();
			while (iterator.hasNext())
			{
				String string = (String) iterator.next();
				org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", " getAddressBook from " + string);

				try
				{
					Set addressBookSet = fetchAddressbooks(string);
					if (addressBookSet != null)
					{
						homeSets.addAll(addressBookSet);
						break;
					}
				}
				catch (NoHttpResponseException e)
				{
					// skip
				}
				catch (DavException e)
				{
					// skip
				}
			}
		}

		return homeSets;
	}


	/**
	 * Sends a depth-0 PROPFIND for a property in the CardDAV namespace. The collector receives the
	 * addresses set. Both a failed request and an empty result return null, so callers treat the
	 * two alike.
	 */
	private Set fetchAddressbooks(String root) throws IOException, DavException, DavSyntaxException
	{
		String path = root;
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		PropFindMethod request = new PropFindMethod(baseUri.resolve(path));
		org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "get addressbooks " + path);
		request.setDepth(0);

		Set addresses = new HashSet();

		request.addProperty((SetProperty) DavProperty
				.createProperty(SetProperty.getName(), "urn:ietf:params:xml:ns:carddav"));
		request.setPropertyFilter(new ResponseSetCollector(this, addresses));

		boolean execute = execute(request);
		if (!execute)
		{
			return null;
		}

		return addresses.size() > 0 ? addresses : null;
	}


	/**
	 * An empty or null token asks for an initial listing. On success, the token in the response is
	 * stored in currentUser. A failure throws HttpStatusException with reason "sync-collection",
	 * which is the reason that sync's fallbacks match on.
	 */
	private void syncCollection(String aToken) throws IOException, DavException, DavSyntaxException, HttpStatusException
	{
		receivedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		SyncCollectionReport query = new SyncCollectionReport(baseUri);

		query.setDefaultHeaders();
		query.setSyncToken(aToken);
		query.setLimit(syncLimit);
		query.addProperty(DavProperty.create("getetag"));
		query.addProperty(DavProperty.create("getcontenttype"));

		// The handler receives both the client and the token it was requested with.
		query.setHandler(new ItemChangeHandler(this, aToken));

		if (execute(query))
		{
			org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-token: " + query.getSyncToken());
			this.currentUser = query.getSyncToken();
			org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "received " + removedUrls.size() + " deletes and  " + (receivedUrls.size() + changedUrls.size()) + " updates");
		}
		else
		{
			throw new HttpStatusException(query.getStatusCode(), "sync-collection", query.getResponseBody());
		}
	}


	/**
	 * Lists baseUri at depth 1 with etag and content type and throws HttpStatusException with
	 * reason "PROPFIND" on a non-success status. Unlike syncCollection, it does not touch
	 * currentUser.
	 */
	private void fullSync() throws IOException, DavException, DavSyntaxException, HttpStatusException
	{
		receivedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();

		PropFindMethod query = new PropFindMethod(baseUri);
		query.setDepth(1);
		query.addProperty(DavProperty.create("getetag"));
		query.addProperty(DavProperty.create("getcontenttype"));
		// For hosts under one specific domain, a property named with the current time is added, so
		// that each request body differs from the previous one.
		if (baseUri.getHost().endsWith("yahoo.com") )
		{
			query.addProperty(DavProperty.createProperty("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
		}
		query.setPropertyFilter(new ItemFoundHandler(this));

		if (execute(query))
		{
			org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "received " + receivedUrls.size() + " items");
		}
		else
		{
			throw new HttpStatusException(query.getStatusCode(), "PROPFIND", query.getResponseBody());
		}
	}


	/**
	 * Returns the first value of the named header from the last OPTIONS response, or null when
	 * detectDav has not run or the header is absent.
	 */
	public String getHeaderValue(String headerName)
	{
		String value = null;
		List headers;
		if (capabilities != null && (headers = capabilities.getResponseHeaders(headerName)) != null && headers.size() != 0)
		{
			value = ((Header) headers.get(0)).getValue();
		}
		return value;
	}


	public String updateCard(String newUrl, String member, Component vCard) throws IOException, DavException, DavSyntaxException
	{
		return uploadVCard(newUrl, member, vCard, false);
	}


	public String uploadNewCard(String url, Component component) throws IOException, DavException, DavSyntaxException
	{
		return uploadVCard(url, null, component, true);
	}


	public void setSyncLimit(int aLimit)
	{
		syncLimit = aLimit;
	}


	/**
	 * Clears the cache before the request, so cards from an earlier multiget that were never
	 * fetched are dropped. Every error is printed and swallowed, so the caller only sees missing
	 * cache entries, and fetchVCard then falls back to a GET per URL.
	 */
	public void multigetCards(List hrefs)
	{
		// don't do anything if hrefs is null or no hrefs given
		if (hrefs == null || hrefs.size() == 0)
		{
			return;
		}

		org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "multiget called");
		cachedCards.clear();
		AddressbookMultigetReport multiget = new AddressbookMultigetReport(baseUri);
		multiget.addProperty(DavProperty.create("getetag"));
		multiget.addProperty(DavProperty.createProperty("address-data", "urn:ietf:params:xml:ns:carddav"));

		multiget.addHrefs(hrefs);
		multiget.setHandler(new VCardParser(this)); // needed for vCards to get parsed 
		try
		{
			execute(multiget);
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (DavException e)
		{
			e.printStackTrace();
		}
		catch (DavSyntaxException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Stores the OPTIONS response in capabilities, which getHeaderValue and supportsAccessControl
	 * later read.
	 */
	public boolean detectDav() throws IOException, DavException, DavSyntaxException
	{
		capabilities = new OptionsMethod(baseUri);
		boolean success = execute(capabilities);

		/* this is a workaround for Zimbra with shared resources bug */
		if (success && capabilities.isDavPath())
		{
			org.dmfs.log.Logger.info("org.dmfs.dav.CardDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");
			String path = baseUri.getRawPath();
			if (path != null && path.indexOf("/") != path.lastIndexOf("/"))
			{
				// move one level up and try again
				URI serviceRoot = baseUri.resolve("..");
				capabilities = new OptionsMethod(serviceRoot);
				success = execute(capabilities);
				if (success)
				{
					org.dmfs.log.Logger.info("org.dmfs.dav.CardDav", "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}
		/* end of Zimbra workaround */
		return success && ((capabilities.hasDavFeature("addressbook") || capabilities.hasDavFeature("addressbook-access")) && capabilities.hasDavFeature("1")
			&& capabilities.isMethodAllowed("PROPFIND")
			|| capabilities.hasDavFeature("1") && capabilities.hasDavFeature("2") && capabilities.hasDavFeature("calendar-access")
				&& capabilities.hasDavFeature("calendar-schedule") && baseUri.getPath().contains("/SOGo/dav/") && baseUri.getPath().contains("/Contacts/") || baseUri
				.getRawPath().matches("^/SOGo/dav/[^/]+/Contacts/[^/]+/$"));
	}


	/**
	 * Finds the address books available to the user.
	 * 
	 * @param homeUri
	 *            The path to use to discover the address book homes.
	 * @return a map of the address books found or <code>null</code> if no home sets could be determined.
	 */
	public Map findAddressBooks(String homeUri) throws IOException, DavException, DavSyntaxException
	{
		// Works on a copy so the shared constant array stays unchanged. The caller's URI, made
		// slash-terminated, is tried before every built-in path.
		ArrayList wellKnowns = new ArrayList(Arrays.asList(CARDDAV_WELL_KNOWN_PATHS));
		if (!TextUtils.isEmpty(homeUri))
		{
			wellKnowns.add(0, homeUri.endsWith("/") ? homeUri : homeUri + "/");
		}

		Set homeSets = findHomeSets(wellKnowns);
		if (homeSets != null)
		{
			Map addresses = new HashMap();

			int depth = 1;
			// Home sets are listed at depth 1 so that their children are found as address books.
			// With no home set, the given URI itself is listed at depth 0 as the address book.
			if (homeSets.size() == 0)
			{
				// no home sets found, use the given URI itself as address book
				depth = 0;
				homeSets.add(homeUri);
			}

			Iterator iterator = homeSets.iterator();
			while (iterator.hasNext())
			{
				String string = (String) iterator.next();
				org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "Addressbookhomeset " + string);

				listCollection(string, depth, new AddressBookFinder(this, addresses));
			}

			// if none of the address books found is inside the given URI, look at the given URI itself
			boolean allAvailableAreOutsideOriginalURI = true;
			// The loop stops at the first href whose raw path starts with homeUri. An href that
			// fails to parse also counts as inside. For example, with homeUri "/dav/books/" and
			// only "/dav/other/a/" found, the extra lookup runs. An empty map also triggers it.
			for (Iterator it = addresses.keySet().iterator(); it.hasNext() && allAvailableAreOutsideOriginalURI;)
			{
				String currentHref = (String) it.next();

				try
				{
					allAvailableAreOutsideOriginalURI &= !new URI(currentHref).getRawPath().startsWith(homeUri);
				}
				catch (URISyntaxException e)
				{
					allAvailableAreOutsideOriginalURI &= false;
				}
			}

			if (allAvailableAreOutsideOriginalURI)
			{
				org.dmfs.log.Logger.info("org.dmfs.dav.CardDav", "additionally looking for address book in " + homeUri);
				try
				{
					// Any failure of this extra lookup is ignored, so the address books already
					// found are still returned.
					listCollection(homeUri, 0, new AddressBookCollector(this, addresses));
				}
				catch (Exception e)
				{
				}
			}
			return addresses;
		}
		return null;
	}


	public boolean supportsAccessControl()
	{
		// Needs detectDav to have run first, because capabilities is not checked for null here.
		return capabilities.hasDavFeature("access-control");
	}


	/**
	 * Resets syncToken, supportedReports and allowedUrls. It then asks at depth 0 for the
	 * supported reports, the ctag and the current user's privileges, and passes the responses to a
	 * PropertyParser that receives this client.
	 */
	public void queryAddressbookInfo() throws IOException, DavException, DavSyntaxException
	{
		PropFindMethod query = new PropFindMethod(baseUri);
		syncToken = null;
		supportedReports.clear();
		allowedUrls = null;

		query.setDepth(0);
		query.addProperty((SupportedReportSetProperty) DavProperty.create(SupportedReportSetProperty.getName()));
		query.addProperty(DavProperty.createProperty("getctag", "http://calendarserver.org/ns/"));

		query.addProperty(DavProperty.create(CurrentUserPrivilegeSetProperty.getName()));
		if (baseUri.getHost().endsWith("yahoo.com") )
		{
			query.addProperty(DavProperty.createProperty("cache-void-" + System.currentTimeMillis(), "org.dmfs"));
		}
		query.setPropertyFilter(new PropertyParser(this));
		// A non-success status is retried up to eight times in total. An exception from execute
		// leaves the loop at once, and after eight failures the last status is thrown.
		int tries = 8;
		do
		{
			if (execute(query))
			{
				return;
			}
		}
		while (--tries != 0);

		throw new HttpStatusException(query.getStatusCode(), "get addressbook info", query.getResponseBody());
	}


	public boolean hasReport(String aReport)
	{
		return supportedReports.contains(aReport);
	}


	public String getSyncToken()
	{
		return syncToken;
	}


	public void deleteResource(String href) throws IOException, DavException, DavSyntaxException
	{
		// A null or empty href sends nothing. The result of the DELETE is not checked, so an error
		// status reaches no caller.
		if (!TextUtils.isEmpty(href))
		{
			DeleteMethod deleteMethod = new DeleteMethod(baseUri.resolve(href));
			execute(deleteMethod);
		}
		return;
	}


	/**
	 * Returns the vCard at the given URL, either from the multiget cache or from the server.
	 * 
	 * @param aUrl
	 * @return vCard
	 */
	public VCard fetchVCard(String aUrl) throws IOException, DavException, DavSyntaxException
	{
		// On a cache miss the card is fetched with GET and parsed. A parse exception is logged,
		// and the method then returns null after the entity is consumed.
		VCard card = null;
		if (!cachedCards.containsKey(aUrl))
		{
			org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "receiving vcard from url: " + aUrl);
			GetMethod getMethod = new GetMethod(baseUri.resolve(aUrl));
			boolean success = execute(getMethod);
			getMethod.getStatusCode();
			if (success)
			{
				try
				{
					if (vCardParser == null)
					{
						// The same flag value, which includes the 128 bit when
						// SyncAdapter.syncOther is set, is given to the reader and to
						// ComponentFactory.
						vCardParser = new ContentLineReader(getMethod.getContent(), "UTF-8", ((SyncAdapter.syncOther ? 128 : 0) | 0x1f));
					}
					else
					{
						vCardParser.setInputStream(getMethod.getContent());
					}

					card = (VCard) ComponentFactory.createComponent(vCardParser, (SyncAdapter.syncOther ? 128 : 0) | 0x1f);

					if (card != null)
					{
						// The unquoted etag from the GET response is stored on the card through
						// setBoundary.
						card.setBoundary(CodecUtils.unquote(getMethod.getEtag()));
						getMethod.getEntity().consumeContent();
						return card;
					}
				}
				catch (Exception e)
				{
					org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", e.getMessage());
					e.printStackTrace();
				}
			}

			// release the connection
			if (getMethod.getEntity() != null)
			{
				getMethod.getEntity().consumeContent();
			}

		}
		else
		{
			card = (VCard) cachedCards.remove(aUrl);
		}
		return card;
	}


	public boolean isServerReset()
	{
		return serverReset;
	}


	/**
	 * Called when the server has more results than it returned, so the address book has to be synced again.
	 */
	static void continueSync(CardDavClient client)
	{
		client.serverReset = true;
	}


	public String getDisplayName(String url)
	{
		return (String) displayNames.get(url);
	}


	public Iterator getRemovedUrls()
	{
		return removedUrls.iterator();
	}


	@Override
	public boolean supports(String aUri)
	{
		// For example, an empty allowedUrls accepts "/any/url", while a set holding only "/a"
		// rejects "/b".
		return allowedUrls == null || allowedUrls.size() == 0 || allowedUrls.contains(aUri);
	}


	public Iterator getReceivedUrls()
	{
		return receivedUrls.iterator();
	}


	public void sync(String aToken) throws IOException, DavException, DavSyntaxException
	{
		try
		{
			// Only HttpStatusException with a status of 500 or more is retried. retry is
			// decremented before each check, so there are at most five attempts in total. The
			// fallback calls inside the inner catch blocks also fall under this retry.
			int retry = 5;

			// retry on server errors (500-599)
			while (true)
			{
				try
				{
					if (supportedReports.contains("sync-collection"))
					{
						try
						{
							org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-collection supported");
							syncCollection(aToken);
							initialSync = TextUtils.isEmpty(aToken);
							incrementalSync = !initialSync;
						}
						catch (HttpStatusException e)
						{
							// With a non-empty token, a 412, a 400 or a 403 without the
							// number-of-matches-within-limits message restarts from a null token
							// as an initial sync. For example, token "t1" answered with 412 leads
							// to syncCollection(null) and initialSync true.
							if (!TextUtils.isEmpty(aToken) && ((e.statusCode == 403 && (e.getMessage() == null || !e.getMessage().contains("number-of-matches-within-limits")))
								|| e.statusCode == 412 || e.statusCode == 400)
								&& "sync-collection".equals(e.reason))
							{
								org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-collection failed: trying initial sync");
								// fall back to initial sync
								syncCollection(null);
								initialSync = true;
								incrementalSync = false;
							}
							else if (syncLimit > 0 && (e.statusCode == 507 || e.statusCode == 403) && "sync-collection".equals(e.reason))
							{
								org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-collection failed with insufficient storage space, trying again without limit");
								// retry without limit
								syncLimit = 0;
								syncCollection(aToken);
								initialSync = TextUtils.isEmpty(aToken);
								incrementalSync = !initialSync;
							}
							else
							{
								// re-throw and let another method take care of it
								throw e;
							}
						}
						catch (HttpHostConnectException e)
						{
							// Only a refused connection switches to fullSync. currentUser is then
							// cleared so that no token from this run remains.
							Throwable cause = e.getCause();
							if (cause != null && cause instanceof ConnectException && cause.getMessage() != null && cause.getMessage().contains("ECONNREFUSED") )
							{
								org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-collection refused - falling back to full sync");
								fullSync();
								initialSync = true;
								currentUser = null;
								incrementalSync = false;
							}
							else
							{
								throw e;
							}
						}
					}
					else
					{
						org.dmfs.log.Logger.verbose("org.dmfs.dav.CardDav", "sync-collection not supported - falling back to full sync");
						// initialSync keeps its previous value here, but incrementalSync false
						// already makes isIncrementalSync return false.
						fullSync();
						incrementalSync = false;
					}
					break; // we are good, go out and continue
				}
				catch (HttpStatusException e)
				{
					// do we want to retry?
					if ((--retry) > 0 && e.statusCode >= 500)
					{
						org.dmfs.log.Logger.error("org.dmfs.dav.CardDav", "Server error, retrying " + retry + "times", e);
					}
					else
					{
						// no retries left or not a server error, pass the exception up
						throw e;
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Passes the original exception out unchanged, so callers see the real IOException,
			// DavException or HttpStatusException.
			throw sneakyThrow(e);
		}
	}


	public String resolveUrl(String aUrl)
	{
		// Turns a server-relative href into the absolute URL string against baseUri.
		return baseUri.resolve(aUrl).toString();
	}


	public Iterator getChangedUrls()
	{
		return changedUrls.iterator();
	}


	/**
	 * Empties the three member sets and sets the flags so that isIncrementalSync returns true
	 * until the next sync call changes them.
	 */
	public void reset()
	{
		receivedUrls.clear();
		removedUrls.clear();
		changedUrls.clear();
		initialSync = false;
		incrementalSync = true;
	}


	public boolean isIncrementalSync()
	{
		return incrementalSync && !initialSync;
	}


	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
