/*
 * Runs the CalDAV and CardDAV clients against a local Radicale server, which the class starts once
 * and fills with two calendars and one address book. All tests share that server, so each works in
 * its own collection: discovery and the add-then-delete sync use cal1, and the fallback and
 * ignored-task case uses cal2. The sync checks follow a fixed order: refreshCalendarInfo for a
 * token, sync from it, read the added or removed URLs, then addHrefs before fetchCalendar. Two
 * more tests expect a DavException for a wrong password and a DavSyntaxException for a write on a
 * read-only client.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.android.listeners.IgnoredItemListener;
import org.dmfs.dav.errors.DavException;
import org.dmfs.dav.errors.DavSyntaxException;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.stubs.RadicaleServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The DAV client against a real Radicale with two calendars and one address book.
 */
@RunWith(HostTestRunner.class)
public class DavClientTest
{
	/**
	 * A one-event calendar with UID e1, stored as e1.ics in the first test; the content lines end
	 * in CRLF, as iCalendar requires.
	 */
	private final static String EVENT = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//dmfs//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\nDTSTAMP:20240101T000000Z\r\n"
		+ "DTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	/**
	 * A one-task calendar; once it has been fetched and recorded as ignored, the event sync in the
	 * second test is expected to skip it.
	 */
	private final static String TASK = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//dmfs//test//EN\r\nBEGIN:VTODO\r\nUID:t1\r\nDTSTAMP:20240101T000000Z\r\n"
		+ "SUMMARY:Task\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";

	/**
	 * Shared by all tests; it is started before the first test and stopped after the last.
	 */
	private static RadicaleServer server;


	@BeforeClass
	public static void startServer() throws Exception
	{
		server = RadicaleServer.start(false);
		// This colour comes back from getCalendarColor with full alpha added, so #ff0000 becomes
		// 0xffff0000.
		server.mkcalendar("test/cal1/", "Work", "#ff0000");
		server.mkcalendar("test/cal2/", "Home", "#00ff00");
		server.mkaddressbook("test/book/", "Contacts");
	}


	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}


	@Test
	public void discoversCollectionsAndSyncsAnEvent() throws Exception
	{
		CalDavClient discovery = new CalDavClient(server.url());
		discovery.setCredentials(RadicaleServer.USER, RadicaleServer.PASSWORD);
		// Discovery from the server root maps each calendar's full URL to its display name, so two
		// entries are expected.
		Map calendars = discovery.getCalendars("");
		assertEquals(2, calendars.size());
		assertEquals("Work", calendars.get(server.url() + "test/cal1/"));
		assertEquals("Home", calendars.get(server.url() + "test/cal2/"));
		assertEquals(Integer.valueOf(0xffff0000), discovery.getCalendarColor(server.url() + "test/cal1/"));

		CardDavClient books = new CardDavClient(server.url());
		books.setCredentials(RadicaleServer.USER, RadicaleServer.PASSWORD);
		assertEquals(Collections.singletonMap(server.url() + "test/book/", "Contacts"), books.findAddressBooks(""));

		CalDavClient calendar = new CalDavClient(server.url() + "test/cal1/");
		calendar.setCredentials(RadicaleServer.USER, RadicaleServer.PASSWORD);
		// Loads the collection's properties; the supported reports and the sync token read next
		// come from this call.
		calendar.refreshCalendarInfo();
		// sync-collection is among the supported reports
		assertTrue(calendar.hasReport("sync-collection"));
		String token = calendar.getSyncToken();

		VCalendar.registerComponent();
		VCalendar event = (VCalendar) ComponentFactory.createComponent(new ContentLineReader(new ByteArrayInputStream(EVENT.getBytes("UTF-8")), "UTF-8", 31),
			95);
		// Returns the ETag of the new resource, which is compared with the fetched item below.
		String etag = calendar.createCalendarItem("e1.ics", event);
		String href = server.url() + "test/cal1/e1.ics";

		// Syncing from the token taken before the create reports only the new item as added and
		// leaves a different token behind.
		calendar.sync(token, false, false);
		assertEquals(Arrays.asList(href), list(calendar.getAddedUrls()));
		String newToken = calendar.getSyncToken();
		assertNotEquals(token, newToken);

		// Registers the href and then fetches it; the test expects the fetched item to carry, as
		// its calendar name, the ETag returned by the create.
		calendar.addHrefs(Arrays.asList(href));
		VCalendar fetched = calendar.fetchCalendar(href);
		assertEquals(etag, fetched.getCalendarName());
		assertTrue(fetched.toString().contains("SUMMARY:Meeting"));

		calendar.deleteCalendar(href);
		// Syncing from the newer token should report only the deletion, so nothing is listed as
		// added.
		calendar.sync(newToken, false, false);
		// the deleted item is reported among the removed URLs
		assertEquals(Arrays.asList(href), list(calendar.getRemovedUrls()));
		assertEquals(0, list(calendar.getAddedUrls()).size());
	}


	@Test
	public void unknownTokenFallsBackToFullSyncAndTasksAreIgnoredInEventSync() throws Exception
	{
		// The task goes onto the server directly and not through the client, so the client has
		// never seen it.
		server.put("test/cal2/t1.ics", "text/calendar", TASK);
		String href = server.url() + "test/cal2/t1.ics";
		Account account = new Account("test", "org.dmfs.test");

		CalDavClient calendar = new CalDavClient(server.url() + "test/cal2/");
		calendar.setCredentials(RadicaleServer.USER, RadicaleServer.PASSWORD);
		// Records ignored items for this account under keys with the prefix ignored_; save,
		// further down, persists what the fetch recorded.
		IgnoredItemListener ignored = new IgnoredItemListener(RuntimeEnvironment.getApplication(), "ignored_", "com.android.calendar", account);
		calendar.setIgnoredItemListener(ignored);

		// the server doesn't know this token, the client falls back to a full sync
		calendar.sync("http://radicale.org/ns/sync/unknown", false, false);
		assertEquals(Arrays.asList(href), list(calendar.getAddedUrls()));
		// The client still holds a token after the fallback.
		assertNotEquals(null, calendar.getSyncToken());

		VCalendar.registerComponent();
		calendar.addHrefs(Arrays.asList(href));
		// Fetching the task is what makes the listener record it as ignored.
		calendar.fetchCalendar(href);
		ignored.save();

		// a task has no place in an event sync, it's skipped from now on
		calendar.setIgnoredItemListener(new IgnoredItemListener(RuntimeEnvironment.getApplication(), "ignored_", "com.android.calendar", account));
		// A fresh listener with the same prefix and account reads back the saved entry, so even a
		// sync from an empty token lists nothing as added.
		calendar.sync("", false, false);
		assertEquals(0, list(calendar.getAddedUrls()).size());
	}


	@Test(expected = DavException.class)
	public void wrongPasswordIsUnauthorized() throws Exception
	{
		CalDavClient client = new CalDavClient(server.url());
		client.setCredentials(RadicaleServer.USER, "wrong");
		// This is the first request, so it fails before any calendar is listed.
		client.getCalendars("");
	}


	@Test(expected = DavSyntaxException.class)
	public void readOnlyClientRefusesToWrite() throws Exception
	{
		CalDavClient client = new CalDavClient(server.url() + "test/cal1/");
		client.setCredentials(RadicaleServer.USER, RadicaleServer.PASSWORD);
		client.setReadOnly();
		// The resource does not exist on the server; the test only expects the write to be
		// refused.
		client.deleteCalendar(server.url() + "test/cal1/none.ics");
	}


	/**
	 * Drains the iterator into a list so the assertions can compare it with Arrays.asList; the
	 * iterator is used up afterwards.
	 */
	private static List list(Iterator iterator)
	{
		List result = new ArrayList();
		while (iterator.hasNext())
		{
			result.add(iterator.next());
		}
		return result;
	}
}
