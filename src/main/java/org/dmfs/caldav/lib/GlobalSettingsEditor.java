/*
 * Serves as the entry screen for global settings. If no account of the app's account type exists,
 * it starts the system add-account flow and finishes at once. Otherwise it themes itself, loads
 * the global preference screen and attaches click handlers to two of its entries. Both onCreate
 * and addAccount look up the account type through AuthenticatorHelper.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.dmfs.android.authenticator.AuthenticatorHelper;

public class GlobalSettingsEditor extends PreferenceActivity {
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new ListPreferenceChangeListener(this);

    final void addAccount()
    {
        AccountManager am = AccountManager.get(this);
        String accountType = AuthenticatorHelper.getAccountType(this);
        // Because the activity is passed and no callback is given, the account manager launches
        // the authenticator's add-account screen itself from this activity.
        am.addAccount(accountType, null, null, null, this, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        String accountType = AuthenticatorHelper.getAccountType(this);
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(accountType);

        // A null array and an empty array both count as having no account.
        boolean hasAccount = accounts != null && accounts.length > 0;

        // has the user already created an account?
        if (!hasAccount)
        {
            // super.onCreate must run even on this path, because Android rejects an activity whose
            // onCreate skips it.
            super.onCreate(savedInstanceState);

            // open the "add account" dialog
            addAccount();
            // Finishing right after the request is fine, because the add-account screen runs as
            // its own activity.
            finish();
        }
        else
        {
            // display the general settings pane

            // modify the theme. This has to be done before super.onCreate.
            if (Build.VERSION.SDK_INT >= 14)
            {
                // Theme_DeviceDefault exists only from API level 14, so older devices fall back to
                // the plain Theme.
                this.setTheme(android.R.style.Theme_DeviceDefault);
            }
            else
            {
                this.setTheme(android.R.style.Theme);
            }

            super.onCreate(savedInstanceState);

            // Runs after super.onCreate, so the preference screen can be built on the themed
            // activity.
            addPreferencesFromResource(PreferenceResources.globalPreferencesXml);

            this.setTitle(this.getString(StringIds.settingsTitle));

            // findPreference returns null for an absent key, so both keys must exist in the global
            // preferences XML.
            findPreference("go_to_accounts").setOnPreferenceClickListener(new BlurSettingsClickListener(this));
            findPreference("create_account").setOnPreferenceClickListener(new SettingsClickListener(this));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
