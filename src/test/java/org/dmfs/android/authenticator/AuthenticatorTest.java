/*
 * Exercises the account authenticator through the routes the system uses. These are the manifest's
 * authenticator service and its metadata, AccountManager token requests answered by handlers
 * chosen by the auth token type prefix ("password:", "anonymous:", "mmeauthtoken:", "oauth2:"),
 * and the OAuth2 sign-in activity. setUp provides the application context, its AccountManager and
 * an account named "test" of the app's type, which the tests add themselves. Local sign-in servers
 * are started per test and stopped in finally, so a failed assertion does not leave one running.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.authenticator.secrets.MMeAuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.CalDavClient;
import org.dmfs.stubs.ICloudStandIn;
import org.dmfs.stubs.OAuth2StandIn;
import org.dmfs.stubs.SystemAccountManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.webkit.WebView;


/**
 * The account authenticator as the system reaches it through the manifest's AuthenticationService, its auth scheme handlers and the sign-in stand-ins.
 */
@RunWith(HostTestRunner.class)
public class AuthenticatorTest
{
	private Application context;
	private AccountManager accountManager;
	private Account account;


	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		accountManager = AccountManager.get(context);
		// The account is only constructed here; each test that needs it registers it with
		// addAccountExplicitly.
		account = new Account("test", AuthenticatorHelper.getAccountType(context));
	}


	@Test
	public void addAccountOpensTheSetupScreenForTheAuthTokenType() throws Exception
	{
		PackageManager pm = context.getPackageManager();
		// The package filter restricts the search to this app, where exactly one service must
		// answer the authenticator intent.
		List<ResolveInfo> services = pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName()),
			PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		XmlResourceParser xml = services.get(0).serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
		// Skips prolog events up to the first start tag, the root element that carries
		// accountType.
		while (xml.next() != XmlPullParser.START_TAG)
		{
		}
		// accountType holds a string resource reference, so its id is read and resolved; the
		// default of 0 would make getString throw.
		String type = context.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
		assertEquals(AuthenticatorHelper.getAccountType(context), type);

		// Each pair is an auth token type and the setup activity it has to open: no type opens
		// AuthenticatorActivity, while an oauth2 type opens OAuthAuthenticatorActivity.
		String[][] cases = { { null, "org.dmfs.carddav.authenticator.AuthenticatorActivity" },
			{ "oauth2:standin#scope=calendar", "org.dmfs.carddav.authenticator.OAuthAuthenticatorActivity" } };
		for (String[] c : cases)
		{
			// SystemAccountManager.call hands the authenticator a response object and returns the
			// resulting Bundle, which carries the setup screen's intent.
			Intent intent = SystemAccountManager.call((authenticator, response) -> authenticator.addAccount(response, type, c[0], null, new Bundle()))
				.getParcelable(AccountManager.KEY_INTENT);
			// The response extra is what lets the opened screen report its result to the caller.
			assertTrue(intent.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
			List<String> screens = new ArrayList<>();
			for (ResolveInfo info : pm.queryIntentActivities(intent, 0))
			{
				screens.add(info.activityInfo.name);
			}
			// contains, not equals, allows other matching activities; the message lists every
			// activity that matched.
			assertTrue(screens.toString(), screens.contains(c[1]));
		}
	}


	@Test
	public void passwordGoesInObfuscatedAndComesBackThroughItsHandler() throws Exception
	{
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "test", "pass word").toString(), null);
		// The stored password must not hold the plain text.
		assertFalse(accountManager.getPassword(account).contains("pass word"));

		// The password: token differs from the plain password but decodes back to it, while
		// anonymous: decodes to an empty string.
		String token = accountManager.blockingGetAuthToken(account, "password:", true);
		assertNotEquals("pass word", token);
		assertEquals("pass word", Obfuscators.INSTANCE.deobfuscate(context, token));
		assertEquals("", Obfuscators.INSTANCE.deobfuscate(context, accountManager.blockingGetAuthToken(account, "anonymous:", true)));
	}


	@Test
	public void iCloudSignInTurnsCredentialsIntoAToken() throws Exception
	{
		ICloudStandIn iCloud = ICloudStandIn.start();
		try
		{
			accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, ICloudStandIn.USER, ICloudStandIn.PASSWORD).toString(), null);
			// The token comes back encoded; it is decoded first and then parsed, and it must name
			// the server's DSID and the token the server issued last.
			MMeAuthToken token = new MMeAuthToken(Obfuscators.INSTANCE.deobfuscate(context, accountManager.blockingGetAuthToken(account, "mmeauthtoken:", true)));
			token.decode(context);
			assertEquals(ICloudStandIn.DSID, token.getAccount().dsId);
			assertEquals(iCloud.lastToken(), token.getAccount().authToken);

			// a rejected password is an error of the authenticator
			Account other = new Account("other", account.type);
			accountManager.addAccountExplicitly(other, new UserCredentialsSecret(context, ICloudStandIn.USER, "wrong").toString(), null);
			// A failed sign-in reaches the caller as AuthenticatorException, not as an empty
			// token.
			assertThrows(AuthenticatorException.class, () -> accountManager.blockingGetAuthToken(other, "mmeauthtoken:", true));
		}
		finally
		{
			iCloud.stop();
		}
	}


	@Test
	public void oauth2RejectedCodeEndsTheSignIn() throws Exception
	{
		OAuth2StandIn provider = OAuth2StandIn.start();
		try
		{
			Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, new Intent().setData(Uri.parse("oauth2:standin"))).setup().get();
			// code=unknown is a code the provider never issued, so the token exchange fails.
			SetupSteps.authorize(activity, "code=unknown");
			// Polls for at most 200 × 25 ms = 5 s, idling the main looper so that posted results
			// run, and stops early once the activity finishes.
			for (int i = 0; i < 200 && !activity.isFinishing(); ++i)
			{
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(activity.isFinishing());
			assertEquals(activity.getString(org.dmfs.carddav.lib.StringIds.authorizationError), ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			provider.stop();
		}
	}


	@Test
	public void oauth2FlowGivesTokensAndAnExpiredTokenIsRefreshed() throws Exception
	{
		OAuth2StandIn provider = OAuth2StandIn.start();
		try
		{
			String authTokenType = "oauth2:standin#scope=calendar";
			Activity activity = Robolectric.buildActivity(OAuth2AuthenticatorActivity.class, new Intent().setData(Uri.parse(authTokenType))).setup().get();
			// The WebView is the first child of the content view, which is where the activity
			// places it.
			WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

			// what the browser does: load the authorization page, which redirects to the app
			HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so the 302's Location, the app's redirect URI holding
			// the code, can be passed to the WebViewClient the way a browser would.
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
			for (int i = 0; i < 200 && !activity.isFinishing(); ++i)
			{
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			assertTrue(result.hasExtra("org.dmfs.android.authenticator.RESULT_AUTH_TOKEN"));

			// the secret travels as a Parcelable and is stored serialized, like the CalDAV OAuth setup does
			Parcel parcel = Parcel.obtain();
			((OAuth2Secret) result.getParcelableExtra("org.dmfs.android.authenticator.RESULT_SECRET")).writeToParcel(parcel, 0);
			// The parcel is rewound before reading; otherwise createFromParcel would start at the
			// end of the written data.
			parcel.setDataPosition(0);
			OAuth2Secret secret = (OAuth2Secret) OAuth2Secret.CREATOR.createFromParcel(parcel);
			// The unparcelled secret is given the context before getRefreshToken and serialize are
			// called.
			secret.setContext(context);
			assertTrue(provider.isIssued(secret.getRefreshToken()));
			// The serialized secret is stored encoded as the account's password, which is where
			// OAuth2 looks for the refresh token.
			accountManager.addAccountExplicitly(account, Obfuscators.INSTANCE.obfuscate(context, secret.serialize()), null);

			// an expired access token is dropped and a new one is fetched with the refresh token
			accountManager.setAuthToken(account, authTokenType, Obfuscators.INSTANCE.obfuscate(context, OAuth2.encodeToken("expired", 60)));
			new OAuth2(context, authTokenType).authorize(context, account, new CalDavClient("http://127.0.0.1/"), null, false);
			String token = Obfuscators.INSTANCE.deobfuscate(context, accountManager.peekAuthToken(account, authTokenType));
			// The part before the last '@' must be an access token the provider issued, which
			// shows that "expired" was replaced with a fresh one.
			assertTrue(token, provider.isIssued(token.substring(0, token.lastIndexOf('@'))));
		}
		finally
		{
			provider.stop();
		}
	}
}
