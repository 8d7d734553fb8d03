/*
 * Talks CalDAV to one server collection: it finds calendars below a user's principals or a list of
 * fallback paths, reads collection properties, syncs item changes, and uploads, fetches and
 * deletes calendar items. Discovery runs getCalendars, then discoverCalendarHomes, then
 * discoverCalendars (PROPFIND for home sets), and then scanCollections, which records display
 * names, colors, etags and component lists into calendarInfo, calendarColors and etags. sync picks
 * a sync-collection, calendar-query or PROPFIND request and first clears the added, removed and
 * changed URL sets, which callers read afterwards through the iterator getters. Items come either
 * from the prefetched map that addHrefs clears before its multiget, or from a GET in
 * fetchCalendar. Handler objects are given this client, and several fields are package-private.
 */
package org.dmfs.dav;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.listeners.IgnoredItemListener;
import org.dmfs.dav.caldav.CompFilter;
import org.dmfs.dav.caldav.FilterElement;
import org.dmfs.dav.caldav.TimeRange;
import org.dmfs.dav.errors.DavAuthException;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.dav.errors.HttpStatusException;
import org.dmfs.dav.methods.CalendarMultigetReport;
import org.dmfs.dav.methods.CalendarQueryReport;
import org.dmfs.dav.methods.DeleteMethod;
import org.dmfs.dav.methods.GetMethod;
import org.dmfs.dav.methods.OptionsMethod;
import org.dmfs.dav.methods.PropFindMethod;
import org.dmfs.dav.methods.PutMethod;
import org.dmfs.dav.methods.SyncCollectionReport;
import org.dmfs.dav.parser.CalendarHomeSetProperty;
import org.dmfs.dav.parser.CalendarUserAddressSetProperty;
import org.dmfs.dav.parser.CurrentUserPrivilegeSetProperty;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ProxyReadForProperty;
import org.dmfs.dav.parser.ProxyWriteForProperty;
import org.dmfs.dav.parser.ResourceTypeProperty;
import org.dmfs.dav.parser.SupportedCalendarComponentSetProperty;
import org.dmfs.dav.parser.SupportedReportSetProperty;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.xml.ResourceException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.util.CodecUtils;

/**
 * Relies on the inherited execute, baseUri and principals; every request URL here is resolved
 * against baseUri.
 */
public final class CalDavClient extends org.dmfs.dav.DavClient {

	/**
	 * Fallback paths, tried in order when no principal is found; getCalendars copies them and puts
	 * the caller's list URL first.
	 */
	protected static final String[] calDavPaths;
	static {
		calDavPaths = new String[] { "/.well-known/caldav", "/SOGo/dav/", "/groupdav.php/", "/dav/", "/caldav/", "/principals/", "/", "/remote.php/caldav/", "/owncloud/remote.php/caldav/" };
	}
	
	Set calendarUrls;
	IgnoredItemListener ignoredItemListener;
	private OptionsMethod optionsRequest;
	
	
	/**
	 * Report names checked by hasReport; refreshCalendarInfo clears it before its PROPFIND, so
	 * entries from an earlier refresh are dropped.
	 */
	Set supportedReports;
	/**
	 * Collection URLs consulted by isSingleFiltered and isChangedOrUnfiltered; an empty set means
	 * no filter, so every URL counts as unfiltered.
	 */
	Set filterUrls;
	/**
	 * Item URLs from the latest sync; cleared at the start of every sync branch and by
	 * resetSyncState, and read through getAddedUrls, getRemovedUrls and getChangedUrls.
	 */
	Set addedUrls;
	Set removedUrls;
	Set changedUrls;
	Map calendarNames;

	/**
	 * Color per collection href as returned by parseColor; null is stored when no usable color
	 * came back, so getCalendarColor gives null both for unknown hrefs and for calendars without a
	 * color.
	 */
	private Map calendarColors;
	/**
	 * Collection etag per href, stored only when discovery returns a non-empty getetag.
	 */
	private Map etags;

	/**
	 * One Bundle per calendar href holding displayname and optionally color and components; null
	 * until getCalendars creates it before scanning.
	 */
	private Bundle calendarInfo;

	String etag;
	/**
	 * Null or empty means supports() accepts every attribute.
	 */
	Set allowedNames;
	Integer revision;

	/**
	 * fetchCalendar reuses it across GETs: it is created on first use and afterwards only given
	 * the next input stream.
	 */
	ContentLineReader icalParser; // Parser for quick parsing (or null)
	/**
	 * Calendars keyed by item URL; addHrefs clears it before each multiget, and fetchCalendar
	 * removes an entry when it returns it, so each prefetched item is served once.
	 */
	Map prefetchedCalendarsMap;
	String ctag;
	String syncToken;
	/**
	 * Passed to sync-collection as its limit; sync sets it to 0 and retries when a limited request
	 * fails with 507 or 403.
	 */
	private int resultLimit;
	private boolean resetRequested;
	/**
	 * True after a calendar-query for tasks, or for events with both range bounds set; the
	 * sync-collection and PROPFIND paths, event queries without a range, and resetSyncState leave
	 * it false.
	 */
	private boolean queryMode;
	/**
	 * Set when an upload had to use the dummy etag; no method here resets it.
	 */
	private boolean dummyEtagUsed;

	/**
	 * resource-id values seen during one getCalendars run; a later collection with an id already
	 * in the set is skipped, so one calendar reachable under several hrefs is reported once.
	 */
	private Set resourceIds;
	/**
	 * VTodo or VEvent class chosen by the last sync; checkItemComponent stays silent while it is
	 * null.
	 */
	private Class componentClass;

	boolean limitReached;
	/**
	 * Both bounds must be non-null for an event sync to send a time-range filter.
	 */
	private Time rangeStart;
	private Time rangeEnd;
	
	
	
	/**
	 * With either bound null, an event sync queries all events without a time range and turns
	 * query mode off.
	 */
	public CalDavClient(String inputBaseUrl, Time rangeStart, Time rangeEnd) {
		super(inputBaseUrl);
		
		this.calendarNames = new HashMap();
		this.calendarColors = new HashMap();
		this.etags = new HashMap();
		this.limitReached = false;
		this.resultLimit = 0;
		this.supportedReports = new HashSet();
		this.filterUrls = new HashSet();
		this.addedUrls = new HashSet();
		this.removedUrls = new HashSet();
		this.changedUrls = new HashSet();
		this.etag = null;
		this.allowedNames = null;
		this.revision = null;
		this.icalParser = null;
		this.prefetchedCalendarsMap = new HashMap();

		this.ctag = null;
		this.syncToken = null;
		this.resetRequested = false;
		queryMode = true;
		dummyEtagUsed = false;

		super.setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
		this.rangeStart = (rangeStart == null ? null : rangeStart);
		this.rangeEnd = (rangeEnd == null ? null : rangeEnd);
	}
	
	/**
	 * Same initial state as the ranged constructor but without range bounds, so event syncs never
	 * add a time-range filter.
	 */
	public CalDavClient(String inputBaseUrl) {
		super(inputBaseUrl);
		
		this.calendarNames = new HashMap();
		this.calendarColors = new HashMap();
		this.etags = new HashMap();
		this.limitReached = false;
		this.resultLimit = 0;
		this.supportedReports = new HashSet();
		this.filterUrls = new HashSet();
		this.addedUrls = new HashSet();
		this.removedUrls = new HashSet();
		this.changedUrls = new HashSet();
		this.etag = null;
		this.allowedNames = null;
		this.revision = null;
		this.icalParser = null;
		this.prefetchedCalendarsMap = new HashMap();

		this.ctag = null;
		this.syncToken = null;
		this.resetRequested = false;
		queryMode = true;
		dummyEtagUsed = false;

		super.setUserAgent("CalDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip");
		this.rangeStart = null;
		this.rangeEnd = null;
	}


	/**
	 * Sends a depth-0 PROPFIND for the home set, proxy-for and user-address-set properties on
	 * inputPath (after adding a trailing slash), letting ProxyPropertyHandler, which also gets
	 * depth, collect calendar URLs and home URLs. Each collected home URL is then queried again
	 * with depth lowered by one, and its results are merged. Returns null only when the top-level
	 * request fails; a nested call that returns null adds nothing, but its exceptions propagate.
	 */
	private Set discoverCalendars(String inputPath, int depth) throws IOException, DavException, DavSyntaxException
	{
		String href = inputPath;
		if (!href.endsWith("/")) {
			href = new StringBuilder(String.valueOf(href)).append("/").toString();
		}
		PropFindMethod request = new PropFindMethod(this.baseUri.resolve(href));
		Logger.verbose("org.dmfs.dav.CalDav", "get calendars " + href);
		request.setDepth(0);
		request.addProperty((CalendarHomeSetProperty) DavProperty.createProperty(CalendarHomeSetProperty.getName(), "urn:ietf:params:xml:ns:caldav"));
		request.addProperty((ProxyReadForProperty) DavProperty.createProperty(ProxyReadForProperty.getName(), "http://calendarserver.org/ns/"));
        request.addProperty((ProxyWriteForProperty) DavProperty.createProperty(ProxyWriteForProperty.getName(), "http://calendarserver.org/ns/"));
        request.addProperty((CalendarUserAddressSetProperty) DavProperty.createProperty(CalendarUserAddressSetProperty.getName(), "urn:ietf:params:xml:ns:caldav"));

		Set calendarUrls = new HashSet();
		Set calendarHomeUrls = new HashSet();
		request.setPropertyFilter(new ProxyPropertyHandler(this, calendarUrls, depth, calendarHomeUrls));
		if (execute(request))
		{
			for (String url : (Set<String>)calendarHomeUrls)
			{
				Set collectionUrls = discoverCalendars(url, depth - 1);
				if (collectionUrls != null) {
					calendarUrls.addAll(collectionUrls);
				}
			}
			return calendarUrls;
		}
		return null;
	}

	/**
	 * If discoverPrincipals yields any principal, each one is queried with depth 1 and the
	 * caller's list URL with depth 0, and everything is merged; requests that get no HTTP response
	 * are skipped. Otherwise the fallback candidates are tried in order, and the first one whose
	 * request succeeds ends the search even if it found no calendars. Never returns null: finding
	 * nothing gives an empty set.
	 */
	private Set discoverCalendarHomes(List<String> defaultPaths, String calendarListUrl) throws IOException, DavException, DavSyntaxException
	{
		Set calendarUrls = new HashSet();
		Set principals = discoverPrincipals(defaultPaths);
		if ((principals != null) && (principals.size() > 0))
		{
			for (String candidate : (Set<String>)principals)
			{
				try
				{
					Set collectionUrls = discoverCalendars(candidate, 1);
					if (collectionUrls != null) {
						calendarUrls.addAll(collectionUrls);
					}
				} catch (NoHttpResponseException e) {
					//
				}
			}
			if (!TextUtils.isEmpty(calendarListUrl))
			{
				Logger.info("org.dmfs.dav.CalDav", "also looking for calendar home sets in " + calendarListUrl);
				try
				{
					Set collectionUrls = discoverCalendars(calendarListUrl, 0);
					if (collectionUrls != null) {
						calendarUrls.addAll(collectionUrls);
					}
				} catch (NoHttpResponseException e) {
					//
				}
			}
			return calendarUrls;
		}
		// Reached only when no principal was found; a null list falls back to the built-in paths.
		List candidates = defaultPaths == null ? Arrays.asList(calDavPaths) : defaultPaths;
		for (String candidate : (List<String>)candidates)
		{
			Logger.verbose("org.dmfs.dav.CalDav", "get Calendar from " + candidate);
			try
			{
				Set collectionUrls = discoverCalendars(candidate, 1);
				if (collectionUrls != null)
				{
					calendarUrls.addAll(collectionUrls);
					return calendarUrls;
				}
			} catch (NoHttpResponseException e) {
				//
			} catch (DavException e) {
				//
			}
		}
		return calendarUrls;
	}

	/**
	 * PROPFINDs url (depth 0 when reportSelf, else 1) and sorts the responses by resourcetype.
	 * Calendar collections are recorded. Other collections, except address books, proxy,
	 * notification, inbox and mountpoint types, are scanned recursively, and mountpoints are
	 * resolved and then scanned. depth counts the levels left, so the depth 1 used by getCalendars
	 * allows only the top listing, because nested calls get 0 and return at once. resourceIds and
	 * calendarInfo must be set first, as getCalendars does.
	 */
	private void scanCollections(String url, Map calendarUrls, boolean reportSelf, int depth) throws IOException, DavException, DavSyntaxException
	{
		if (depth <= 0) {
			return;
		}
		String urlPath;
		try
		{
			// urlPath is the scanned URL's path with a trailing slash; the collection branch below
			// uses it to skip the listing's own entry, which a depth-1 PROPFIND reports along with
			// its children. A malformed URL falls back to "/".
			urlPath = new URI(url.endsWith("/") ? url : new StringBuilder(String.valueOf(url)).append("/").toString()).getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			urlPath = "/";
		}
		Logger.verbose("org.dmfs.dav.CalDav", "looking for calendars in " + url);
		Iterator responses = listCollections(url, reportSelf ? 0 : 1);
		if (responses != null) {
			while (responses.hasNext())
			{
				DavResponse response = (DavResponse)responses.next();
				ResourceTypeProperty resourcetype = (ResourceTypeProperty)response.getProperty("resourcetype");
				if (resourcetype == null) {
					continue;
				}
				Logger.verbose("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourcetype.getPrivileges()));
				// Counts as a calendar only if it is a collection, with or without the DAV:
				// namespace prefix, and also carries the CalDAV calendar type.
				if (((resourcetype.hasPrivilege("DAV::collection")) || (resourcetype.hasPrivilege(":collection"))) && (resourcetype.hasPrivilege("urn:ietf:params:xml:ns:caldav:calendar"))) {
					Bundle calendarMap = new Bundle();
					String displayName = null;
					if (response.getProperty("displayname") != null)
					{
						Logger.verbose("org.dmfs.dav.CalDav", "calendar found " + ((UnknownProperty)response.getProperty("displayname")).getText());
						displayName = ((UnknownProperty)response.getProperty("displayname")).getText();
					}
					String href = response.getHref().toString();
					if (!url.endsWith("/")) {
						url = new StringBuilder(String.valueOf(url)).append("/").toString();
					}
					// Without a display name the last path segment is used: for the path
					// /cal/work/ one trailing slash is cut first, giving work.
					if (TextUtils.isEmpty(displayName))
					{
						String path = response.getHref().getPath();
						path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
						displayName = path.substring(path.lastIndexOf("/") + 1);
					}
					UnknownProperty colorProp = (UnknownProperty)response.getProperty("calendar-color", "http://apple.com/ns/ical/");
					Integer color = null;
					if (colorProp != null)
					{
						Logger.verbose("org.dmfs.dav.CalDav", "calendar color " + colorProp.getText());
						color = parseColor(colorProp.getText());
						if (color != null) {
							calendarMap.putInt("color", color.intValue());
						}
					}
					this.calendarColors.put(href, color);
					UnknownProperty etagProp = (UnknownProperty)response.getProperty("getetag");
					if (etagProp != null)
					{
						String etag = etagProp.getText();
						if (!TextUtils.isEmpty(etag)) {
							this.etags.put(href, etag);
						}
					}
					SupportedCalendarComponentSetProperty componentsProp = (SupportedCalendarComponentSetProperty)response.getProperty(SupportedCalendarComponentSetProperty.getName(), "urn:ietf:params:xml:ns:caldav");
					
					if (componentsProp != null)
					{

						ArrayList componentList = new ArrayList();
						componentList.addAll(componentsProp.getComponents());
						calendarMap.putStringArrayList("components", componentList);
					}
					
					UnknownProperty resourceIdProp = (UnknownProperty)response.getProperty("resource-id");
					
					if ((resourceIdProp != null) && (!resourceIdProp.isEmpty()))
					{
						String resourceId = resourceIdProp.getText();
						if (!TextUtils.isEmpty(resourceId))
						{
							// The continue skips the rest of this response, so the duplicate gets
							// no displayname and no entry in calendarUrls, although its color and
							// etag were already stored above.
							if (resourceIds.contains(resourceId))
							{
								Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + href + " with ressource-id " + resourceId);

								continue;
							}
							Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + href);
							resourceIds.add(resourceId);
						}
					}
					
					calendarMap.putString("displayname", displayName);
					calendarInfo.putBundle(href, calendarMap);
					calendarUrls.put(href, displayName);
					}  else if (((resourcetype.hasPrivilege("DAV::collection")) || (resourcetype.hasPrivilege(":collection"))) && (!resourcetype.hasPrivilege("urn:ietf:params:xml:ns:carddav:addressbook")) && (!resourcetype.hasPrivilege("http://calendarserver.org/ns/:calendar-proxy-write")) && (!resourcetype.hasPrivilege("http://calendarserver.org/ns/:calendar-proxy-read")) && (!resourcetype.hasPrivilege("http://calendarserver.org/ns/:notification")) && (!resourcetype.hasPrivilege("urn:ietf:params:xml:ns:caldav:schedule-inbox")) && (!resourcetype.hasPrivilege("http://yahoo.com/ns/:mountpoint"))) {
						// Skips the listing's own entry, matched with or without its trailing
						// slash, which would otherwise scan the same URL again.
						if ((!response.getHref().getPath().equals(urlPath)) && (!response.getHref().getPath().equals(urlPath.substring(0, urlPath.length() - 1))))
						{
							Logger.verbose("org.dmfs.dav.CalDav", "non-calendar collection found at " + response.getHref().toString());
							try
							{
								// Failures of one nested collection, including running out of
								// memory, are logged and ignored, so the remaining responses are
								// still handled.
								scanCollections(response.getHref().toString(), calendarUrls, false, depth - 1);
							} catch (DavException e) {
								Logger.verbose("org.dmfs.dav.CalDav", "got authorization error during scan of " + response.getHref().toString() + " - ignoring ...");
							} catch (OutOfMemoryError e) {
								Logger.verbose("org.dmfs.dav.CalDav", "ran out of memory during scan of " + response.getHref().toString() + " - ignoring ...");
							}
						}
					}
					else if (resourcetype.hasPrivilege("http://yahoo.com/ns/:mountpoint"))
					{
						// getResourceProperty runs outside the try, so its exceptions propagate; a
						// null result means nothing is scanned, and errors from the nested scan
						// are logged and swallowed.
						String href = getResourceProperty(response.getHref().toString());
						try
						{
							Logger.info("org.dmfs.dav.CalDav", "resolved mountpoint " + response.getHref().toString() + " to " + href);

							if (href != null) {
								scanCollections(href, calendarUrls, false, depth - 1);
							}
						} catch (DavException e) {
							Logger.verbose("org.dmfs.dav.CalDav", "got authorization error during scan of " + href + " - ignoring ...");
						} catch (OutOfMemoryError e) {
							Logger.verbose("org.dmfs.dav.CalDav", "ran out of memory during scan of " + href + " - ignoring ...");
						} catch (Exception e) {
							Logger.verbose("org.dmfs.dav.CalDav", "got an Exception during scan of " + href + " - ignoring ...");
							e.printStackTrace();
						}
					}
			}
		}
	}

	/**
	 * Tells the ignored-item listener about href when the calendar holds no component of the type
	 * chosen by the last sync; without a listener, or before sync has set componentClass, nothing
	 * happens. fetchCalendar returns the calendar either way.
	 */
	private void checkItemComponent(VCalendar calendar, String href)
	{
		Set components = calendar.getSubComponentsOfType(this.componentClass);
		if (((components == null) || (components.size() == 0)) && (this.ignoredItemListener != null) && (this.componentClass != null))
		{
			this.ignoredItemListener.onItemIgnored(href);
			Logger.info("org.dmfs.dav.CalDav", "ignoring item with wrong component: " + href.substring(href.lastIndexOf('/') + 1));
		}
	}

	/**
	 * PROPFIND at the given depth for every property that scanCollections and getCalendars read
	 * from the responses; returns the response iterator, or null when execute reports failure.
	 */
	private Iterator listCollections(String url, int depth) throws IOException, DavException, DavSyntaxException
	{
		String href = url;
		if (!href.endsWith("/")) {
			href = new StringBuilder(String.valueOf(href)).append("/").toString();
		}
		PropFindMethod request = new PropFindMethod(this.baseUri.resolve(href));
		request.setDepth(depth);
		request.addProperty((ResourceTypeProperty) DavProperty.createProperty(ResourceTypeProperty.getName(), "DAV:"));
		request.addProperty((UnknownProperty) DavProperty.create("displayname"));
		request.addProperty(DavProperty.createProperty("calendar-color", "http://apple.com/ns/ical/"));
		request.addProperty(DavProperty.create(CurrentUserPrivilegeSetProperty.getName()));
		request.addProperty(DavProperty.create("getetag"));
		request.addProperty(DavProperty.create("resource-id"));
		request.addProperty(DavProperty.createProperty(SupportedCalendarComponentSetProperty.getName(), "urn:ietf:params:xml:ns:caldav"));

		// The xmpp properties are requested only so they can be logged after the request; nothing
		// else reads them.
		UnknownProperty xmppServer = (UnknownProperty)DavProperty.createProperty("xmpp-server", "http://calendarserver.org/ns/");
		request.addProperty(xmppServer);
		UnknownProperty xmppURI = (UnknownProperty)DavProperty.createProperty("xmpp-uri", "http://calendarserver.org/ns/");
		request.addProperty(xmppURI);
		if (execute(request))
		{
			if ((xmppServer != null) && (!TextUtils.isEmpty(xmppServer.getText()))) {
				Logger.verbose("org.dmfs.dav.CalDav", "xmpp-server " + xmppServer.getText());
			}
			if ((xmppURI != null) && (!TextUtils.isEmpty(xmppURI.getText()))) {
				Logger.verbose("org.dmfs.dav.CalDav", "xmpp-uri " + xmppURI.getText());
			}
			return request.getResponses();
		}
		return null;
	}

	/**
	 * Parses a hex color with an optional leading #, returning an opaque ARGB int, or null for
	 * null or non-hex input.
	 */
	static Integer parseColor(String input)
	{
		Integer color = null;
		if (input != null)
		{
			if (input.startsWith("#")) {
				input = input.substring(1);
			}
			try
			{
				// Examples: "#FF8800" gives 0xFFFF8800. For "#FF880080", parsing gives 0xFF880080,
				// the int cast makes it negative, >>8 sign-extends it to 0xFFFF8800, the mask
				// keeps 0xFF8800, and the result is again 0xFFFF8800. "F80" becomes 0xFF000F80,
				// because short forms are not expanded. Parsing as long lets eight-digit values
				// above 0x7FFFFFFF through.
				int value = (int) Long.parseLong(input, 16);
				// values longer than RRGGBB carry a trailing alpha byte that is dropped, the result is always opaque
				color = Integer.valueOf(input.length() > 6 ? value >> 8 & 0xFFFFFF | 0xFF000000 : value | 0xFF000000);
			} catch (NumberFormatException e) {
				Logger.debug("org.dmfs.dav.CalDav", "error in color " + input);
			}
		}
		return color;
	}

	/**
	 * Reads the first value of headerName from the latest OPTIONS request stored by isCalDavServer
	 * or getCalendars; returns null before any OPTIONS request or when the header is absent.
	 */
	public final String getHeader(String headerName)
	{
		if (this.optionsRequest == null) {
			return null;
		}
		List headers = this.optionsRequest.getResponseHeaders(headerName);
		if ((headers == null) || (headers.size() == 0)) {
			return null;
		}

		return ((Header)headers.get(0)).getValue();
	}
	
	/**
	 * Updates an existing item with tag as its If-Match precondition; returns the new etag, or
	 * null when the upload fails.
	 */
	public final String uploadCalendar(String href, String tag, VCalendar calendar) throws IOException, DavException, DavSyntaxException {
		return uploadCalendarInternal(href, tag, calendar, false);
	}
	
	/**
	 * PUTs the calendar as UTF-8 text/calendar. A create uses setIfNoneMatchAny; an update passes
	 * tag to setIfMatchEtag. On success, an empty etag or one of two placeholder texts is replaced
	 * by a fixed dummy etag and dummyEtagUsed is set. If the upload fails and the retry below does
	 * not succeed, null is returned.
	 */
	private String uploadCalendarInternal(String href, String tag, VCalendar calendar, boolean create) throws IOException, DavException, DavSyntaxException
	{
		PutMethod request = new PutMethod(this.baseUri.resolve(href));
		request.setContentType("text/calendar; charset=utf-8");

		MimeDirHttpEntity upload = new MimeDirHttpEntity(calendar);
		request.setEntity(upload);
		if (create) {
			request.setIfNoneMatchAny();
		}
		else {
			request.setIfMatchEtag(tag);
		}
		String etag = null;
		if (execute(request))
		{
			etag = request.getEtag();

			request.getLocation();

			if ((TextUtils.equals("no etag returned by david webbox", etag)) || (TextUtils.equals("no etag returned", etag)) || (TextUtils.isEmpty(etag)))
			{
				etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
				this.dummyEtagUsed = true;
			}
		}
		else
		{
			// A 412 on an update is retried once with a new request and entity, this time passing
			// tag through setIfMatchRaw; the etag it returns gets the same dummy substitution.
			if ((request.getStatusCode() == 412) && (!create))
			{
				PutMethod retryRequest = new PutMethod(this.baseUri.resolve(href));
				retryRequest.setContentType("text/calendar; charset=utf-8");
				retryRequest.setEntity(new MimeDirHttpEntity(calendar));
				Logger.debug("org.dmfs.dav.CalDav", "upload failed with error 412, triggering Kerio workaround.");

				retryRequest.setIfMatchRaw(tag);
				if (execute(retryRequest))
				{
					etag = retryRequest.getEtag();
					if ((TextUtils.equals("no etag returned by david webbox", etag)) || (TextUtils.equals("no etag returned", etag)) || (TextUtils.isEmpty(etag)))
					{
						etag = ":::<<<<org.dmfs.dav.caldav dummy etag>>>>:::";
						this.dummyEtagUsed = true;
					}
					return etag;
				}
			}
			// Serializes the entity again only to log the rejected payload; the returned etag
			// stays null.
			Logger.debug("org.dmfs.dav.CalDav", "could not upload data:\n");
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			upload.writeTo(baos);
			Logger.debug("org.dmfs.dav.CalDav", baos.toString());
		}
		return etag;
	}
	
	/**
	 * tag is null because a create uses setIfNoneMatchAny instead of an etag precondition.
	 */
	public final String createCalendarItem(String href, VCalendar calendar) throws IOException, DavException, DavSyntaxException {
		return uploadCalendarInternal(href, null, calendar, true);
	}
	
	/**
	 * Limit for later sync-collection requests; sync may set it back to 0 after a 507 or 403.
	 */
	public final void setResultLimit(int limit)
	{
		this.resultLimit = limit;
	}
	
	public final void sync(String priorSyncToken, boolean todo, boolean forcePropfind) throws IOException, DavAuthException, ResourceException, DavException, DavSyntaxException
	{
		// One budget for all kinds of retry; only the server-error branch checks it, but the other
		// two branches also use it up.
		int retries = 5;
		this.componentClass = (todo ? VTodo.class : VEvent.class);
		while (true)
	    {
			try {
		      if (priorSyncToken != null)
		      {
		        Logger.verbose("org.dmfs.dav.CalDav", "using sync-collection");
		        String componentName = todo ? "VTODO" : "VEVENT";
		        this.addedUrls.clear();
		        this.removedUrls.clear();
		        this.changedUrls.clear();
		        SyncCollectionReport report = new SyncCollectionReport(this.baseUri);
		        report.setDefaultHeaders();
		        report.setLimit(this.resultLimit);
		        report.setSyncToken(priorSyncToken);
		        report.addProperty(DavProperty.create("getetag"));
		        report.setHandler(new ItemChangeCallback(this, componentName, priorSyncToken));
		        if (!execute(report))
		        {
		          if (report.getStatusCode() == 404) {
		            throw new DavAuthException("sync-collection on '" + this.baseUri + "' failed with 404 Not Found " + report.getResponseBody());
		          }
		          throw new HttpStatusException(report.getStatusCode(), "sync-collection", report.getResponseBody());
		        }
		        Logger.verbose("org.dmfs.dav.CalDav", "sync-token: " + report.getSyncToken());

		        this.syncToken = report.getSyncToken();
		        // True only when a non-empty token was sent; the empty token used after a failed
		        // incremental sync gives a full sync with this flag false.
		        this.resetRequested = (!TextUtils.isEmpty(priorSyncToken));
		        this.queryMode = false;
		      }
		      else if (!forcePropfind)
		      {
		        this.resetRequested = false;
		        this.queryMode = true;
		        Logger.verbose("org.dmfs.dav.CalDav", "using calendar-query");
		        FilterElement filter = new FilterElement();
		        if (todo)
		        {
		          filter.addCompFilter(new CompFilter("VCALENDAR").addSubFilter(new CompFilter("VTODO")));
		        }
		        else
		        {
		          CompFilter compFilter = new CompFilter("VEVENT");
		          // Without both range bounds no time range is sent and queryMode becomes false;
		          // tasks never get a time range.
		          if ((this.rangeStart == null || this.rangeEnd == null)) {
		              this.queryMode = false;
		          } else {
		        	  compFilter.setTimeRange(new TimeRange(this.rangeStart, this.rangeEnd));
		          }
		          filter.addCompFilter(new CompFilter("VCALENDAR").addSubFilter(compFilter));
		        }
		        this.addedUrls.clear();
		        this.removedUrls.clear();
		        this.changedUrls.clear();
		        CalendarQueryReport report = new CalendarQueryReport(this.baseUri);
		        report.addProperty(DavProperty.create("getetag"));
		        report.addProperty(DavProperty.create("getcontenttype"));
		        String collectionUrl = this.baseUri.getPath();
		        report.setFilter(filter);
		        report.setHandler(new ItemFetchCallback(this, collectionUrl));
		        if (!execute(report))
		        {
		          if (report.getStatusCode() == 404) {
		            throw new DavAuthException("calendar query on '" + this.baseUri + "' failed with 404 Not Found " + report.getResponseBody());
		          }
		          throw new HttpStatusException(report.getStatusCode(), "calendar-query", report.getResponseBody());
		        }
		      }
		      else
		      {
		        this.resetRequested = false;
		        this.queryMode = false;
		        String componentName = todo ? "VTODO" : "VEVENT";
		        Logger.warn("org.dmfs.dav.CalDav", "using propfind request!");

		        this.addedUrls.clear();
		        this.removedUrls.clear();
		        this.changedUrls.clear();
		        PropFindMethod request = new PropFindMethod(this.baseUri);
		        request.setDepth(1);
		        request.addProperty(DavProperty.create("getetag"));
		        request.addProperty(DavProperty.create("getcontenttype"));
		        String collectionUrl = this.baseUri.getPath();
		        request.setPropertyFilter(new ItemUpdateCallback(this, collectionUrl, componentName));
		        if (!execute(request))
		        {
		          if (request.getStatusCode() == 404) {
		            throw new DavAuthException("propfind on '" + this.baseUri + "' failed with 404 Not Found " + request.getResponseBody());
		          }
		          throw new HttpStatusException(request.getStatusCode(), "propfind", request.getResponseBody());
		        }
		      }
		      return;
			} catch (HttpStatusException e) {

		        // A failed incremental sync (non-empty token) that got a 403 without the
		        // number-of-matches-within-limits text, a 412 or a 400 is retried with an empty
		        // token; that still takes the sync-collection branch, and since the token is now
		        // empty this branch cannot fire again.
		        if ((!TextUtils.isEmpty(priorSyncToken)) && ((e.statusCode == 403) && ((e.getMessage() == null) || (!e.getMessage().contains("number-of-matches-within-limits"))) || (e.statusCode == 412) || (e.statusCode == 400)))
		        {
		          Logger.verbose("org.dmfs.dav.CalDav", "sync-collection error, retrying with full sync");
		          priorSyncToken = "";
		          retries--;
		          continue;
		        }
		        // A 507, or a 403 that the branch above did not take, is retried without a limit
		        // while one is set; resultLimit then stays 0 for later syncs as well.
		        if ((this.resultLimit > 0) && ((e.statusCode == 507) || (e.statusCode == 403)))
		        {
		          Logger.verbose("org.dmfs.dav.CalDav", "insufficient storage error, retrying without limit");
		          this.resultLimit = 0;
		          retries--;
		          continue;
		        }
		        // Other errors below 500 are rethrown at once, and 5xx errors are retried until
		        // the budget runs out: with no earlier retries a persistent 500 gives five
		        // attempts, the budget going from 5 down to 0, and the fifth failure is thrown.
		        if (((retries -= 1) <= 0) || (e.statusCode < 500)) {
		          throw e;
		        }
		        Logger.warn("org.dmfs.dav.CalDav", "Server error - retrying up to " + retries + " times");
			}
	    }
	
	}
	
	/**
	 * Prefetches the given hrefs with one calendar-multiget asking for etag and calendar-data,
	 * handing the reply to CalendarDataHandler; fetchCalendar serves URLs from
	 * prefetchedCalendarsMap before falling back to a GET. A null or empty list does nothing. All
	 * request exceptions are printed and swallowed, so a failed prefetch only leads to later GETs.
	 */
	public final void addHrefs(List hrefs)
	{
		if ((hrefs != null) && (hrefs.size() != 0))
		{
			Logger.verbose("org.dmfs.dav.CalDav", "multiget called");

			this.prefetchedCalendarsMap.clear();
			CalendarMultigetReport request = new CalendarMultigetReport(this.baseUri);
			request.addProperty(DavProperty.create("getetag"));
			request.addProperty(DavProperty.createProperty("calendar-data", "urn:ietf:params:xml:ns:caldav"));
			request.addHrefs(hrefs);
			request.setHandler(new CalendarDataHandler(this));
			try
			{
				if (!execute(request))
				{
					Logger.verbose("org.dmfs.dav.CalDav", "multiget failed with code " + request.getStatusCode());
					// For one specific host a 5xx gets up to two more attempts with the same
					// request object; the second runs only if the first also answered 5xx.
					if ((request.getStatusCode() >= 500) && (this.baseUri.getHost().contains("yahoo.com")))
					{
						Logger.verbose("org.dmfs.dav.CalDav", "retrying");

						execute(request);
						if (request.getStatusCode() >= 500)
						{
							Logger.verbose("org.dmfs.dav.CalDav", "retrying");

							execute(request);
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DavException e) {
				e.printStackTrace();
			} catch (DavSyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void setIgnoredItemListener(IgnoredItemListener listener) {
		this.ignoredItemListener = listener;
	}
	
	/**
	 * Sends OPTIONS to baseUri and keeps the request for getHeader. Succeeds when the server
	 * advertises calendar or calendar-access plus DAV level 1 and allows PROPFIND; two specific
	 * hosts are accepted by narrower rules, one of them whatever the response.
	 */
	public final boolean isCalDavServer() throws IOException, DavException, DavSyntaxException {
		this.optionsRequest = new OptionsMethod(this.baseUri);
		boolean allowed = execute(this.optionsRequest);
		String path;
		// When the response passes isDavPath and the path has at least two slashes, OPTIONS is
		// repeated on the parent, and that answer replaces the first: /a/b/ resolves to /a/.
		if ((allowed) && (this.optionsRequest.isDavPath())) {

			Logger.info("org.dmfs.dav.CalDav", "no DAV headers found - checking for Zimbra 'shared resources bug'");

			path = this.baseUri.getRawPath();
			if ((path != null) && (path.indexOf("/") != path.lastIndexOf("/")))
			{
				URI parent = this.baseUri.resolve("..");
				this.optionsRequest = new OptionsMethod(parent);
				allowed = execute(this.optionsRequest);
				if (allowed) {
					Logger.info("org.dmfs.dav.CalDav", "Workaround for Zimbra 'shared resources bug' triggered!");
				}
			}
		}

		return (allowed) && (((this.optionsRequest.hasDavFeature("calendar")) || (this.optionsRequest.hasDavFeature("calendar-access"))) && (this.optionsRequest.hasDavFeature("1")) && (this.optionsRequest.isMethodAllowed("PROPFIND")) || ((this.optionsRequest.isMethodAllowed("PROPFIND")) && (this.optionsRequest.isMethodAllowed("REPORT")) && (this.optionsRequest.hasDavFeature("1")) && (this.baseUri.getHost().equals("sync.memotoo.com")) && (this.baseUri.getPath().contains("/calDAV/calendar/")))) || (this.baseUri.getHost().equals("msync.daum.net"));
	}

	/**
	 * Returns a map from href to display name for every calendar found, also filling calendarInfo,
	 * calendarColors and etags. The caller's list URL, ending in a slash, is tried before the
	 * built-in paths, and each home set found is then scanned one level deep. The steps below may
	 * also check the list URL itself or add a single default calendar.
	 */
	public final Map getCalendars(String inputCalendarListUrl) throws IOException, DavException, DavSyntaxException
	{
		String calendarListUrl = inputCalendarListUrl;
		List defaultPaths = new ArrayList(Arrays.asList(calDavPaths));
		if (!TextUtils.isEmpty(calendarListUrl)) {
			defaultPaths.add(0, calendarListUrl.endsWith("/") ? calendarListUrl : new StringBuilder(String.valueOf(calendarListUrl)).append("/").toString());
		}
		// Both are recreated before scanning because scanCollections writes into them; this also
		// limits resource-id de-duplication to one call.
		this.resourceIds = new HashSet();
		this.calendarInfo = new Bundle();
		Set calendarHomeUrls = discoverCalendarHomes(defaultPaths, calendarListUrl);
		if (calendarHomeUrls == null) {
			return null;
		}
		Map calendarUrls = new HashMap();
		boolean reportSelf = false;
		// With no home set the list URL is listed at depth 0, so only a calendar located exactly
		// there can be found.
		if (calendarHomeUrls.size() == 0)
		{
			calendarHomeUrls.add(calendarListUrl);
			reportSelf = true;
		}
		Iterator homeUrlIterator = calendarHomeUrls.iterator();
		while (homeUrlIterator.hasNext())
		{
			String url = (String)homeUrlIterator.next();
			scanCollections(url, calendarUrls, reportSelf, 1);
		}

		// look at the given url itself only if none of the calendars found so far is located below it
		boolean callByPassWorkaround = true;
		// Example: with list URL /dav/cal/ and a found calendar path /dav/cal/work/, the flag
		// turns false and the loop breaks; with only /other/work/ it stays true. An empty result
		// keeps it true, and a malformed href sets it false.
		for (String calendarUrl : (Set<String>)calendarUrls.keySet()) {
			try
			{
				callByPassWorkaround &= !new URI(calendarUrl).getRawPath().startsWith(calendarListUrl);
				if (callByPassWorkaround) {
					continue;
				}
			} catch (URISyntaxException e) {
				callByPassWorkaround = false;
			}

			break;
		}
		if (callByPassWorkaround)
		{
			Logger.verbose("org.dmfs.dav.CalDav", "additionally looking for calendar in " + calendarListUrl);
			Iterator it = null;
			try {
				 it = listCollections(calendarListUrl, 0);
			}
			catch(Exception e) {
				//
			}
		
			// Same calendar handling as in scanCollections, applied to the list URL's own depth-0
			// response; a duplicate resource-id skips only that response.
			if (it != null) {
				String url = calendarListUrl;
				while (it.hasNext())
				{
					DavResponse response = (DavResponse)it.next();
					ResourceTypeProperty resourcetype = (ResourceTypeProperty)response.getProperty("resourcetype");
					if (resourcetype == null) {
						continue;
					}
					Logger.verbose("org.dmfs.dav.CalDav", "resourcetypes " + TextUtils.join(" ", resourcetype.getPrivileges()));
					if (((resourcetype.hasPrivilege("DAV::collection")) || (resourcetype.hasPrivilege(":collection"))) && (resourcetype.hasPrivilege("urn:ietf:params:xml:ns:caldav:calendar"))) {

						Bundle calendarMap = new Bundle();
						String displayName = null;
						if (response.getProperty("displayname") != null)
						{
							displayName = ((UnknownProperty)response.getProperty("displayname")).getText();

							Logger.verbose("org.dmfs.dav.CalDav", "calendar found " + displayName);
						}
						String collectionUrl = response.getHref().toString();
						if (!url.endsWith("/")) {
							url = new StringBuilder(String.valueOf(url)).append("/").toString();
						}
						if (TextUtils.isEmpty(displayName))
						{
							String path = response.getHref().getPath();
							path = path.substring(0, path.length() + (path.endsWith("/") ? -1 : 0));
							displayName = path.substring(path.lastIndexOf("/") + 1);
						}
						UnknownProperty colorProp = (UnknownProperty)response.getProperty("calendar-color", "http://apple.com/ns/ical/");
						Integer color = null;

						if (colorProp != null)
						{
							Logger.verbose("org.dmfs.dav.CalDav", "calendar color " + colorProp.getText());

							color = parseColor(colorProp.getText());
							if (color != null) {
								calendarMap.putInt("color", color.intValue());
							}
						}
						this.calendarColors.put(collectionUrl, color);
						UnknownProperty etagProp = (UnknownProperty)response.getProperty("getetag");
						if (etagProp != null)
						{
							String etag = etagProp.getText();
							if (!TextUtils.isEmpty(etag)) {
								this.etags.put(collectionUrl, etag);
							}
						}
						SupportedCalendarComponentSetProperty componentsProp = (SupportedCalendarComponentSetProperty)response.getProperty(SupportedCalendarComponentSetProperty.getName(), "urn:ietf:params:xml:ns:caldav");
						if (componentsProp != null)
						{
							ArrayList componentList = new ArrayList();
							componentList.addAll(componentsProp.getComponents());
							calendarMap.putStringArrayList("components", componentList);
						}
						UnknownProperty resourceIdProp = (UnknownProperty)response.getProperty("resource-id");

						if ((resourceIdProp != null) && (!resourceIdProp.isEmpty()))
						{
							String resourceId = resourceIdProp.getText();
							if (!TextUtils.isEmpty(resourceId))
							{
								if (this.resourceIds.contains(resourceId))
								{
									Logger.info("org.dmfs.dav.CalDav", "skipping duplicate resource " + collectionUrl + " with ressource-id " + resourceId);

									continue;
								}
								Logger.info("org.dmfs.dav.CalDav", "adding resource-id " + resourceId + " for " + collectionUrl);
								this.resourceIds.add(resourceId);
							}
						}
						calendarMap.putString("displayname", displayName);
						this.calendarInfo.putBundle(collectionUrl, calendarMap);
						calendarUrls.put(collectionUrl, displayName);
					}
				}
				// calendarListUrl now ends in a slash if a calendar was found here, which the
				// OPTIONS request and default entry below use.
				calendarListUrl = url;
			}
		}
		
		// When nothing was found, a server whose OPTIONS answer advertises access-control,
		// calendar-access and DAV levels 1 to 3, allows PROPFIND and sends one specific Server
		// value gets a single assumed calendar named Calendar: the list URL, or /caldav/ when that
		// is empty or "/". That URL also replaces the inherited principals.
		if (calendarUrls.size() == 0)
		{
			this.optionsRequest = new OptionsMethod(this.baseUri.resolve(calendarListUrl));
			boolean allowed = execute(this.optionsRequest);
			// Only the first Server header is read, and it is trimmed before the comparison.
			List h = this.optionsRequest.getResponseHeaders("Server");
			String server = null;
			if (h != null) {

				server = ((Header)h.get(0)).getValue().trim();
			}
			if ((allowed) && (this.optionsRequest.hasDavFeature("access-control")) && (this.optionsRequest.hasDavFeature("calendar-access")) && (this.optionsRequest.hasDavFeature("1")) && (this.optionsRequest.hasDavFeature("2")) && (this.optionsRequest.hasDavFeature("3")) && ("Zarafa".equals(server)) && (this.optionsRequest.isMethodAllowed("PROPFIND")))
			{
				Logger.info("org.dmfs.dav.CalDav", "Zarafa 6.x 'unreported calendars' workaround triggered!");

				if ((TextUtils.isEmpty(calendarListUrl)) || ("/".equals(calendarListUrl))) {
					calendarListUrl = "/caldav/";
				}
				this.principals.clear();
				this.principals.add(calendarListUrl);
				calendarUrls.put(this.baseUri.resolve(calendarListUrl).toString(), "Calendar");
			}
		}
		return calendarUrls;
	}

	public final Set getCalendarUrls() {
		return this.calendarUrls;
	}

	/**
	 * Bundle built by the last getCalendars call; null before the first call.
	 */
	public final Bundle getCalendarInfo() {
		return this.calendarInfo;
	}

	public final Integer getCalendarColor(String collectionUrl) {
		return (Integer)this.calendarColors.get(collectionUrl);
	}

	/**
	 * Set through handleMoreToCome; nothing in this class clears it.
	 */
	public final boolean isLimitReached() {
		return this.limitReached;
	}

	/**
	 * Called when the server has more results than it returned, so the collection has to be synced again.
	 */
	static void handleMoreToCome(CalDavClient client) {
		client.limitReached = true;
	}

	public final boolean hasReport(String report) {
		return this.supportedReports.contains(report);
	}

	/**
	 * Clears the per-collection state, then reads supported reports and components, ctag, display
	 * name, sync-token, color and privileges of baseUri with a depth-0 PROPFIND handled by
	 * CalendarPropertyHandler. ctag, syncToken and the other cleared fields stay null unless the
	 * handler sets them.
	 */
	public final void refreshCalendarInfo() throws IOException, DavException, DavSyntaxException
	{
		PropFindMethod request = new PropFindMethod(this.baseUri);
		this.supportedReports.clear();
		this.filterUrls.clear();
		this.revision = null;
		this.etag = null;
		this.allowedNames = null;
		this.ctag = null;
		this.syncToken = null;
		request.setDepth(0);

		request.addProperty(DavProperty.create(SupportedReportSetProperty.getName()));
		request.addProperty(DavProperty.createProperty(SupportedCalendarComponentSetProperty.getName(), "urn:ietf:params:xml:ns:caldav"));
		request.addProperty(DavProperty.createProperty("getctag", "http://calendarserver.org/ns/"));
		request.addProperty(DavProperty.create("displayname"));
		request.addProperty(DavProperty.create("sync-token"));
		request.addProperty(DavProperty.createProperty("calendar-color", "http://apple.com/ns/ical/"));
		request.addProperty(DavProperty.create(CurrentUserPrivilegeSetProperty.getName()));

		Logger.verbose("org.dmfs.dav.CalDav", "getting calendar info");

		request.setPropertyFilter(new CalendarPropertyHandler(this));
		// Up to eight attempts: each failed execute repeats the same request, and the last status
		// code goes into the HttpStatusException; exceptions thrown by execute are not retried.
		int retries = 8;
		do
		  if (execute(request))
			  return;
		while (--retries != 0);
		throw new HttpStatusException(request.getStatusCode(), "get calendar info", request.getResponseBody());
	}
	
	/**
	 * True only when exactly one collection is filtered and that collection is url; an empty
	 * filter set gives false.
	 */
	public final boolean isSingleFiltered(String url)
	{
	    return (this.filterUrls.size() == 1 && this.filterUrls.contains(url));
	}
	
	public final String getCtag() {
		return this.ctag;
	}
	
	/**
	 * An empty filter set means no filtering, so every url passes.
	 */
	public final boolean isChangedOrUnfiltered(String url) {
		return (this.filterUrls.size() == 0) || (this.filterUrls.contains(url));
	}

	public final String getSyncToken() {
		return this.syncToken;
	}

	@Override
	public final boolean supports(String attribute) {
		return (this.allowedNames == null) || (this.allowedNames.size() == 0) || (this.allowedNames.contains(attribute));
	}

	public final Integer getRevision() {
		return this.revision;
	}
	
	/**
	 * Null or empty href is ignored; the result of execute is discarded, so a failed DELETE goes
	 * unreported unless execute throws.
	 */
	public final void deleteCalendar(String href) throws IOException, DavException, DavSyntaxException
	{
		if (!TextUtils.isEmpty(href))
		{
			DeleteMethod request = new DeleteMethod(this.baseUri.resolve(href));
			execute(request);
		}
	}
	
	public final String getCalendarEtag()
	{
		return this.etag;
	}
	
	/**
	 * Returns a calendar prefetched by addHrefs and removes it, so a second call for the same url
	 * goes to the server; otherwise it GETs url and parses the body. The unquoted etag is stored
	 * as the calendar name. Returns null for a failed GET, a failed parse or an exception while
	 * parsing, and the body is consumed whenever an entity exists.
	 */
	public final VCalendar fetchCalendar(String url) throws IOException, DavException, DavSyntaxException
	{
		VCalendar calendar = null;
		if (this.prefetchedCalendarsMap.containsKey(url))
		{
			calendar = (VCalendar)this.prefetchedCalendarsMap.get(url);
			this.prefetchedCalendarsMap.remove(url);
			checkItemComponent(calendar, url);
		} else {
			Logger.verbose("org.dmfs.dav.CalDav", "receiving calendar from url: " + url);
		
			GetMethod get = new GetMethod(this.baseUri.resolve(url));
			boolean success = execute(get);
			get.getStatusCode();
			if (success) {
				try
				{
					if (this.icalParser == null) {
						this.icalParser = new ContentLineReader(get.getContent(), "UTF-8", 29);
					} else {
						this.icalParser.setInputStream(get.getContent());
					}
					calendar = (VCalendar) ComponentFactory.createComponent(this.icalParser, 93);
					if (calendar != null)
					{
						calendar.setCalendarName(CodecUtils.unquote(get.getEtag()));
						get.getEntity().consumeContent();
						checkItemComponent(calendar, url);
						return calendar;
					}
				} catch (Exception e) {
					Logger.verbose("org.dmfs.dav.CalDav", " " + e.getMessage());
					e.printStackTrace();
				}
			}
			if (get.getEntity() != null) {
				get.getEntity().consumeContent();
			}
			calendar = null;
		}
		return calendar;
	}
	
	public final String getCalendarName(String collectionUrl) {
		return (String)this.calendarNames.get(collectionUrl);
	}

	public final Iterator getRemovedUrls() {
		return this.removedUrls.iterator();
	}

	public final String resolveUrl(String intermediateUrl) {
		return this.baseUri.resolve(intermediateUrl).toString();
	}

	public final Iterator getAddedUrls() {
		return this.addedUrls.iterator();
	}

	public final Iterator getChangedUrls() {
		return this.changedUrls.iterator();
	}

	/**
	 * Clears the sync result sets and flags a reset; queryMode is turned off, as on the
	 * sync-collection and PROPFIND paths.
	 */
	public final void resetSyncState()
	{
		this.addedUrls.clear();
		this.removedUrls.clear();
		this.changedUrls.clear();
		this.resetRequested = true;
	
		this.queryMode = false;
	}

	public final boolean wasDummyEtagUsed() {
		return this.dummyEtagUsed;
	}

	public final boolean isResetRequested() {
		return this.resetRequested;
	}

	public final boolean isQueryMode() {
		return this.queryMode;
	}
}
