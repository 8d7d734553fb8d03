/*
 * On SDK level 7 only, this receiver sets a repeating alarm that broadcasts to
 * AutoSyncBroadcastReceiver for each account whose PERIODICSYNC user data is "true". The alarm
 * interval comes from the account's SYNCINTERVAL value. onReceive stores the context and alarm
 * manager in fields before it calls scheduleAutoSync, which reads those fields.
 */
package org.dmfs.carddav.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import org.dmfs.android.authenticator.AuthenticatorHelper;
import org.dmfs.log.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver
{

	/**
	 * Set by onReceive and read by scheduleAutoSync, so that method only works after onReceive has
	 * assigned these fields.
	 */
	private Context context;
	private AlarmManager alarmManager;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// On every other SDK level this receiver does nothing.
		if (Build.VERSION.SDK_INT == 7)
		{
			this.context = context;
			alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
			AccountManager accountManager = AccountManager.get(this.context);
			Account[] accounts = accountManager.getAccountsByType(AuthenticatorHelper.getAccountType(context));
			for (Account account : accounts)
			{
				// parseBoolean returns false for null, so an account without PERIODICSYNC gets no
				// alarm.
				boolean periodicSync = Boolean.parseBoolean(accountManager.getUserData(account, "PERIODICSYNC"));
				if (periodicSync)
				{
					Logger.verbose("org.dmfs.carddav.syncadapter.BootBroadcastReceiver", "enable auto sync for " + account.name);
					try
					{
						// A missing or non-numeric SYNCINTERVAL makes Long.valueOf throw, and the
						// alarm then repeats once a day.
						scheduleAutoSync(Long.valueOf(accountManager.getUserData(account, "SYNCINTERVAL")));
					}
					catch (NumberFormatException e)
					{
						scheduleAutoSync(AlarmManager.INTERVAL_DAY);
					}
				}
			}
		}
	}


	private void scheduleAutoSync(long interval)
	{
		Intent intent = new Intent(context, AutoSyncBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// The intent and request code are the same on every call, so this removes any alarm set
		// earlier before the new one is added.
		alarmManager.cancel(pendingIntent);
		// The first trigger is the current elapsed time, so a sync is requested soon after boot
		// and then about every interval milliseconds.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, pendingIntent);
	}

}
