package org.dmfs.carddav.lib;

/**
 * Some resource IDs that don't fit into any of the categories.
 */
public class MiscResourceIds
{
	/**
	 * Fixed numeric resource ID that must match the app's resource table.
	 */
	public final static int resId = 2131492864;
}
