/*
 * Walks AuthenticatorActivity through account setup against a Radicale server that holds two
 * address books and is shared by all tests in the class. login fills the setup form from a
 * CREATE_ACCOUNT intent, clicks OK and waits on the login thread. SetupSteps then answers each
 * screen the setup starts, such as the address book choice and the name prompt. The tests check
 * the stored account data, the sync settings and the next-steps intent, the error dialogs for bad
 * input, the proxy option handed back from the options screen, and the password query that
 * replaces a stored password.
 */
package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.android.authenticator.SetupSteps;
import org.dmfs.android.authenticator.SetupOptionsActivity;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.lib.ViewIds;
import org.dmfs.dialogtoolbox.DialogToolboxIds;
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;


/**
 * The password setup of a CardDAV account against Radicale, as a user goes through it, and the mistakes it reports.
 */
@RunWith(HostTestRunner.class)
public class AuthenticatorActivityTest
{
	private static RadicaleServer server;


	@BeforeClass
	public static void startServer() throws Exception
	{
		server = RadicaleServer.start(false);
		server.mkaddressbook("test/private/", "Private");
		// Two address books make the setup ask which one to use.
		server.mkaddressbook("test/work/", "Work");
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
	 * Fills in the setup screen as the CREATE_ACCOUNT action opens it and clicks OK.
	 */
	private static AuthenticatorActivity login(String url, String password) throws Exception
	{
		// The "password:" URI selects password sign-in.
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		((EditText) activity.findViewById(ViewIds.url)).setText(url);
		((EditText) activity.findViewById(ViewIds.username)).setText(RadicaleServer.USER);
		((EditText) activity.findViewById(ViewIds.password)).setText(password);
		activity.onOkClick(null);
		// the principal check starts the address book discovery
		SetupSteps.settle(() -> activity.loginThread);
		return activity;
	}


	/**
	 * Whether the intent reaches the given activity (the CalDAV screens take some of the same actions).
	 */
	static boolean resolves(Intent intent, Class<?> activity)
	{
		// Lists every activity the intent resolves to and looks for the class by name, since more
		// than one may answer.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
		{
			if (info.activityInfo.name.equals(activity.getName()))
			{
				return true;
			}
		}
		return false;
	}


	private static void assertMessage(int messageId)
	{
		// Compares the latest alert dialog's text with the given string resource.
		assertEquals(RuntimeEnvironment.getApplication().getString(messageId), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}


	@Test
	public void setupAddsTheAccountAndShowsTheNextSteps() throws Exception
	{
		// The base URL is above both address books, so discovery finds two.
		AuthenticatorActivity activity = login(server.url() + "test/", RadicaleServer.PASSWORD);

		// two address books: the user picks "Work"
		SetupSteps.answer(activity, MultiselectActivity.class,
			multiselect -> shadowOf((ListView) multiselect.findViewById(DialogToolboxIds.list)).performItemClick(1));
		// Waits on the login thread again after the choice.
		SetupSteps.settle(() -> activity.loginThread);

		SetupSteps.answer(activity, GetAccountNameActivity.class, getName ->
		{
			// The name prompt is prefilled with the chosen book's name.
			assertEquals("Work", ((EditText) getName.findViewById(ViewIds.account_name)).getText().toString());
			getName.onOkClick(null);
		});

		AccountManager accountManager = AccountManager.get(activity);
		Account account = new Account("Work", AuthenticatorHelper.getAccountType(activity));
		assertEquals(account, accountManager.getAccountsByType(account.type)[0]);
		// URL holds the chosen book's collection, not the base URL that was typed.
		assertEquals(server.url() + "test/work/", accountManager.getUserData(account, "URL"));
		assertEquals(RadicaleServer.USER, accountManager.getUserData(account, "USER"));
		assertEquals("false", accountManager.getUserData(account, "RO"));
		assertEquals(RadicaleServer.PASSWORD, Obfuscators.INSTANCE.deobfuscate(activity, accountManager.getPassword(account)));
		assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
		// Automatic sync is on, with a periodic sync every 86400 s, i.e. once a day.
		assertEquals(86400, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);

		// The account got a row in the contacts settings table.
		Cursor settings = activity.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.ACCOUNT_NAME },
			null, null, null);
		assertTrue(settings.moveToFirst());
		assertEquals("Work", settings.getString(0));
		settings.close();

		Intent nextSteps = shadowOf(activity).getNextStartedActivity();
		assertEquals(NextStepsActivity.class.getName(), nextSteps.getComponent().getClassName());
		// The next-steps message names the app and "Contacts".
		assertEquals(activity.getString(StringIds.next_steps_message, activity.getString(StringIds.app_name), "Contacts"),
			nextSteps.getStringExtra("org.dmfs.android.nextsteps.MESSAGE"));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void mistakesShowTheirMessages() throws Exception
	{
		// Each mistake is checked through the latest dialog message after the login settles.
		login("not a url", RadicaleServer.PASSWORD);
		assertMessage(StringIds.invalid_url_message);

		login(server.url() + "test/", "wrong");
		assertMessage(StringIds.unauthorized_message);

		// A second server with no address books gives the check-failed message.
		RadicaleServer empty = RadicaleServer.start(false);
		try
		{
			login(empty.url() + "test/", RadicaleServer.PASSWORD);
			assertMessage(StringIds.check_failed_message);
		}
		finally
		{
			empty.stop();
		}
	}


	@Test
	public void setupOptionsSetTheProxyOfTheNewAccount()
	{
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
		AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		// The setup options menu item starts SetupOptionsActivity, whose intent is read back as
		// the next started activity.
		assertTrue(shadowOf(activity).clickMenuItem(ViewIds.setup_options));
		Intent optionsIntent = shadowOf(activity).getNextStartedActivity();
		SetupOptionsActivity options = Robolectric.buildActivity(SetupOptionsActivity.class, optionsIntent).setup().get();
		ListPreference proxyType = (ListPreference) options.findPreference("proxy_type");
		// The proxy type defaults to the system HTTP proxy.
		assertEquals("system_http_proxy", proxyType.getValue());

		proxyType.setValue("no_proxy");
		options.onBackPressed();
		// Hands the options screen's result back to the setup activity, as an activity result
		// would arrive.
		shadowOf(activity).receiveResult(optionsIntent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		// The chosen proxy ends up in the setup activity's options bundle.
		assertEquals("no_proxy", activity.options.getString("proxy_type"));
	}


	@Test
	public void passwordQueryChecksAndStoresTheNewPassword() throws Exception
	{
		AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account("Work", AuthenticatorHelper.getAccountType(RuntimeEnvironment.getApplication()));
		// The account starts with the password "old", so the stored value shows that the query
		// wrote the new one.
		accountManager.addAccountExplicitly(account, "old", null);
		accountManager.setUserData(account, "URL", server.url() + "test/work/");
		accountManager.setUserData(account, "USER", RadicaleServer.USER);

		// as the sync's notification sends it
		Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse("password:"))
			.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("account", account);
		assertTrue(resolves(intent, PasswordQueryActivity.class));
		PasswordQueryActivity query = Robolectric.buildActivity(PasswordQueryActivity.class, intent).setup().get();
		((EditText) query.findViewById(DialogToolboxIds.password)).setText(RadicaleServer.PASSWORD);
		query.onOkClick(null);
		// Polls every 50 ms, at most 200 times (about 10 s), idling the main looper each round so
		// the check's result can reach the activity and finish it.
		for (int i = 0; i < 200 && !query.isFinishing(); ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(query.isFinishing());
		assertEquals(RadicaleServer.PASSWORD, Obfuscators.INSTANCE.deobfuscate(query, accountManager.getPassword(account)));
	}
}
