/*
 * Starts the add-account flow for this app's account type when the preference is clicked. It
 * passes the settings activity so the account manager can launch the authenticator's screen
 * directly, with no features, options or callback.
 */
package org.dmfs.carddav;

import android.accounts.AccountManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import org.dmfs.android.authenticator.AuthenticatorHelper;

final class AddAccountClickListener implements OnPreferenceClickListener
{
	final GlobalSettingsEditor editor;


	AddAccountClickListener(GlobalSettingsEditor editor)
	{
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
		AccountManager.get(this.editor).addAccount(AuthenticatorHelper.getAccountType(this.editor), null, null, null, this.editor, null, null);
		return true;
	}
}
