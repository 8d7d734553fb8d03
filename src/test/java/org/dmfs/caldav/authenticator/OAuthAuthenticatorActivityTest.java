package org.dmfs.caldav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dmfs.android.authenticator.AuthenticatorHelper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;


/**
 * The OAuth2 setup of a CalDAV account against the OAuth2 stand-in and Radicale (Bearer).
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthAuthenticatorActivityTest
{
	private final static String AUTH = "oauth2:stand-in";

	private static RadicaleServer server;

	private static OAuth2StandIn provider;


	@BeforeClass
	public static void startServers() throws Exception
	{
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
	 * Starts the setup as AuthenticatorHelper does and does what the browser does with the page it loads: asks the authorization endpoint and hands its
	 * redirect, with the given answer if not <code>null</code>, to the activity's WebViewClient.
	 */
	private static OAuthAuthenticatorActivity authorize(String answer) throws Exception
	{
		Bundle defaults = new Bundle();
		defaults.putString("auth", AUTH);
		OAuthAuthenticatorActivity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class,
			new Intent().setData(Uri.parse(AUTH)).putExtra("url", server.url() + "test/").putExtra("username", RadicaleServer.USER).putExtra("defaults",
				defaults)).setup().get();
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		if (answer != null)
		{
			redirect = redirect.substring(0, redirect.indexOf('?') + 1) + answer + redirect.substring(redirect.indexOf("&state="));
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
		return activity;
	}


	@Test
	public void oauthSetupStoresTheRefreshTokenAndTheCalendars() throws Exception
	{
		ProviderStandIn.register();
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
		OAuthAuthenticatorActivity activity = authorize(null);
		activity.loginThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		Intent selection = shadowOf(activity).getNextStartedActivity();
		MultiselectActivity multiselect = Robolectric.buildActivity(MultiselectActivity.class, selection).setup().get();
		multiselect.onNextClick(null);
		shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, shadowOf(multiselect).getResultIntent());

		Intent nameStep = shadowOf(activity).getNextStartedActivity();
		GetAccountNameActivity getName = Robolectric.buildActivity(GetAccountNameActivity.class, nameStep).setup().get();
		((EditText) getName.findViewById(org.dmfs.caldav.lib.ViewIds.account_name)).setText("oauth");
		getName.onOkClick(null);
		shadowOf(activity).receiveResult(nameStep, Activity.RESULT_OK, shadowOf(getName).getResultIntent());

		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account("oauth", AuthenticatorHelper.getAccountType(activity));
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		OAuth2Secret secret = new OAuth2Secret(Obfuscators.INSTANCE.deobfuscate(activity, accountManager.getPassword(account)));
		secret.decode(activity);
		assertTrue(provider.isIssued(secret.getRefreshToken()));

		Cursor calendars = activity.getContentResolver().query(Calendars.CONTENT_URI, new String[] { Calendars.CALENDAR_DISPLAY_NAME }, null, null, null);
		assertTrue(calendars.moveToFirst());
		assertEquals("Work", calendars.getString(0));
		calendars.close();
		assertTrue(android.content.ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY));
	}


	@Test
	public void deniedAuthorizationShowsTheError() throws Exception
	{
		OAuthAuthenticatorActivity activity = authorize("error=access_denied");
		assertEquals(activity.getString(R.string.oauth_error_with_reason, "access denied"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
