/*
 * Turns a click on an account preference into an account action: the preference title is used as
 * the account name, paired with the activity's account type.
 */
package org.dmfs.carddav.authenticator;

import android.accounts.Account;
import android.preference.Preference;

final class AccountPreferenceClickListener implements Preference.OnPreferenceClickListener {

	final AccountListActivity activity;

	AccountPreferenceClickListener(AccountListActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		Account account = new Account(preference.getTitle().toString(),
			activity.accountType);
		activity.launchAccountAction(account);
		// Returning true marks the click as handled.
		return true;
	}

}
