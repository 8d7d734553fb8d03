package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class SyncService extends Service
{
	private static final Object lock = new Object();
	private static SyncAdapter syncAdapter = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Android runs onCreate before onBind, so the adapter is set here.
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		// All service instances share one adapter; the lock keeps it from being created twice.
		synchronized (lock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext());

			}
		}

		// make sure the auto sync trigger helper service is running
		this.startService(new Intent(this, SyncTriggerHelperService.class));
	}


	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}
}
