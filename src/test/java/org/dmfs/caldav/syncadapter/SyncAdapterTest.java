package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.dmfs.caldav.syncadapter.SyncTests.first;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.dav.errors.DavException;
import org.dmfs.entities.EventStore;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;


/**
 * Calendar sync through the adapter the manifest's SyncService creates, against Radicale and the calendar provider stand-in.
 */
@RunWith(HostTestRunner.class)
public class SyncAdapterTest
{
	/**
	 * Collection path relative to the server's base URL. Prefixed with server.url() it is the
	 * calendar's sync URL; followed by a file name it is the resource path for put, get and
	 * request.
	 */
	private final static String CAL = "test/cal/";

	/**
	 * These fields are built anew for each test instance, so every test sees the application
	 * Robolectric prepared for it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private Account account;
	private RadicaleServer server;
	private SyncAdapter adapter;


	@Before
	public void setUp() throws Exception
	{
		ProviderStandIn.register();
		server = RadicaleServer.start(false);
		// Creates the collection that the local calendar below points at.
		server.mkcalendar(CAL, "Work", "#ff0000");

		account = SyncTests.addAccount(context);
		EventStore store = new EventStore(context, account.name, account.type);
		// The calendar's URL is the full collection URL, which is the prefix of every event
		// _SYNC_ID asserted below.
		store.addCalendar("Work", server.url() + CAL, 0xff0000ff, true);
		store.commit();
		// createAdapter clears the service's static adapter first, so this adapter is built with
		// the current test's application rather than an earlier one.
		adapter = (SyncAdapter) SyncTests.createAdapter(SyncService.class);
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private boolean sync() throws Exception
	{
		return adapter.performSync(account, new Bundle(), CalendarContract.AUTHORITY, AuthSchemeHandler.create(context, "password:"));
	}


	private static String event(String uid, String summary, String start, String end)
	{
		// Builds one VEVENT with CRLF line ends and a display alarm 15 minutes before the start,
		// which the sync turns into a 15-minute reminder row; start and end must be UTC DATE-TIME
		// values.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:" + start
			+ "\r\nDTEND:" + end + "\r\nSUMMARY:" + summary + "\r\nBEGIN:VALARM\r\nACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\n"
			+ "END:VEVENT\r\nEND:VCALENDAR\r\n";
	}


	@Test
	public void eventsGoBothWays() throws Exception
	{
		// Truncates now to the whole hour and adds a day (3600000 ms per hour), e.g. 10:37 becomes
		// 10:00 on the next day, so DTSTART has no sub-hour part and compares exactly with the
		// stored millisecond value.
		long start = System.currentTimeMillis() / 3600000 * 3600000 + 24 * 3600000;
		android.text.format.Time time = new android.text.format.Time("UTC");
		time.set(start);
		// RFC 2445 basic form in UTC; the end is one hour later.
		String dtstart = time.format2445() + "Z";
		time.set(start + 3600000);
		String dtend = time.format2445() + "Z";
		server.put(CAL + "e1.ics", "text/calendar", event("e1", "Meeting", dtstart, dtend));

		assertTrue(sync());

		// the event with its reminder
		String id = first(Events.CONTENT_URI, Events._ID, Events.TITLE + "=?", "Meeting");
		// _SYNC_ID holds the absolute resource URL, not just the file name.
		assertEquals(server.url() + CAL + "e1.ics", first(Events.CONTENT_URI, Events._SYNC_ID, Events._ID + "=?", id));
		// The ICS start, converted back to epoch milliseconds, must equal the value it was
		// formatted from.
		assertEquals(Long.toString(start), first(Events.CONTENT_URI, Events.DTSTART, Events._ID + "=?", id));
		// TRIGGER:-PT15M has become a reminder of 15 minutes.
		assertEquals("15", first(Reminders.CONTENT_URI, Reminders.MINUTES, Reminders.EVENT_ID + "=?", id));
		assertEquals("Work", first(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME, null));

		// a local change reaches the server
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, "Changed");
		// DIRTY=1 flags the row as changed locally so the next sync uploads it.
		values.put(Events.DIRTY, 1);
		resolver.update(Events.CONTENT_URI, values, Events._ID + "=?", new String[] { id });
		assertTrue(sync());
		String ics = server.get(CAL + "e1.ics");
		assertTrue(ics, ics.contains("SUMMARY:Changed"));
		// The reminder that came from the server is written back with the changed event, not
		// dropped.
		assertTrue(ics, ics.contains("TRIGGER:-PT15M"));

		// a new local event is uploaded
		values = new ContentValues();
		// The only calendar row is the one setUp added.
		values.put(Events.CALENDAR_ID, first(Calendars.CONTENT_URI, Calendars._ID, null));
		values.put(Events.TITLE, "Local");
		values.put(Events.DTSTART, start);
		values.put(Events.DTEND, start + 7200000);
		values.put(Events.EVENT_TIMEZONE, "UTC");
		values.put(Events.ALL_DAY, 0);
		values.put(Events.DIRTY, 1);
		values.put(Events.DELETED, 0);
		// The URI returned by insert ends with the new row id.
		String localId = resolver.insert(Events.CONTENT_URI, values).getLastPathSegment();
		assertTrue(sync());
		// The adapter picks the new resource's URL and stores it in _SYNC_ID; cutting off the base
		// URL gives the path that server.get takes.
		String url = first(Events.CONTENT_URI, Events._SYNC_ID, Events._ID + "=?", localId);
		ics = server.get(url.substring(server.url().length()));
		assertTrue(ics, ics.contains("SUMMARY:Local"));

		// a local deletion reaches the server, a deletion on the server reaches the provider
		values = new ContentValues();
		// DELETED=1 marks the local row for deletion on the server, while e1 is removed on the
		// server side, so one sync has to carry a change in each direction.
		values.put(Events.DELETED, 1);
		resolver.update(Events.CONTENT_URI, values, Events._ID + "=?", new String[] { localId });
		assertEquals(200, server.request("DELETE", CAL + "e1.ics", "text/plain", null));
		assertTrue(sync());
		// server.get returns null for a missing resource, so the uploaded file is gone.
		assertNull(server.get(url.substring(server.url().length())));
		assertNull(first(Events.CONTENT_URI, Events._ID, Events._ID + "=?", localId));
		// Both rows have left the provider: the local one after its server delete, the synced one
		// because its resource vanished.
		assertNull(first(Events.CONTENT_URI, Events._ID, Events._ID + "=?", id));
	}


	@Test
	public void recurringEventWithExceptionAndAttendees() throws Exception
	{
		// This account user data turns attendee sync on for the test.
		AccountManager.get(context).setUserData(account, "sync_attendees", "true");
		// One resource holds the master VEVENT with RRULE and attendees, plus an exception with
		// the same UID r1 whose RECURRENCE-ID names the second occurrence and whose start moves
		// two hours later.
		server.put(CAL + "r1.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:r1\r\n"
			+ "DTSTAMP:20240101T000000Z\r\nDTSTART:20300105T100000Z\r\nDTEND:20300105T110000Z\r\nRRULE:FREQ=DAILY;COUNT=3\r\nSUMMARY:Daily\r\n"
			+ "ORGANIZER:mailto:boss@example.com\r\nATTENDEE;CN=Alice;PARTSTAT=ACCEPTED:mailto:alice@example.com\r\nEND:VEVENT\r\n"
			+ "BEGIN:VEVENT\r\nUID:r1\r\nDTSTAMP:20240101T000000Z\r\nRECURRENCE-ID:20300106T100000Z\r\nDTSTART:20300106T120000Z\r\n"
			+ "DTEND:20300106T130000Z\r\nSUMMARY:Moved\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");

		assertTrue(sync());

		// the master event recurs with a duration, the exception refers to it and to the instance it replaces
		String master = first(Events.CONTENT_URI, Events._ID, Events.TITLE + "=?", "Daily");
		assertEquals("FREQ=DAILY;COUNT=3", first(Events.CONTENT_URI, Events.RRULE, Events._ID + "=?", master));
		// The recurring master keeps its length as DURATION instead of DTEND: DTEND minus DTSTART
		// is one hour, stored as P3600S, so DTEND is null.
		assertEquals("P3600S", first(Events.CONTENT_URI, Events.DURATION, Events._ID + "=?", master));
		assertNull(first(Events.CONTENT_URI, Events.DTEND, Events._ID + "=?", master));
		// The exception points at its master through the master's resource URL.
		assertEquals(server.url() + CAL + "r1.ics", first(Events.CONTENT_URI, Events.ORIGINAL_SYNC_ID, Events.TITLE + "=?", "Moved"));
		// RECURRENCE-ID in epoch ms: the master starts at 1893837600000 and the replaced
		// occurrence is one day (86400000 ms) later, at 1893924000000.
		assertEquals("1893924000000", first(Events.CONTENT_URI, Events.ORIGINAL_INSTANCE_TIME, Events.TITLE + "=?", "Moved"));
		assertEquals("alice@example.com", first(Attendees.CONTENT_URI, Attendees.ATTENDEE_EMAIL, Attendees.EVENT_ID + "=?", master));
		// PARTSTAT=ACCEPTED maps to ATTENDEE_STATUS_ACCEPTED, which is 1.
		assertEquals("1", first(Attendees.CONTENT_URI, Attendees.ATTENDEE_STATUS, Attendees.EVENT_ID + "=?", master));

		// a changed exception uploads the whole resource
		ContentValues values = new ContentValues();
		values.put(Events.TITLE, "Moved again");
		values.put(Events.DIRTY, 1);
		// Selecting by title touches only the exception row, so the master stays unchanged.
		resolver.update(Events.CONTENT_URI, values, Events.TITLE + "=?", new String[] { "Moved" });
		assertTrue(sync());
		// The whole resource comes back: master, attendee and exception in one file.
		String ics = server.get(CAL + "r1.ics");
		assertTrue(ics, ics.contains("SUMMARY:Moved again"));
		assertTrue(ics, ics.contains("RRULE:FREQ=DAILY;COUNT=3"));
		assertTrue(ics, ics.contains("CN=Alice"));
		// The stored P3600S is written back as PT1H.
		assertTrue(ics, ics.contains("DURATION:PT1H"));
	}


	@Test
	public void aFourWeekReminderIsUploaded() throws Exception
	{
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, first(Calendars.CONTENT_URI, Calendars._ID, null));
		values.put(Events.TITLE, "Local");
		// Start and end are one hour (3600000 ms) apart in epoch milliseconds.
		values.put(Events.DTSTART, 1893837600000L);
		values.put(Events.DTEND, 1893841200000L);
		values.put(Events.EVENT_TIMEZONE, "UTC");
		values.put(Events.DIRTY, 1);
		values.put(Events.DELETED, 0);
		String id = resolver.insert(Events.CONTENT_URI, values).getLastPathSegment();
		values = new ContentValues();
		values.put(Reminders.EVENT_ID, id);
		// 4*7*24*60 = 40320 minutes, exactly 28 days, which is expected in the day form -P28D.
		values.put(Reminders.MINUTES, 4 * 7 * 24 * 60);
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		// The reminder is added before the first sync, so it is uploaded together with its new
		// event.
		resolver.insert(Reminders.CONTENT_URI, values);

		assertTrue(sync());
		String url = first(Events.CONTENT_URI, Events._SYNC_ID, Events._ID + "=?", id);
		String ics = server.get(url.substring(server.url().length()));
		assertTrue(ics, ics.contains("TRIGGER:-P28D"));
	}


	@Test
	public void wrongPasswordFailsTheSync() throws Exception
	{
		AccountManager.get(context).setAuthToken(account, "password:", Obfuscators.INSTANCE.obfuscate(context, "wrong"));
		try
		{
			// performSync must throw; if it returns normally, the test fails.
			sync();
			fail("synced with a wrong password");
		}
		catch (DavException e)
		{
			// onPerformSync turns this into the password notification
		}
	}


	@Test
	public void onPerformSyncStopsAtTheDeviceCheck() throws Exception
	{
		// A resource waits on the server, so an empty provider afterwards shows that no sync ran.
		server.put(CAL + "e1.ics", "text/calendar", event("e1", "Meeting", "20300105T100000Z", "20300105T110000Z"));

		// Goes through onPerformSync with a null provider client, the entry point the system
		// calls, which stops at the device check before any event is read.
		adapter.onPerformSync(account, new Bundle(), CalendarContract.AUTHORITY, null, new SyncResult());

		assertNull(first(Events.CONTENT_URI, Events._ID, null));
		boolean invalidDevice = false;
		// Every posted notification counts: each contentIntent's saved intent is checked for the
		// message extra, and the results are OR-ed so their order does not matter.
		for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
		{
			invalidDevice |= "not syncing - invalid device".equals(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(
				"org.dmfs.bugNotifications.MESSAGE"));
		}
		assertTrue(invalidDevice);
	}
}
