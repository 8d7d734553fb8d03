/*
 * Keeps an OnDisplayReceiver registered for screen-on broadcasts for as long as this started,
 * unbound service lives, since that broadcast reaches only receivers registered at runtime. It
 * registers in onCreate and unregisters in onDestroy, and it shows any failure as a bug
 * notification instead of throwing.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import org.dmfs.bugNotifications.NotificationBuilder;
import org.dmfs.caldav.lib.OnDisplayReceiver;

/**
 * Service helper to trigger sync operations for auto synced accounts.
 * 
 */
public class SyncTriggerHelperService extends Service
{
	private Context appContext = null;

	private BroadcastReceiver screenReceiver = null;


	@Override
	public IBinder onBind(Intent intent)
	{
		// no binding
		return null;
	}


	@Override
	public void onCreate()
	{
		this.appContext = getApplicationContext();
		try
		{
			// react on display ON
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenReceiver = new OnDisplayReceiver();
			registerReceiver(screenReceiver, filter);
		}
		catch (Exception e1)
		{
			new NotificationBuilder(this.appContext, e1).show();
		}
	}


	@Override
	public void onDestroy()
	{
		try
		{
			// If registration failed in onCreate, this call throws, and the catch reports it
			// through the same notification path.
			this.unregisterReceiver(this.screenReceiver);
		}
		catch (Exception e)
		{
			new NotificationBuilder(appContext, e).show();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, so onCreate
		// registers the receiver again.
		return START_STICKY;
	}

}
