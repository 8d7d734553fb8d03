/*
 * Drives the OAuth2 setup of a CalDAV account. It runs against a RadicaleServer started with true
 * and an OAuth2StandIn provider, both kept for the whole class. authorize opens
 * OAuthAuthenticatorActivity for the scheme AUTH. SetupSteps.authorize then follows the provider's
 * redirect into the activity's web view client. The success test waits for discovery, answers the
 * selection and name screens, and checks the refresh token, the calendar and automatic sync. The
 * denial test swaps the redirect's query for an error.
 */
package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.SetupSteps;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.lib.R;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.stubs.OAuth2StandIn;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;


/**
 * The OAuth2 setup of a CalDAV account against the OAuth2 stand-in and Radicale (Bearer).
 */
@RunWith(HostTestRunner.class)
public class OAuthAuthenticatorActivityTest
{
	/**
	 * This scheme URI serves both as the intent data and as the "auth" entry of the defaults
	 * bundle.
	 */
	private final static String AUTH = "oauth2:stand-in";

	private static RadicaleServer server;

	private static OAuth2StandIn provider;


	@BeforeClass
	public static void startServers() throws Exception
	{
		// Started with true, unlike the password tests, which pass false.
		server = RadicaleServer.start(true);
		server.mkcalendar("test/work/", "Work", "#ff0000");
		provider = OAuth2StandIn.start();
	}


	@AfterClass
	public static void stopServers()
	{
		server.stop();
		provider.stop();
	}


	/**
	 * Starts the setup as AuthenticatorHelper does and lets the browser take the authorization, with the given answer if not <code>null</code>.
	 */
	private static OAuthAuthenticatorActivity authorize(String answer) throws Exception
	{
		Bundle defaults = new Bundle();
		defaults.putString("auth", AUTH);
		// The url extra points at the user's "test/" collection root rather than at a single
		// calendar.
		OAuthAuthenticatorActivity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class,
			new Intent().setData(Uri.parse(AUTH)).putExtra("url", server.url() + "test/").putExtra("username", RadicaleServer.USER).putExtra("defaults",
				defaults)).setup().get();
		SetupSteps.authorize(activity, answer);
		return activity;
	}


	@Test
	public void oauthSetupStoresTheRefreshTokenAndTheCalendars() throws Exception
	{
		// Registered only in this test, before the setup writes calendars; the denial test never
		// gets that far.
		ProviderStandIn.register();
		OAuthAuthenticatorActivity activity = authorize(null);
		SetupSteps.settle(() -> activity.loginThread);

		SetupSteps.answer(activity, MultiselectActivity.class, multiselect -> multiselect.onNextClick(null));
		// The name is typed as "oauth", so the account below is looked up under that name.
		SetupSteps.answer(activity, GetAccountNameActivity.class, getName ->
		{
			((EditText) getName.findViewById(org.dmfs.caldav.lib.ViewIds.account_name)).setText("oauth");
			getName.onOkClick(null);
		});

		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account("oauth", AuthenticatorHelper.getAccountType(activity));
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		// The stored password is turned back into an OAuth2Secret and decoded, and the provider
		// must confirm it issued the refresh token inside it.
		OAuth2Secret secret = new OAuth2Secret(Obfuscators.INSTANCE.deobfuscate(activity, accountManager.getPassword(account)));
		secret.decode(activity);
		assertTrue(provider.isIssued(secret.getRefreshToken()));

		// There is no sort order; with only Work on the server, the first row must be it.
		Cursor calendars = activity.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
		assertTrue(calendars.moveToFirst());
		assertEquals("Work", calendars.getString(0));
		calendars.close();
		assertTrue(android.content.ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
	}


	@Test
	public void deniedAuthorizationShowsTheError() throws Exception
	{
		// SetupSteps.authorize keeps the redirect up to '?' and puts "error=access_denied" there.
		// It keeps the part from "&state=" on, so the activity receives the error together with
		// the original state.
		OAuthAuthenticatorActivity activity = authorize("error=access_denied");
		// The reason appears with the underscore turned into a space: access_denied becomes
		// "access denied".
		assertEquals(activity.getString(R.string.oauth_error_with_reason, "access denied"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
