package org.dmfs.carddav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts a single SyncAdapter that is shared by every instance of this service in the process.
 */
public class SyncService extends Service
{
	/**
	 * Lock object to guard {@link #syncAdapter}.
	 */
	private static final Object syncLock = new Object();
	/**
	 * The singleton sync adapter instance.
	 */
	private static SyncAdapter syncAdapter = null;


	/**
	 * onCreate always runs before onBind, so syncAdapter is set by this point.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// get the sync adapters binder
		return syncAdapter.getSyncAdapterBinder();
	}


	@Override
	public void onCreate()
	{
		// instantiate sync adapter in a thread safe way
		synchronized (syncLock)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}
}
