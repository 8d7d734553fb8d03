/*
 * Checks the CardDAV launcher settings screen and the alarm receiver that requests syncs. The
 * settings tests build GlobalSettingsEditor through Robolectric with zero or one account of the
 * app's type, then read its title, preferences and next started activity. The receiver test calls
 * onReceive directly and counts the sync requests per account.
 */
package org.dmfs.carddav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.Settings;


/**
 * The global CardDAV settings (the launcher entry) and the automatic sync trigger.
 */
@RunWith(HostTestRunner.class)
public class GlobalSettingsEditorTest
{
	private final Application app = RuntimeEnvironment.getApplication();


	@Test
	public void withoutAnAccountTheSettingsStartAddingOne()
	{
		// With no account of the app's type, the activity is already finishing when setup returns.
		assertTrue(Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get().isFinishing());
	}


	@Test
	public void settingsShowTheDateFormatAndOpenTheAccounts()
	{
		AccountManager.get(app).addAccountExplicitly(new Account("Contacts", AuthenticatorHelper.getAccountType(app)), "", null);
		GlobalSettingsEditor editor = Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get();
		assertFalse(editor.isFinishing());
		assertEquals(app.getString(StringIds.settingsTitle), editor.getTitle());
		// The date format summary shows a sample date in the selected format.
		assertEquals("2024-12-31", editor.findPreference("date_format").getSummary());

		Preference accounts = editor.findPreference("go_to_accounts");
		// Calls the click listener directly; the started activity is read back from the shadow.
		accounts.getOnPreferenceClickListener().onPreferenceClick(accounts);
		assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());

		// Samsung devices keep the standard date format
		ShadowBuild.setManufacturer("samsung");
		ListPreference dateFormat = (ListPreference) Robolectric.buildActivity(GlobalSettingsEditor.class).setup().get().findPreference("date_format");
		assertFalse(dateFormat.isEnabled());
		assertEquals("yyyy-MM-dd", dateFormat.getValue());
	}


	@Test
	public void theAlarmSyncsTheAccountsWithAutoSyncOn()
	{
		String type = AuthenticatorHelper.getAccountType(app);
		Account on = new Account("On", type);
		Account off = new Account("Off", type);
		AccountManager.get(app).addAccountExplicitly(on, "", null);
		AccountManager.get(app).addAccountExplicitly(off, "", null);
		// Only "On" has automatic sync for the contacts authority.
		ContentResolver.setSyncAutomatically(on, ContactsContract.AUTHORITY, true);

		new AutoSyncBroadcastReceiver().onReceive(app, new Intent(app, AutoSyncBroadcastReceiver.class));

		assertEquals(1, ShadowContentResolver.getStatus(on, ContactsContract.AUTHORITY).syncRequests);
		// The third argument creates an empty status when none exists, so a zero count can be read
		// for an account that got no request.
		assertEquals(0, ShadowContentResolver.getStatus(off, ContactsContract.AUTHORITY, true).syncRequests);
	}
}
