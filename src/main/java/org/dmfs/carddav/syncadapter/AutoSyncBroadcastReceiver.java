/*
 * Asks the system to sync contacts for each account of the authenticator's account type that has
 * automatic sync turned on for the contacts authority, and marks each request with a
 * REQUESTAUTOSYNC extra.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.log.Logger;

public class AutoSyncBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.verbose("org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver", "received AutoSyncBroadCast");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(context));
		// One bundle is built once and passed with every request in the loop, so all requests
		// carry the same extras.
		Bundle bundle = new Bundle();
		bundle.putBoolean("REQUESTAUTOSYNC", true);
		for (Account account : accounts)
		{
			// Accounts where automatic sync is off for contacts get no request, so this receiver
			// cannot override that setting.
			if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
			{
				Logger.verbose("org.dmfs.carddav.syncadapter.AutoSyncBroadcastReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, bundle);
			}
		}
	}

}
