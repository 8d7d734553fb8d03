/*
 * Shows the global settings screen from an XML preference resource, but wires it up only when at
 * least one account of this app's account type exists; otherwise it starts adding such an account
 * and closes itself. With an account present it initializes the shared app state. It keeps the
 * date-format list's summary in step with its chosen entry through a change listener, and attaches
 * click listeners that open the accounts screen and the add-account flow.
 */
package org.dmfs.carddav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.lib.XmlIds;

public class GlobalSettingsEditor extends PreferenceActivity
{
	private ListPreference dateFormatPreference;
	/**
	 * Built with the activity itself, so the listener can refer back to this editor.
	 */
	private final OnPreferenceChangeListener summaryListener = new SummaryUpdateListener(this);


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlIds.globalSettings);
		String accountType = AuthenticatorHelper.getAccountType(this);
		Account[] existingAccounts = AccountManager.get(this).getAccountsByType(accountType);
		boolean hasAccount = existingAccounts != null && existingAccounts.length > 0;

		if (hasAccount)
		{
			SyncAppState.initialize(this);
			setTitle(getString(StringIds.settingsTitle));

			dateFormatPreference = (ListPreference) findPreference("date_format");
			dateFormatPreference.setOnPreferenceChangeListener(summaryListener);
			/*
			 * Force the standard date format on Samsung devices.
			 */
			if ("samsung".equalsIgnoreCase(Build.MANUFACTURER))
			{
				dateFormatPreference.setEnabled(false);
				dateFormatPreference.setValue("yyyy-MM-dd");
			}
			// Set after the optional forced value, so the summary shows the label of whatever
			// value is now stored.
			dateFormatPreference.setSummary(dateFormatPreference.getEntry());

			Preference accountsbutton = findPreference("go_to_accounts");
			accountsbutton.setOnPreferenceClickListener(new AccountsSettingsClickListener(this));

			Preference createAccounts = findPreference("create_account");
			// The create-account entry may be absent from the preference resource, so it is wired
			// only when found.
			if (createAccounts != null)
			{
				createAccounts.setOnPreferenceClickListener(new AddAccountClickListener(this));
			}
		}
		else
		{
			/*
			 * If there is no such account yet, start adding one and close the settings.
			 */
			AccountManager.get(this).addAccount(AuthenticatorHelper.getAccountType(this), null, null, null, GlobalSettingsEditor.this, null, null);
			finish();
		}
	}
}
