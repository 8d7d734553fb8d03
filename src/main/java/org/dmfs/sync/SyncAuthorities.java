package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to retrieve sync authorities.
 */
public final class SyncAuthorities
{
	/**
	 * Returns the syncable authorities for this account. Note, that an authority that is registered by more than one sync adapter is listed only once.
	 * 
	 * @param account
	 *            The account to check.
	 * @param auto
	 *            If <code>true</code> only those authorities will be returned that have autosync enabled.
	 * @return A list of authorities.
	 */
	public static List getSyncableAuthorities(Account account, boolean auto)
	{
		List authorities = new ArrayList();
		for (SyncAdapterType sync : ContentResolver.getSyncAdapterTypes())
		{
			String authority = sync.authority;
			// Only a positive value counts as syncable; zero and negative values are skipped. The
			// contains check keeps an authority shared by several adapters from being listed
			// twice.
			if (ContentResolver.getIsSyncable(account, authority) > 0 && !authorities.contains(authority))
			{
				if (!auto || ContentResolver.getSyncAutomatically(account, authority))
				{
					authorities.add(authority);
				}
			}
		}
		// If nothing qualifies, an empty list is returned, never null.
		return authorities;
	}
}
