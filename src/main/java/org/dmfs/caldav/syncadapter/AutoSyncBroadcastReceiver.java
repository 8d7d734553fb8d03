/*
 * Reacts to the auto-sync alarm: unless the provider is disabled, it looks up every account of the
 * app's account type and asks the framework to sync the provider authority for each account that
 * has automatic sync on and no periodic sync registered. All of these requests share one extras
 * bundle carrying the REQUESTAUTOSYNC flag.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import external.android.provider.ProviderConstants;
import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.log.Logger;

/**
 * This is called by the timer installed for auto sync.
 * 
 */
public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (ProviderConstants.DISABLED)
			return;

		Logger.verbose("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "received AutoSyncBroadCast");

		AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(context));

		Bundle syncBundle = new Bundle();
		syncBundle.putBoolean("REQUESTAUTOSYNC", true);

		for (Account account : accounts)
		{
			// Both checks query the framework for each account; an account with one periodic sync
			// gets a list of size 1 and is skipped.
			if (ContentResolver.getSyncAutomatically(account, ProviderConstants.AUTHORITY) && ContentResolver.getPeriodicSyncs(account, ProviderConstants.AUTHORITY).size() == 0)
			{
				// sync only accounts that have auto sync turned on, but no periodic sync configured
				Logger.verbose("org.dmfs.caldav.syncadapter.AutoSyncBroadcastReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ProviderConstants.AUTHORITY, syncBundle);
			}
		}

	}
}
