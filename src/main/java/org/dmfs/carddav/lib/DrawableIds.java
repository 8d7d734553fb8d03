package org.dmfs.carddav.lib;

/**
 * These are the drawable resource IDs used by the CardDAV library.
 * 
 */
public class DrawableIds
{
	/**
	 * Fixed numeric drawable ID that must match the app's resource table.
	 */
	public final static int iconResId = 2130837526;
}
