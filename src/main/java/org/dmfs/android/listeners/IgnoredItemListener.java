package org.dmfs.android.listeners;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the list of items an account skips, because they don't contain the component that is synced. The list is stored per account and provider
 * authority in the shared preferences.
 */
public final class IgnoredItemListener
{
	private final SharedPreferences preferences;
	private final String key;
	private final Set ignored;


	/**
	 * Loads the list of ignored items of an account.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param prefix
	 *            The prefix of the preferences file name.
	 * @param authority
	 *            The authority of the provider the items are synced to.
	 * @param account
	 *            The {@link Account} the items belong to.
	 */
	public IgnoredItemListener(Context context, String prefix, String authority, Account account)
	{
		preferences = context.getSharedPreferences(prefix + authority, Context.MODE_PRIVATE);
		key = account.type + ":" + account.name;
		ignored = new HashSet(preferences.getStringSet(key, new HashSet()));
	}


	/**
	 * Returns whether the item with the given href is ignored.
	 */
	public boolean isIgnored(String href)
	{
		return ignored.contains(href);
	}


	/**
	 * Called when an item has been found that is to be ignored from now on.
	 */
	public void onItemIgnored(String href)
	{
		ignored.add(href);
	}


	/**
	 * Called when an ignored item has been removed from the server, so it's no longer in the list.
	 */
	public void notifyIgnored(String href)
	{
		ignored.remove(href);
	}


	/**
	 * Stores the list.
	 */
	public void save()
	{
		preferences.edit().putStringSet(key, ignored).commit();
	}
}
