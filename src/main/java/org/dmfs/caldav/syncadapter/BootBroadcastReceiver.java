/*
 * Starts SyncTriggerHelperService when its broadcast arrives, then schedules an inexact repeating
 * alarm that broadcasts to AutoSyncBroadcastReceiver for each account of the app's type whose
 * PERIODICSYNC user data reads as true. Every account builds an equal PendingIntent, so cancel and
 * set act on one alarm, and the last qualifying account's SYNCINTERVAL decides the period.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.log.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	private Context appContext = null;
	private AlarmManager alarmManager;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		appContext = context;
		// make sure a service is running to enable sync triggers like screen-on
		context.startService(new Intent(context, SyncTriggerHelperService.class));

		// set up preset timers for auto sync
		this.alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

		AccountManager accountManager = AccountManager.get(appContext);
		Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(appContext));
		for (Account account : accounts)
		{
			// parseBoolean yields false for null or for any text other than "true" in any letter
			// case, so accounts without this key get no alarm.
			boolean periodicSyncChoosen = Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC"));
			if (periodicSyncChoosen)
			{
				Logger.verbose("org.dmfs.caldav.syncadapter.BootBroadcastReceiver", "enable auto sync for "  + account.name);
				// if periodic sync is choosen for the account, parse the interval and start the alarm
				long syncInterval = Long.valueOf(accountManager.getUserData(account, "SYNCINTERVAL"));

				Intent autoSyncBroadcastReceiverIntent = new Intent(appContext, AutoSyncBroadcastReceiver.class);
				PendingIntent autoSyncBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(appContext, 0, autoSyncBroadcastReceiverIntent, 0);
				this.alarmManager.cancel(autoSyncBroadcastReceiverPendingIntent);
				// The first trigger is the current elapsed time, so the alarm fires about at once;
				// the interval is in milliseconds, and the alarm wakes the device.
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), syncInterval, autoSyncBroadcastReceiverPendingIntent);
			}
		}
	}

}
