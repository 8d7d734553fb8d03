package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.dmfs.tasks.TaskStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import external.android.provider.TaskContract;


/**
 * Task sync through the adapter the manifest's TaskSyncService creates, against Radicale and the tasks provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncAdapterTest
{
	private final static String CAL = "test/tasks/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final Account account = new Account("test", AuthenticatorHelper.getAccountType(context));
	private RadicaleServer server;
	private TaskSyncAdapter adapter;


	@Before
	public void setUp() throws Exception
	{
		ProviderStandIn.register();
		// the tasks app is installed
		ProviderInfo tasksApp = new ProviderInfo();
		tasksApp.authority = TaskContract.AUTHORITY;
		tasksApp.packageName = "org.dmfs.tasks";
		tasksApp.name = "TaskProvider";
		shadowOf(context.getPackageManager()).addOrUpdateProvider(tasksApp);

		server = RadicaleServer.start(false);
		server.mkcalendar(CAL, "Tasks", "#00ff00");

		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setUserData(account, "USER", RadicaleServer.USER);
		accountManager.setAuthToken(account, "password:", Obfuscators.INSTANCE.obfuscate(context, RadicaleServer.PASSWORD));
		TaskStore lists = new TaskStore(context, account.name, account.type);
		lists.addTaskList("Tasks", server.url() + CAL, 0xff00ff00, true);
		lists.commit();

		// the service keeps the first test's application for the process, each test has a new one
		Field field = TaskSyncService.class.getDeclaredField("syncAdapter");
		field.setAccessible(true);
		field.set(null, null);
		Robolectric.buildService(TaskSyncService.class).create();
		adapter = (TaskSyncAdapter) field.get(null);
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private boolean sync() throws Exception
	{
		return adapter.performSync(account, new Bundle(), TaskContract.AUTHORITY, AuthSchemeHandler.create(context, "password:"));
	}


	/**
	 * Returns the first column of the first row of the query, <code>null</code> if there is none.
	 */
	private String first(Uri uri, String column, String selection, String... args)
	{
		Cursor c = resolver.query(uri, new String[] { column }, selection, args, null);
		try
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			c.close();
		}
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
		assertEquals("1893837600000", first(TaskContract.CONTENT_URI, "due", "_id=?", id));
		assertEquals("1", first(TaskContract.CONTENT_URI, "priority", "_id=?", id));

		// a task completed locally is completed on the server
		ContentValues values = new ContentValues();
		values.put("status", 2);
		values.put("completed", 1893830000000L);
		values.put("_dirty", 1);
		resolver.update(TaskContract.CONTENT_URI, values, "_id=?", new String[] { id });
		assertTrue(sync());
		String ics = server.get(CAL + "t1.ics");
		assertTrue(ics, ics.contains("STATUS:COMPLETED"));
		assertTrue(ics, ics.contains("COMPLETED:20300105T075320Z"));
		assertEquals("0", first(TaskContract.CONTENT_URI, "_dirty", "_id=?", id));

		// a new local task is uploaded
		values = new ContentValues();
		values.put("list_id", first(TaskContract.TASK_LISTS_URI, "_id", null));
		values.put("title", "Local task");
		values.put("_dirty", 1);
		values.put("_deleted", 0);
		String localId = resolver.insert(TaskContract.CONTENT_URI, values).getLastPathSegment();
		assertTrue(sync());
		String url = first(TaskContract.CONTENT_URI, "_sync_id", "_id=?", localId);
		ics = server.get(url.substring(server.url().length()));
		assertTrue(ics, ics.contains("SUMMARY:Local task"));

		// a local deletion reaches the server, a deletion on the server reaches the provider
		values = new ContentValues();
		values.put("_deleted", 1);
		resolver.update(TaskContract.CONTENT_URI, values, "_id=?", new String[] { localId });
		assertEquals(200, server.request("DELETE", CAL + "t1.ics", "text/plain", null));
		assertTrue(sync());
		assertNull(server.get(url.substring(server.url().length())));
		assertNull(first(TaskContract.CONTENT_URI, "_id", "_id=?", localId));
		assertNull(first(TaskContract.CONTENT_URI, "_id", "_id=?", id));
	}
}
