package org.dmfs.contacts.providers;

import android.content.Context;

/**
 * Creates the UriTable of the pending memberships provider once per process.
 */
public final class UriTableFactory
{

	private static UriTable instance;


	/**
	 * Returns the single UriTable instance, creating it on first use.
	 * 
	 * @param context
	 *            A Context.
	 * @return The UriTable.
	 */
	public synchronized static UriTable getUriTable(Context context)
	{
		if (instance == null)
		{
			// Example: package "a.b" gives authority "a.b.pendingmemberships".
			String authority = context.getApplicationInfo().packageName + ".pendingmemberships";
			instance = new UriTable(authority);
			instance.register("pending_memberships");
			instance.register("trigger_flush");
		}
		return instance;
	}
}
