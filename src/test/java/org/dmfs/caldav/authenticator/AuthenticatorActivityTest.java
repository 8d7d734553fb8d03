/*
 * Drives the password setup of CalDAV accounts against a local RadicaleServer that is started once
 * for the class with the calendars Work and Home. ProviderStandIn is registered before each test.
 * The helpers fill in the setup screen and call SetupSteps.settle to wait for the discovery
 * thread. They then answer the calendar selection and the account name screens, in that order.
 * setUpAccount, contextItem and waitFor are public so that other tests reuse them. The tests cover
 * a full setup, a TLS server whose certificate the user accepts, the message each mistake shows, a
 * failed re-login and the password query.
 */
package org.dmfs.caldav.authenticator;

import static org.dmfs.caldav.syncadapter.SyncTests.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.SetupSteps;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.caldav.lib.StringIds;
import org.dmfs.caldav.lib.ViewIds;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.caldav.syncadapter.SyncService;
import org.dmfs.caldav.syncadapter.SyncTests;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.TextView;


/**
 * The password setup of a CalDAV account against Radicale, from the setup screen to the next steps.
 */
@RunWith(HostTestRunner.class)
public class AuthenticatorActivityTest
{
	/**
	 * Shared by every test in the class: created in startServer with calendars under test/, and
	 * stopped only after the last test.
	 */
	private static RadicaleServer server;


	@BeforeClass
	public static void startServer() throws Exception
	{
		server = RadicaleServer.start(false);
		server.mkcalendar("test/work/", "Work", "#ff0000");
		server.mkcalendar("test/home/", "Home", "#00ff00");
	}


	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}


	@Before
	public void registerProviders()
	{
		ProviderStandIn.register();
	}


	/**
	 * Opens the setup screen as AuthenticatorHelper does, fills it in, clicks OK and waits for the discovery.
	 */
	private static AuthenticatorActivity login(String url, String password) throws Exception
	{
		// The intent carries only the scheme URI "password:"; url, username and password come from
		// the fields filled in below.
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, new Intent().setData(Uri.parse("password:"))).setup()
			.get();
		((EditText) activity.findViewById(ViewIds.url)).setText(url);
		((EditText) activity.findViewById(ViewIds.username)).setText(RadicaleServer.USER);
		((EditText) activity.findViewById(ViewIds.password)).setText(password);
		activity.onOkClick(null);
		// onOkClick starts the discovery on activity.loginThread. settle joins that thread and any
		// thread that replaces it, running the main looper's posts in between. So on return, the
		// next screen has been started or an error dialog is showing.
		SetupSteps.settle(() -> activity.loginThread);
		return activity;
	}


	/**
	 * Sets up an account for the server's calendars, with what the user does on the calendar selection, and returns it.
	 */
	public static Account setUpAccount(String url, Consumer<MultiselectActivity> user) throws Exception
	{
		AuthenticatorActivity activity = login(url, RadicaleServer.PASSWORD);
		// The order matters: the calendar selection is started first, and the account name screen
		// only after its result is handed back.
		SetupSteps.answer(activity, MultiselectActivity.class, user);
		SetupSteps.answer(activity, GetAccountNameActivity.class, getName -> getName.onOkClick(null));
		// The account is rebuilt rather than read back. It matches only if the name accepted
		// unchanged on the name screen is USER, "@" and the host 127.0.0.1.
		return new Account(RadicaleServer.USER + "@127.0.0.1", AuthenticatorHelper.getAccountType(activity));
	}


	/**
	 * Picks the context menu item with the given id on the given row, as a long press does.
	 */
	public static void contextItem(Activity activity, int id, final int row)
	{
		// The anonymous RoboMenuItem supplies an AdapterContextMenuInfo with a null view and with
		// position and id both set to row, so a handler reading either value sees the chosen row.
		activity.onContextItemSelected(new RoboMenuItem(id)
		{
			@Override
			public ContextMenuInfo getMenuInfo()
			{
				return new AdapterContextMenuInfo(null, row, row);
			}
		});
	}


	private static void assertMessage(int messageId)
	{
		// Only the latest alert dialog is compared, so this checks the dialog opened by the most
		// recent action.
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}


	@Test
	public void setupAddsTheAccountWithItsCalendars() throws Exception
	{
		// the user renames Work (the second row, by name) to Office
		Account account = setUpAccount(server.url(), multiselect -> {
			// Item id 2 on row 1: rows are ordered by name (Home, Work), so row 1 is Work.
			contextItem(multiselect, 2, 1);
			AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(rename).getView()).setText("Office");
			rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// onNextClick ends the selection; SetupSteps.answer then hands its result intent back
			// to the setup activity.
			multiselect.onNextClick(null);
		});

		Context context = RuntimeEnvironment.getApplication();
		AccountManager accountManager = AccountManager.get(context);
		// Index 0 is checked, so this relies on the setup having added exactly this one account of
		// the type.
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		// the read-write box was left ticked
		assertEquals("false", accountManager.getUserData(account, "RO"));
		// HOST keeps the server URL exactly as it was typed on the setup screen.
		assertEquals(server.url(), accountManager.getUserData(account, "HOST"));

		// Sorted by display name so that Home comes before Office, whatever order the rows were
		// inserted in.
		Cursor calendars = context.getContentResolver().query(Calendars.CONTENT_URI,
			new String[] { Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars._SYNC_ID, Calendars.ACCOUNT_NAME }, null, null,
			Calendars.CALENDAR_DISPLAY_NAME);
		assertEquals(2, calendars.getCount());
		calendars.moveToFirst();
		assertEquals("Home", calendars.getString(0));
		// The colour "#00ff00" is stored with full alpha, giving 0xff00ff00; the literal is the
		// same signed int that getInt returns.
		assertEquals(0xff00ff00, calendars.getInt(1));
		// The sync id is the calendar's full collection URL, for example the server URL followed
		// by "test/home/".
		assertEquals(server.url() + "test/home/", calendars.getString(2));
		assertEquals(account.name, calendars.getString(3));
		calendars.moveToNext();
		assertEquals("Office", calendars.getString(0));
		// The renamed calendar keeps Work's colour: "#ff0000" with full alpha gives 0xffff0000, so
		// only its display name changed.
		assertEquals(0xffff0000, calendars.getInt(1));
		calendars.close();

		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		assertEquals(1, ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY));
		assertEquals(NextStepsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent()
			.getClassName());
	}


	@Test
	public void setupAcceptsAnUntrustedCertificateAndTheAccountSyncsWithIt() throws Exception
	{
		// Its own TLS server for this test only, stopped in the finally block even when an
		// assertion fails.
		RadicaleServer tls = RadicaleServer.startTls();
		try
		{
			// BASIC_ISO_DATE gives yyyyMMdd for tomorrow in UTC, so the event lies after the
			// current day whenever the test runs.
			String day = LocalDate.now(ZoneOffset.UTC).plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
			tls.mkcalendar("test/secure/", "Secure", "#0000ff");
			tls.put("test/secure/e1.ics", "text/calendar", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\n"
				+ "DTSTAMP:20240101T000000Z\r\nDTSTART:" + day + "T100000Z\r\nDTEND:" + day + "T110000Z\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
			// Here the discovery stops at a certificate dialog instead of reaching the calendar
			// selection.
			AuthenticatorActivity activity = login(tls.url(), RadicaleServer.PASSWORD);

			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			// The message is also passed as the assertion text, so a failure prints what the
			// dialog really said.
			assertTrue(message, message.contains("Server: localhost\n\nIssuer: localhost\n\nSHA-1 fingerprint: "));
			// Accepting lets the setup go on; settle is called again so that it waits for whatever
			// thread then holds loginThread.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			SetupSteps.settle(() -> activity.loginThread);
			SetupSteps.answer(activity, MultiselectActivity.class, multiselect -> multiselect.onNextClick(null));
			SetupSteps.answer(activity, GetAccountNameActivity.class, getName -> getName.onOkClick(null));

			// The TLS server's URL uses localhost, so the account name ends in @localhost rather
			// than @127.0.0.1.
			Account account = new Account(RadicaleServer.USER + "@localhost", AuthenticatorHelper.getAccountType(activity));
			// A non-null CERT entry shows that the accepted certificate was stored with the
			// account.
			assertNotNull(AccountManager.get(activity).getUserData(account, "CERT"));
			assertEquals("Secure", first(Calendars.CONTENT_URI, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME + "=?", account.name));
			// A sync run through the account's own adapter, using a password-scheme handler, must
			// succeed with the stored certificate. Its event row then carries the full URL of
			// e1.ics as its sync id.
			assertTrue(((SyncAdapter) SyncTests.createAdapter(SyncService.class)).performSync(account, new Bundle(), CalendarContract.AUTHORITY,
				AuthSchemeHandler.create(activity, "password:")));
			assertEquals(tls.url() + "test/secure/e1.ics", first(Events.CONTENT_URI, Events._SYNC_ID, Events.TITLE + "=?", "Meeting"));
		}
		finally
		{
			tls.stop();
		}
	}


	@Test
	public void mistakesShowTheCodesMessages() throws Exception
	{
		// The space in the host makes the address invalid before any request is made.
		login("http://no host", "x");
		assertMessage(StringIds.error_invalid_url);

		// an address whose host can't be found shows it while the user types
		AuthenticatorActivity typing = Robolectric.buildActivity(AuthenticatorActivity.class, new Intent().setData(Uri.parse("password:"))).setup()
			.get();
		((EditText) typing.findViewById(ViewIds.url)).setText("http://unknown.invalid/");
		// Advances the main looper's clock by two seconds so that anything scheduled after the
		// typing can start; its answer may come later, which is why waitFor is needed below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TextView message = (TextView) typing.findViewById(ViewIds.message);
		waitFor(() -> message.getText().length() > 0);
		assertEquals(typing.getString(StringIds.host_not_found), message.getText().toString());

		login(server.url(), "wrong");
		assertMessage(StringIds.error_authentication);

		// A second server without calendars, so a correct login still finds none.
		RadicaleServer empty = RadicaleServer.start(false);
		try
		{
			login(empty.url(), RadicaleServer.PASSWORD);
			assertMessage(StringIds.error_no_calendars);
		}
		finally
		{
			empty.stop();
		}

		String accountType = AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication());
		// An existing account named "taken" makes the name screen refuse that name.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(new Account("taken", accountType), null, null);
		GetAccountNameActivity getName = Robolectric.buildActivity(GetAccountNameActivity.class,
			new Intent().putExtra("aname", "taken").putExtra("atype", accountType)).setup().get();
		getName.onOkClick(null);
		assertMessage(StringIds.account_name_exists);
	}


	@Test
	public void reLoginWithAWrongPasswordKeepsTheStoredOne() throws Exception
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("relogin", AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication()));
		accountManager.addAccountExplicitly(account, "stored", null);

		// The accountname extra makes this a re-login of an existing account: url and username
		// come from the extras, and only the password is typed.
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class,
			new Intent().setData(Uri.parse("password:")).putExtra("accountname", account.name).putExtra("url", server.url())
				.putExtra("username", RadicaleServer.USER)).setup().get();
		((EditText) activity.findViewById(ViewIds.password)).setText("wrong");
		activity.onOkClick(null);
		SetupSteps.settle(() -> activity.loginThread);
		assertMessage(StringIds.error_authentication);
		// The failed attempt must leave the password stored earlier untouched.
		assertEquals("stored", accountManager.getPassword(account));
	}


	@Test
	public void passwordQueryChecksAndStoresTheNewPassword() throws Exception
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("query", AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication()));
		// The account starts with a null password; USER and URL tell the query which server and
		// calendar to check against.
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setUserData(account, "USER", RadicaleServer.USER);
		accountManager.setUserData(account, "URL", server.url() + "test/work/");

		PasswordQueryActivity query = Robolectric.buildActivity(PasswordQueryActivity.class, new Intent().putExtra("account", account)).setup().get();
		// OK with an empty field only shows the empty-password message.
		query.onOkClick(null);
		assertMessage(org.dmfs.dialogtoolbox.DialogToolboxStrings.emptyPasswordMessage);

		((EditText) query.findViewById(org.dmfs.dialogtoolbox.DialogToolboxIds.password)).setText(RadicaleServer.PASSWORD);
		query.onOkClick(null);
		// The check of the typed password completes asynchronously, so the test polls until the
		// query finishes.
		waitFor(query::isFinishing);
		// What is stored is the string form of a UserCredentialsSecret built from the user and the
		// password, not the bare password.
		assertEquals(new UserCredentialsSecret(query, RadicaleServer.USER, RadicaleServer.PASSWORD).toString(), accountManager.getPassword(account));
	}


	/**
	 * Runs the main looper until the condition holds, for 5 seconds at most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// There are 100 rounds of 50 ms, about 5 seconds in all. When the condition never holds,
		// the method just returns, and the caller's next assertion reports the failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
