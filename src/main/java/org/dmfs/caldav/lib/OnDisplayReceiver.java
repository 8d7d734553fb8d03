package org.dmfs.caldav.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dmfs.log.Logger;

public class OnDisplayReceiver extends BroadcastReceiver
{
	long lastRunTime = 0;
	Thread refreshThread = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any broadcast other than screen-on is ignored.
		if (!intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			return;
		}
		synchronized (this)
		{
			// The check and the assignment share a lock, so at most one refresh thread gets
			// created.
			if (refreshThread != null)
			{
				Logger.info("org.dmfs.caldav.lib.OnDisplayReceiver", "OnDisplayReceiver thread already running");
				return;
			}
			
			// 300000 ms is five minutes, measured from lastRunTime.
			if (System.currentTimeMillis() - this.lastRunTime < 300000L)
			{
				// the last run was less than five minutes ago
				return;
			}
			
			// Execute loader
			refreshThread = new AutoSyncThread(this, context);
		}
		refreshThread.start();
	}


	/**
	 * Called by the {@link AutoSyncThread} when it is done, so the next screen-on event may start another one.
	 */
	void onSyncDone()
	{
		refreshThread = null;
	}
}
