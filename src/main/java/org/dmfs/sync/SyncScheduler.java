package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.List;

/**
 * Helper class that schedules sync operations for all registered authorities using
 * {@link android.content.ContentResolver#addPeriodicSync(android.accounts.Account, String, android.os.Bundle, long)}.
 */
public final class SyncScheduler
{

	/**
	 * Adds a periodic sync for all syncable authorities.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param interval
	 *            The sync interval in milliseconds.
	 * @param extras
	 *            Any extras that should be bundled with the sync requests triggered by this sync.
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras)
	{
		// Only authorities that are syncable for the account right now get a periodic sync.
		// Passing false means the autosync setting is ignored.
		List<String> authorities = SyncAuthorities.getSyncableAuthorities(account, false);
		for (String authority : authorities)
		{
			// The platform takes the period in seconds, so integer division converts from
			// milliseconds. For example, 3600000 ms becomes 3600 s, and anything under 1000 ms
			// becomes 0.
			ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000);
		}
	}


	/**
	 * Adds a periodic sync for those of the given authorities that are syncable for the account.
	 * 
	 * @param account
	 *            The account to sync.
	 * @param interval
	 *            The sync interval in milliseconds.
	 * @param extras
	 *            Any extras that should be bundled with the sync requests triggered by this sync.
	 * @param authorities
	 *            The authorities to sync.
	 */
	public static void addPeriodicSync(Account account, long interval, Bundle extras, String... authorities)
	{
		List syncableAuthorities = SyncAuthorities.getSyncableAuthorities(account, false);
		for (String authority : authorities)
		{
			// Requested authorities that are not syncable for the account are skipped without
			// notice.
			if (syncableAuthorities.contains(authority))
			{
				ContentResolver.addPeriodicSync(account, authority, extras, interval / 1000);
			}
		}

	}


	/**
	 * Removes a periodic sync for all syncable authorities.
	 * 
	 * @param account
	 *            The account of the sync.
	 * @param extras
	 *            The extras of the periodic sync to remove.
	 */
	public static void removePeriodicSync(Account account, Bundle extras)
	{
		// This only reaches authorities that are syncable now. A periodic sync added while an
		// authority was syncable and left after it stopped being syncable is not removed here.
		List<String> authorities = SyncAuthorities.getSyncableAuthorities(account, false);
		for (String authority : authorities)
		{
			// The extras must match the ones used when the sync was added, or the entry is not
			// found.
			ContentResolver.removePeriodicSync(account, authority, extras);
		}
	}


	/**
	 * Removes a periodic sync for a set of authorities. Note that the authorities aren't checked for existence or syncability.
	 * 
	 * @param account
	 *            The account of the sync.
	 * @param extras
	 *            The extras of the periodic sync to remove.
	 * @param authorities
	 *            The authorities of the sync.
	 */
	public static void removePeriodicSync(Account account, Bundle extras, String... authorities)
	{
		// There is no syncability filter, so this also reaches authorities that have stopped being
		// syncable.
		for (String authority : authorities)
		{
			ContentResolver.removePeriodicSync(account, authority, extras);
		}
	}

}
