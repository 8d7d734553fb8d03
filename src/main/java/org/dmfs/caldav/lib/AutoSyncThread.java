/*
 * Waits for a usable network connection, then asks the sync framework to sync every account of
 * this app's type that has automatic sync enabled and its sync_on_display_on user data set to
 * "true". The network is polled once a second and the thread gives up after about 30 seconds. A
 * short extra pause follows before any request. Once the requests are issued, the time is written
 * into the receiver and onSyncDone is called on it while holding the receiver's monitor.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import external.android.provider.ProviderConstants;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.log.Logger;

/**
 * Thread that syncs all accounts with the sync on display on option set
 */
final class AutoSyncThread extends Thread
{
	final OnDisplayReceiver receiver;

	private final Context context;

	public AutoSyncThread(OnDisplayReceiver onDisplayReceiver, Context context)
	{
		this.receiver = onDisplayReceiver;
		this.context = context;
	}

	@Override
	public void run()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int tries = 0;
		NetworkInfo activeNetwork;
		// first wait until the network is available
		while (((activeNetwork = cm.getActiveNetworkInfo()) == null || !activeNetwork.isAvailable() || !activeNetwork.isConnected()))
		{
			// The counter is bumped before the check. So 30 failed checks each sleep once, and the
			// 31st failed check returns without syncing or calling onSyncDone.
			if (++tries > 30)

			{
				Logger.verbose("org.dmfs.caldav.lib.OnDisplayReceiver", "network not ready after 30 seconds - not syncing");
				return;
			}

			try
			{
				sleep(1000);
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}

		try
		{
			// short extra delay before syncing
			sleep(333);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(context));
		Bundle extras = new Bundle();
		// The same extras bundle is passed with every account's sync request.
		extras.putBoolean("REQUESTAUTOSYNC", true);
		for (Account account : accounts)
		{
			// parseBoolean yields false for null, so accounts that never stored this user data are
			// skipped.
			if (ContentResolver.getSyncAutomatically(account, ProviderConstants.AUTHORITY) && Boolean.parseBoolean(accountManager.getUserData(account, "sync_on_display_on")))
			{
				// sync each account that has sync on display on enabled
				Logger.verbose("org.dmfs.caldav.lib.OnDisplayReceiver", "auto-syncing " + account.name);
				ContentResolver.requestSync(account, ProviderConstants.AUTHORITY, extras);
			}
		}

		// remember last run time
		receiver.lastRunTime = System.currentTimeMillis();
		// lastRunTime is written before, and outside, this lock. Only the onSyncDone call runs
		// under it.
		synchronized (receiver)
		{
			receiver.onSyncDone();
		}
	}
}
