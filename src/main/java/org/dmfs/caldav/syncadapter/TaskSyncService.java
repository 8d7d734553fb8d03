package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its IBinder.
 */
public class TaskSyncService extends Service
{
	private static final Object lock = new Object();
	private static TaskSyncAdapter syncAdapter = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		// One adapter per process, created under the lock; this service does not start the trigger
		// helper.
		synchronized (lock)
		{
			if (syncAdapter == null)
			{				
				syncAdapter = new TaskSyncAdapter(getApplicationContext());

			}
		}
	}
}
