/*
 * Runs the OAuth2 account setup and the re-authorization of a CardDAV account under Robolectric. A
 * Radicale server and an OAuth2StandIn token issuer are started once and shared by all four tests.
 * start builds the setup activity from a CREATE_ACCOUNT intent. SetupSteps.authorize then feeds it
 * an authorization answer: null in the successful tests, or a query such as an error or an unknown
 * code. Each test then checks what ends up in AccountManager, the sync settings and the latest
 * toast. Stored tokens are decoded and checked against the issuer with isIssued.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.SetupSteps;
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
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;


/**
 * The OAuth2 setup of a CardDAV account against the OAuth2 stand-in and Radicale (Bearer), and the re-authorization of the account.
 */
@RunWith(HostTestRunner.class)
public class OAuthAuthenticatorActivityTest
{
	/**
	 * The same string serves as the intent's data URI, as the "auth" default and as the auth-token
	 * type under which the access token is read back, so all three uses must stay equal.
	 */
	private final static String AUTH = "oauth2:stand-in";
	private static RadicaleServer server;
	private static OAuth2StandIn provider;


	/**
	 * Runs once for the class. The address book "test/book/" named "Book" is what the setup must
	 * discover, and "Book" is the account name the tests expect.
	 */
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


	/**
	 * Runs before every test rather than once per class, so each test gets the provider
	 * registration afresh.
	 */
	@Before
	public void registerProviders()
	{
		ProviderStandIn.register();
	}


	/**
	 * The url extra points at "test/", one level above the address book, so the activity has to
	 * find "test/book/" itself. That is the URL the first test expects in the user data.
	 */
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
		// A null answer completes the authorization normally. The login then continues on
		// activity.loginThread, which settle waits for before anything is checked.
		SetupSteps.authorize(activity, null);
		SetupSteps.settle(() -> activity.loginThread);

		assertNotNull("the discovery with the Bearer token failed", shadowOf(activity).peekNextStartedActivity());
		// Confirms the account-name screen with its default name, which is the step that makes the
		// setup create the account.
		SetupSteps.answer(activity, GetAccountNameActivity.class, getName -> getName.onOkClick(null));

		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account("Book", AuthenticatorHelper.getAccountType(activity));
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		assertEquals(server.url() + "test/book/", accountManager.getUserData(account, "URL"));
		// The account password holds the refresh token in encoded form; once decoded, it must be a
		// token the issuer handed out.
		String refreshToken = Obfuscators.INSTANCE.deobfuscate(activity, accountManager.getPassword(account));
		assertTrue(provider.isIssued(refreshToken));
		// The stored access token carries a suffix after its last '@', so only the part before it
		// is checked; for example "abc@9" gives "abc". A token with no '@' makes substring throw,
		// which fails the test.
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
		// The password starts as the encoded word "refused", which the issuer never issued, so the
		// later isIssued check passes only once the check activity has stored a fresh token.
		accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(RuntimeEnvironment.getApplication(), "refused"), null);

		// the sync reports the token as refused
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse(AUTH)).setPackage(RuntimeEnvironment.getApplication().getPackageName())
			.putExtra("account", account);
		// Makes sure the package-restricted QUERY_PASSWORD intent resolves to OAuth2PasswordCheck
		// before that activity is built directly.
		assertTrue(AuthenticatorActivityTest.resolves(intent, OAuth2PasswordCheck.class));
		OAuth2PasswordCheck check = Robolectric.buildActivity(OAuth2PasswordCheck.class, intent).setup().get();
		SetupSteps.authorize(check, null);
		// Polls at most 200 times, 50 ms apart (about 10 seconds). Each round idles the main
		// looper so results posted from background work get delivered, and the loop stops early
		// once the check finishes.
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
	public void rejectedCodeEndsTheReauthorization() throws Exception
	{
		Account account = new Account("Book", AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication()));
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse(AUTH)).putExtra("account", account);
		OAuth2PasswordCheck check = Robolectric.buildActivity(OAuth2PasswordCheck.class, intent).setup().get();
		// An answer with a code the issuer does not know makes the token exchange fail, so the
		// check must still finish and show the oauthFailed toast.
		SetupSteps.authorize(check, "code=unknown");
		for (int i = 0; i < 200 && !check.isFinishing(); ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(check.isFinishing());
		assertEquals(check.getString(StringIds.oauthFailed), ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void deniedAuthorizationShowsTheError() throws Exception
	{
		OAuthAuthenticatorActivity activity = start();
		// The error code reaches the toast in readable form as "access denied". No polling is
		// needed, because the toast and the finishing happen within authorize itself.
		SetupSteps.authorize(activity, "error=access_denied");
		assertEquals(activity.getString(StringIds.oauth_failed_with_reason, "access denied"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
