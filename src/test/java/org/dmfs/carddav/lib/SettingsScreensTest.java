/*
 * Drives the settings activities under Robolectric: the provider chooser, the handler for carddav
 * setup links, the per-account preference editor and the debug preference editor. Each test builds
 * an activity from an intent and usually checks first that the package manager resolves the intent
 * to the expected component. It then acts on list items or preference listeners directly. Finally
 * it checks the intents started, the AccountManager user data, the sync settings or the shared
 * preferences. The account field is used only by the account settings test, which registers the
 * account itself.
 */
package org.dmfs.carddav.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.bugNotifications.BugNotification;
import org.dmfs.log.Logger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.SyncAdapterType;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.ListView;


/**
 * The account chooser, the setup link, the account settings and the debug settings.
 */
@RunWith(HostTestRunner.class)
public class SettingsScreensTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The account type comes from the app's own string resource, so AccountManager and the sync
	 * settings treat the account as belonging to this app.
	 */
	private final Account account = new Account("Contacts", app.getString(StringIds.account_type));


	@Test
	public void chooserStartsTheSetupOfTheChosenProvider()
	{
		// An empty extras bundle is enough to open the chooser, whose list must hold exactly two
		// providers.
		AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class, new Intent().putExtras(new Bundle())).setup().get();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// the higher priority comes first
		assertEquals("CardDAV server", ((ProviderInfo) list.getAdapter().getItem(0)).label);

		// Clicking the first entry must start a SETUP_ACCOUNT intent with the "password:" URI.
		// Querying every matching activity, rather than resolving one, only requires
		// AuthenticatorActivity to be among the handlers.
		shadowOf(list).performItemClick(0);
		Intent setup = shadowOf(chooser).getNextStartedActivity();
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		assertEquals("password:", setup.getDataString());
		List<String> screens = new ArrayList<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(setup, 0))
		{
			screens.add(info.activityInfo.name);
		}
		assertTrue(screens.toString(), screens.contains("org.dmfs.carddav.authenticator.AuthenticatorActivity"));

		// Handing the chooser RESULT_OK for the setup it started must make it finish.
		shadowOf(chooser).receiveResult(setup, Activity.RESULT_OK, new Intent());
		assertTrue(chooser.isFinishing());
	}


	@Test
	public void setupLinkStartsAccountCreation()
	{
		// The receiver turns carddavs into https and drops the credentials from the URL. It splits
		// the user info at its first ':', so the password "se:cret" keeps its own colon. Each
		// fragment parameter goes into the defaults bundle: "%20" becomes a space, and the bare
		// key hide_url becomes "true".
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("carddavs://test:se:cret@dav.test:8443/dav/book/#provider_name=Test%20DAV&hide_url"));
		assertEquals(SetupLinkReceiver.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		SetupLinkReceiver receiver = Robolectric.buildActivity(SetupLinkReceiver.class, link).setup().get();

		Intent create = shadowOf(receiver).getNextStartedActivity();
		assertEquals("org.dmfs.authenticator.action.CREATE_ACCOUNT", create.getAction());
		assertEquals("password:", create.getDataString());
		assertEquals("https://dav.test:8443/dav/book/", create.getStringExtra("url"));
		assertEquals("test", create.getStringExtra("username"));
		assertEquals("se:cret", create.getStringExtra("password"));
		assertEquals("Test DAV", create.getBundleExtra("defaults").getString("provider_name"));
		assertEquals("true", create.getBundleExtra("defaults").getString("hide_url"));
		assertEquals("org.dmfs.carddav.authenticator.AuthenticatorActivity", app.getPackageManager().resolveActivity(create, 0).activityInfo.name);

		// without a host there is no URL to set up
		receiver = Robolectric.buildActivity(SetupLinkReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse("carddav:book"))).setup().get();
		// The receiver still starts the create intent for such a link; only its url extra is
		// absent.
		assertNull(shadowOf(receiver).getNextStartedActivity().getStringExtra("url"));
	}


	@Test
	public void accountSettingsLandInTheUserData()
	{
		AccountManager accountManager = AccountManager.get(app);
		Bundle userData = new Bundle();
		// The interval is stored in milliseconds, and "86400000" must show as "every day"; the
		// account starts writable.
		userData.putString("SYNCINTERVAL", "86400000");
		userData.putString("group_type", "categories");
		userData.putString("RO", "false");
		accountManager.addAccountExplicitly(account, "", userData);
		// Registers a contacts sync adapter for this account type and marks the account syncable,
		// so the interval setting can be checked as a periodic sync at the end.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.contacts", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.contacts", 1);

		// as the next steps open it
		Intent intent = new Intent("org.dmfs.carddav.sync.ACCOUNT_SETTINGS").setPackage(app.getPackageName()).putExtra("account", account);
		assertEquals(AccountPreferenceEditor.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ActivityController<AccountPreferenceEditor> controller = Robolectric.buildActivity(AccountPreferenceEditor.class, intent).setup();
		AccountPreferenceEditor editor = controller.get();

		ListPreference interval = (ListPreference) editor.findPreference("syncinterval");
		assertEquals("every day", interval.getSummary());
		// No proxy type is in the user data, so the list must show "system_http_proxy".
		assertEquals("system_http_proxy", ((ListPreference) editor.findPreference("proxy_type")).getValue());
		CheckBoxPreference readOnly = (CheckBoxPreference) editor.findPreference("read_only");
		// The conflict policy choice is enabled while read-only is off.
		assertTrue(editor.findPreference("conflict_policy").isEnabled());

		// The change listener is called first and the value set afterwards, the same order
		// Preference follows on a real change. The listener's effects and the stored value are
		// then both in place, and "3600000" must show as "every hour".
		change(interval, "3600000");
		interval.setValue("3600000");
		assertEquals("every hour", interval.getSummary());
		change(readOnly, true);
		readOnly.setChecked(true);
		// Turning read-only on must disable the conflict policy choice.
		assertFalse(editor.findPreference("conflict_policy").isEnabled());
		// The editor goes through its whole teardown before the stored values are read, so a value
		// written in any of those steps is covered.
		controller.pause().stop().destroy();

		assertEquals("3600000", accountManager.getUserData(account, "SYNCINTERVAL"));
		assertEquals("true", accountManager.getUserData(account, "RO"));
		// The conflict policy was never chosen here, yet "server" must be stored, along with "511"
		// for DATASERVICES. The 3600000 ms interval must appear as a periodic sync of 3600
		// seconds.
		assertEquals("server", accountManager.getUserData(account, "CONFLICTPOLICY"));
		assertEquals("511", accountManager.getUserData(account, "DATASERVICES"));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "com.android.contacts").get(0).period);
	}


	/**
	 * Calls the preference's change listener as a user change would, and fails the test unless the
	 * listener accepts the value.
	 */
	private static void change(Preference preference, Object value)
	{
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
	}


	@Test
	public void debugSettingsSwitchFileLoggingAndShowTheLogs() throws Exception
	{
		DebugPreferenceEditor editor = Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get();
		CheckBoxPreference logToFile = (CheckBoxPreference) editor.findPreference("debug_options_log_to_file");
		assertFalse(logToFile.isChecked());
		change(logToFile, true);
		// Turning file logging on must store file_log_level "2" in the editor's prefs.
		assertEquals("2", editor.prefs.getString("file_log_level", null));

		// what a sync does with that level
		Logger.setLogLevel(Integer.parseInt(editor.prefs.getString("file_log_level", null)));
		Logger.openNamedLog(app, "com.android.contacts");
		Logger.info("org.dmfs.carddav.syncadapter.SyncAdapter", "syncing Contacts");
		Logger.closeLogFile();

		// A second editor reads the stored state back: the checkbox is on, and the log files
		// category lists exactly one file, whose title ends with the log's name.
		editor = Robolectric.buildActivity(DebugPreferenceEditor.class).setup().get();
		assertTrue(((CheckBoxPreference) editor.findPreference("debug_options_log_to_file")).isChecked());
		PreferenceCategory files = (PreferenceCategory) editor.findPreference("debug_options_log_files");
		assertEquals(1, files.getPreferenceCount());
		Preference file = files.getPreference(0);
		assertTrue(file.getTitle().toString().endsWith("-com.android.contacts.log"));

		// Clicking the file entry must start BugNotification from the application, with the logged
		// line in its message extra.
		file.getOnPreferenceClickListener().onPreferenceClick(file);
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(BugNotification.class.getName(), shown.getComponent().getClassName());
		assertTrue(shown.getStringExtra("org.dmfs.bugNotifications.MESSAGE").contains("syncing Contacts"));
	}
}
