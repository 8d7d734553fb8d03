/*
 * A next step that is always offered and whose button opens this app's account settings for the
 * given account; its texts come from string resources, and the message has the app name filled in.
 */
package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.carddav.lib.StringIds;

/**
 * A {@link NextStep} implementation that suggests to edit the account's sync settings.
 * 
 */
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
		return context.getString(StringIds.editAccountSettingsTitle);
	}


	@Override
	public final String getMessage()
	{
		return context.getString(StringIds.editAccountSettingsMessage, context.getString(StringIds.appName));
	}


	@Override
	public final String getButtonText()
	{
		return context.getString(StringIds.editAccountSettingsButton);
	}


	@Override
	public final Intent getIntent()
	{
		Intent intent = new Intent("org.dmfs.carddav.sync.ACCOUNT_SETTINGS");
		// Limits resolution to this app's own package, so only its settings screen receives the
		// account.
		intent.setPackage(context.getPackageName());
		intent.putExtra("account", account);
		return intent;
	}

}
