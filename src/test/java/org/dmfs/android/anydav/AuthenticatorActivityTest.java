/*
 * Drives the account setup screen end to end against a local RadicaleServer, started once for the
 * class with one calendar and one address book and stopped after the last test.
 * ProviderStandIn.register() runs before each test, ahead of any activity or provider query. Each
 * test goes through login(), which fills in the URL, user name and password fields, presses OK and
 * waits until discovery has finished, and then checks what the setup left in AccountManager, the
 * calendar provider and the dialogs.
 */
package org.dmfs.android.anydav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.SetupSteps;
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.widget.EditText;


/**
 * The combined setup against Radicale with a calendar and an address book.
 */
@RunWith(HostTestRunner.class)
public class AuthenticatorActivityTest
{
	private static RadicaleServer server;


	@BeforeClass
	public static void startServer() throws Exception
	{
		// The collections are created once for both tests, so the first test's counts of exactly
		// one account and one calendar rest on this fixed server content.
		server = RadicaleServer.start(false);
		server.mkcalendar("test/cal1/", "Cal One", "#ff0000");
		server.mkaddressbook("test/book/", "Book");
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
	 * Opens the setup screen with the data AuthenticatorHelper gives, fills it in, clicks OK and waits for both discoveries.
	 */
	private static AuthenticatorActivity login(String password) throws Exception
	{
		// The data URI password: selects the same auth token type that AuthenticatorTest asks the
		// password handler for.
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, new Intent().setData(Uri.parse("password:"))).setup()
			.get();
		((EditText) activity.findViewById(ViewIds.URL_FIELD)).setText(server.url());
		((EditText) activity.findViewById(ViewIds.USERNAME_FIELD)).setText(RadicaleServer.USER);
		((EditText) activity.findViewById(ViewIds.PASSWORD_FIELD)).setText(password);
		// A null view is enough here; the click starts loginThread, which settle() then waits on.
		activity.onOkClick(null);
		// the calendar discovery starts the address book discovery
		SetupSteps.settle(() -> activity.loginThread);
		return activity;
	}


	@Test
	public void setupAddsOneAccountWithCalendarAndAddressBook() throws Exception
	{
		AuthenticatorActivity activity = login(RadicaleServer.PASSWORD);

		// Next is pressed without touching the selection, so the offered collections are accepted
		// as they stand; the assertions below expect the calendar and the address book.
		SetupSteps.answer(activity, MultiselectActivity.class, multiselect -> multiselect.onNextClick(null));

		AccountManager accountManager = AccountManager.get(activity);
		Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(activity));
		assertEquals(1, accounts.length);
		Account account = accounts[0];
		// server.url() is joined directly to the collection path, so it has to end with a slash,
		// as it does for test/cal1/ below.
		assertEquals(server.url() + "test/book/", accountManager.getUserData(account, "address_book_url"));

		// Neither a selection nor an account filter is given, so a count of one also shows that no
		// other calendar exists.
		Cursor calendars = activity.getContentResolver().query(Calendars.CONTENT_URI,
			new String[] { Calendars.CALENDAR_DISPLAY_NAME, Calendars._SYNC_ID, Calendars.ACCOUNT_NAME }, null, null, null);
		assertEquals(1, calendars.getCount());
		calendars.moveToFirst();
		assertEquals("Cal One", calendars.getString(0));
		assertEquals(server.url() + "test/cal1/", calendars.getString(1));
		assertEquals(account.name, calendars.getString(2));
		calendars.close();

		assertTrue(ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		// isFinishing shows that the activity closed itself once setup was complete.
		assertTrue(activity.isFinishing());
	}


	@Test
	public void wrongPasswordShowsTheMessage() throws Exception
	{
		AuthenticatorActivity activity = login("wrong");

		// With a rejected password, the setup stops at an alert showing ERROR_UNAUTHORIZED, and no
		// account of any type is added.
		assertEquals(activity.getString(Strings.ERROR_UNAUTHORIZED), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, AccountManager.get(activity).getAccounts().length);
	}
}
