package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.stubs.OAuth2StandIn;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;


/**
 * The OAuth2 setup of a CardDAV account against the OAuth2 stand-in and Radicale (Bearer), and the re-authorization of the account.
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
		server.mkaddressbook("test/book/", "Book");
		provider = OAuth2StandIn.start();
	}


	@AfterClass
	public static void stopServers()
	{
		server.stop();
		provider.stop();
	}


	@Before
	public void registerProviders()
	{
		ProviderStandIn.register();
	}


	/**
	 * Does what the browser does with the page the activity loads: asks the authorization endpoint, which redirects, and hands the redirect to the
	 * activity's {@link android.webkit.WebViewClient}.
	 */
	private static void authorize(Activity activity, String answer) throws Exception
	{
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		if (answer != null)
		{
			// the user denies: the provider redirects with an error and the state
			redirect = redirect.substring(0, redirect.indexOf('?') + 1) + answer + redirect.substring(redirect.indexOf("&state="));
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}


	private static void settle(OAuthAuthenticatorActivity activity) throws InterruptedException
	{
		Thread thread;
		do
		{
			thread = activity.loginThread;
			if (thread != null)
			{
				thread.join();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (thread != activity.loginThread);
	}


	private static OAuthAuthenticatorActivity start()
	{
		Bundle defaults = new Bundle();
		defaults.putString("auth", AUTH);
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse(AUTH)).putExtra("url", server.url() + "test/")
			.putExtra("defaults", defaults);
		return Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
	}


	@Test
	public void oauthSetupStoresTheProtectedTokens() throws Exception
	{
		OAuthAuthenticatorActivity activity = start();
		authorize(activity, null);
		settle(activity);

		Intent nameStep = shadowOf(activity).getNextStartedActivity();
		assertNotNull("the discovery with the Bearer token failed", nameStep);
		GetAccountNameActivity getName = Robolectric.buildActivity(GetAccountNameActivity.class, nameStep).setup().get();
		getName.onOkClick(null);
		// Robolectric's AccountManager takes no user data without a value
		activity.userName = RadicaleServer.USER;
		activity.options.remove("http_proxy_host");
		shadowOf(activity).receiveResult(nameStep, Activity.RESULT_OK, shadowOf(getName).getResultIntent());

		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account("Book", AuthenticatorHelper.getAccountType(activity));
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		assertEquals(server.url() + "test/book/", accountManager.getUserData(account, "URL"));
		String refreshToken = Obfuscators.INSTANCE.deobfuscate(activity, accountManager.getPassword(account));
		assertTrue(provider.isIssued(refreshToken));
		String accessToken = Obfuscators.INSTANCE.deobfuscate(activity, accountManager.peekAuthToken(account, AUTH));
		assertTrue(provider.isIssued(accessToken.substring(0, accessToken.lastIndexOf('@'))));
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void reauthorizationStoresFreshTokens() throws Exception
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("Book", AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication()));
		accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(RuntimeEnvironment.getApplication(), "refused"), null);

		// the sync reports the token as refused
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse(AUTH)).setPackage(RuntimeEnvironment.getApplication().getPackageName())
			.putExtra("account", account);
		assertTrue(AuthenticatorActivityTest.resolves(intent, OAuth2PasswordCheck.class));
		OAuth2PasswordCheck check = Robolectric.buildActivity(OAuth2PasswordCheck.class, intent).setup().get();
		authorize(check, null);
		for (int i = 0; i < 200 && !check.isFinishing(); ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(check.isFinishing());
		assertTrue(provider.isIssued(Obfuscators.INSTANCE.deobfuscate(check, accountManager.getPassword(account))));
		String accessToken = Obfuscators.INSTANCE.deobfuscate(check, accountManager.peekAuthToken(account, AUTH));
		assertTrue(provider.isIssued(accessToken.substring(0, accessToken.lastIndexOf('@'))));
	}


	@Test
	public void deniedAuthorizationShowsTheError() throws Exception
	{
		OAuthAuthenticatorActivity activity = start();
		authorize(activity, "error=access_denied");
		assertEquals(activity.getString(StringIds.oauth_failed_with_reason, "access denied"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
