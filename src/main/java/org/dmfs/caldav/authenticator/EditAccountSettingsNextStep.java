/*
 * Offers a post-setup step that opens this app's account-settings screen for the given account.
 * The title, message and button text come from string resources, and the app name is inserted into
 * the message. getIntent builds an intent tied to this package and passes the account along.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.StringIds;

public class EditAccountSettingsNextStep extends NextStep
{


	public EditAccountSettingsNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public final boolean isAvailable()
	{
		return true;
	}


	@Override
	public final String getTitle()
	{
		return context.getString(StringIds.next_step_edit_settings_title);
	}


	@Override
	public final String getMessage()
	{
		return context.getString(StringIds.next_step_edit_settings_message, context.getString(StringIds.app_name));
	}


	@Override
	public final String getButtonText()
	{
		return context.getString(StringIds.next_step_edit_settings_button);
	}


	@Override
	public final Intent getIntent()
	{
		Intent intent = new Intent("org.dmfs.caldav.sync.ACCOUNT_SETTINGS");
		// Limiting the intent to this app's own package keeps the custom action from resolving to
		// an activity in another app.
		intent.setPackage(context.getPackageName());
		// The account travels under the "account" extra.
		intent.putExtra("account", account);
		return intent;
	}
}
