package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.dmfs.caldav.syncadapter.SyncTests.first;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.dmfs.tasks.TaskStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import external.android.provider.TaskContract;


/**
 * Task sync through the adapter the manifest's TaskSyncService creates, against Radicale and the tasks provider stand-in.
 */
@RunWith(HostTestRunner.class)
public class TaskSyncAdapterTest
{
	/**
	 * Collection path relative to the server's base URL, shared by the task list URL and the
	 * resource paths.
	 */
	private final static String CAL = "test/tasks/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private Account account;
	private RadicaleServer server;
	private TaskSyncAdapter adapter;


	@Before
	public void setUp() throws Exception
	{
		ProviderStandIn.register();
		server = RadicaleServer.start(false);
		// The local task list below points at this collection.
		server.mkcalendar(CAL, "Tasks", "#00ff00");

		account = SyncTests.addAccount(context);
		TaskStore lists = new TaskStore(context, account.name, account.type);
		lists.addTaskList("Tasks", server.url() + CAL, 0xff00ff00, true);
		lists.commit();
		adapter = (TaskSyncAdapter) SyncTests.createAdapter(TaskSyncService.class);
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private boolean sync() throws Exception
	{
		// Syncs the tasks authority with the password scheme under which the account's token is
		// stored.
		return adapter.performSync(account, new Bundle(), TaskContract.AUTHORITY, AuthSchemeHandler.create(context, "password:"));
	}


	@Test
	public void tasksGoBothWays() throws Exception
	{
		server.put(CAL + "t1.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:t1\r\n"
			+ "DTSTAMP:20240101T000000Z\r\nDUE:20300105T100000Z\r\nPRIORITY:1\r\nSUMMARY:Buy milk\r\nSTATUS:NEEDS-ACTION\r\nEND:VTODO\r\nEND:VCALENDAR\r\n");

		assertTrue(sync());

		// the task with its values
		String id = first(TaskContract.CONTENT_URI, "_id", "title=?", "Buy milk");
		assertEquals(server.url() + CAL + "t1.ics", first(TaskContract.CONTENT_URI, "_sync_id", "_id=?", id));
		// DUE in epoch ms: 1893837600000 is the same instant as the DUE value, 10:00 UTC.
		assertEquals("1893837600000", first(TaskContract.CONTENT_URI, "due", "_id=?", id));
		// PRIORITY:1 is stored unchanged.
		assertEquals("1", first(TaskContract.CONTENT_URI, "priority", "_id=?", id));

		// a task changed on the server replaces its row
		server.put(CAL + "t1.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:t1\r\n"
			+ "DTSTAMP:20240102T000000Z\r\nSUMMARY:Buy milk\r\nSTATUS:IN-PROCESS\r\nPERCENT-COMPLETE:40\r\nEND:VTODO\r\nEND:VCALENDAR\r\n");
		assertTrue(sync());
		// With count(*) as the projection the query returns the number of matching rows; "1" shows
		// that the changed resource replaced the old row rather than adding a second one.
		assertEquals("1", first(TaskContract.CONTENT_URI, "count(*)", "title=?", "Buy milk"));
		// The row may have a new id after the replacement, so it is read again.
		id = first(TaskContract.CONTENT_URI, "_id", "title=?", "Buy milk");
		assertEquals("40", first(TaskContract.CONTENT_URI, "percent_complete", "_id=?", id));

		// a task completed locally is completed on the server
		ContentValues values = new ContentValues();
		// Status 2 is the value the test expects to come out as STATUS:COMPLETED.
		values.put("status", 2);
		// 1893830000000 is 7600 s before 1893837600000 (10:00:00 UTC), so it is written as
		// 07:53:20 UTC.
		values.put("completed", 1893830000000L);
		values.put("_dirty", 1);
		resolver.update(TaskContract.CONTENT_URI, values, "_id=?", new String[] { id });
		assertTrue(sync());
		String ics = server.get(CAL + "t1.ics");
		assertTrue(ics, ics.contains("STATUS:COMPLETED"));
		assertTrue(ics, ics.contains("COMPLETED:20300105T075320Z"));
		// A successful upload clears the dirty flag.
		assertEquals("0", first(TaskContract.CONTENT_URI, "_dirty", "_id=?", id));

		// a new local task is uploaded
		values = new ContentValues();
		// The only task list is the one setUp added.
		values.put("list_id", first(TaskContract.TASK_LISTS_URI, "_id", null));
		values.put("title", "Local task");
		values.put("_dirty", 1);
		values.put("_deleted", 0);
		String localId = resolver.insert(TaskContract.CONTENT_URI, values).getLastPathSegment();
		assertTrue(sync());
		// The adapter chose the new resource's URL; cutting off the base URL gives the path for
		// server.get.
		String url = first(TaskContract.CONTENT_URI, "_sync_id", "_id=?", localId);
		ics = server.get(url.substring(server.url().length()));
		assertTrue(ics, ics.contains("SUMMARY:Local task"));

		// a local deletion reaches the server, a deletion on the server reaches the provider
		values = new ContentValues();
		values.put("_deleted", 1);
		// Marks the local task deleted while the server loses t1, so one sync carries a change in
		// each direction.
		resolver.update(TaskContract.CONTENT_URI, values, "_id=?", new String[] { localId });
		assertEquals(200, server.request("DELETE", CAL + "t1.ics", "text/plain", null));
		assertTrue(sync());
		assertNull(server.get(url.substring(server.url().length())));
		assertNull(first(TaskContract.CONTENT_URI, "_id", "_id=?", localId));
		assertNull(first(TaskContract.CONTENT_URI, "_id", "_id=?", id));
	}


	@Test
	public void allDayInstanceKeepsItsOriginalAllDayFlag() throws Exception
	{
		// A recurring all-day VTODO plus an exception whose RECURRENCE-ID is a DATE and whose own
		// start moves one day later.
		server.put(CAL + "r1.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VTODO\r\nUID:r1\r\n"
			+ "DTSTAMP:20240101T000000Z\r\nDTSTART;VALUE=DATE:20300105\r\nRRULE:FREQ=DAILY;COUNT=3\r\nSUMMARY:Daily\r\nEND:VTODO\r\n"
			+ "BEGIN:VTODO\r\nUID:r1\r\nDTSTAMP:20240101T000000Z\r\nRECURRENCE-ID;VALUE=DATE:20300106\r\nDTSTART;VALUE=DATE:20300107\r\n"
			+ "SUMMARY:Moved\r\nEND:VTODO\r\nEND:VCALENDAR\r\n");

		assertTrue(sync());
		// The replaced instance was all-day because its RECURRENCE-ID has VALUE=DATE, and that
		// flag is stored as 1.
		assertEquals("1", first(TaskContract.CONTENT_URI, "original_instance_allday", "title=?", "Moved"));
	}
}
