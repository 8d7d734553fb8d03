package org.dmfs.carddav;

import android.content.Context;

/**
 * Holds global flags that are set when the settings are opened.
 * 
 */
public final class SyncAppState
{
	/**
	 * <code>false</code> if the app runs under the package org.dmfs.carddav.sync.
	 */
	public static boolean syncEnabled = true;

	/**
	 * <code>true</code> once {@link #initialize(Context)} has been called.
	 */
	public static boolean initialized = false;


	/**
	 * Sets syncEnabled to false only under the org.dmfs.carddav.sync package and never back to
	 * true; repeated calls are harmless.
	 */
	public static void initialize(Context context)
	{
		if ("org.dmfs.carddav.sync".equals(context.getPackageName()))
		{
			syncEnabled = false;
		}
		initialized = true;
	}
}
