package org.dmfs.android.uristore;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

/**
 * This class stores a mapping of URIs to accounts.
 */
public final class ResourceIndex
{
	/** Projection to get the local id. */
	private final static String[] idProjection = new String[] { "_id" };
	/** Projection to get the hash code. */
	private final static String[] hashProjection = new String[] { "uri_hash" };

	private final SQLiteDatabase database;
	private final long accountId;

	/**
	 * Shared by every insert; each use overwrites the same keys, and the constructor clears it
	 * after creating an account.
	 */
	final private ContentValues values = new ContentValues();

	/**
	 * A set containing the hashes of all stored URIs.
	 */
	private Set hashes = null;


	/**
	 * Creates a resource index associated with the given <code>account</code>.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param containerId
	 *            The resources container id, typically the base url.
	 * @param containerPath
	 *            The resources local path.
	 * @param account
	 *            The account to which the index belongs.
	 */
	public ResourceIndex(Context context, String containerId, String containerPath, Account account)
	{
		database = new ResourceDatabaseHelper(context, (containerId + containerPath + ".db").replaceAll(":/", "_")).getWritableDatabase();
		Cursor cursor = null;
		// -1 means "not found"; AUTOINCREMENT row ids start at 1.
		long accountId = -1;
		try
		{
			// see if the account already exists
			cursor = database.query("accounts", idProjection, "name = ? AND type = ?", new String[] { account.name, account.type }, null, null, null, "1");
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				accountId = cursor.getLong(0);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		if (accountId < 0)
		{
			// create a new internal account
			values.put("name", account.name);
			values.put("type", account.type);
			accountId = database.insert("accounts", null, values);
			values.clear();
		}

		this.accountId = accountId;
	}


	/**
	 * Returns the uri hash codes stored for this account, or null if the query yields no cursor;
	 * containsUri then always asks the database.
	 */
	private Set loadHashes()
	{
		Cursor cursor = null;
		try
		{
			// query the hashes of all URIs of this account
			cursor = database.query("resources", hashProjection, "account = ?", new String[] { Long.toString(accountId) }, null, null, null);
			if (cursor == null)
			{
				return null;
			}
			// Capacity is at least 64, so a small or empty index has room for additions.
			Set result = new HashSet(Math.max(cursor.getCount(), 64));
			while (cursor.moveToNext())
			{
				result.add(cursor.getInt(0));
			}

			return result;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}


	/**
	 * Closes the underlying database instance.
	 */
	public final void close()
	{
		database.close();
	}


	/**
	 * Adds a new entry for <code>uri</code>. This method assumes that {@link #containsUri(String)} has already checked that the uri didn't already exist.
	 * 
	 * @param uri
	 *            The URI to add.
	 */
	public final void addUri(String uri)
	{
		// Callers must check containsUri first; a second insert of the same account and uri breaks
		// the unique index and is not stored.
		values.put("account", accountId);
		values.put("uri", uri);
		values.put("uri_hash", uri.hashCode());
		database.insert("resources", null, values);
		// The cache is only updated once loaded; if it is not loaded yet, the next containsUri
		// reads this row from the table.
		if (hashes != null)
		{
			hashes.add(uri.hashCode());
		}
	}


	/**
	 * Removes a URI from the database.
	 * 
	 * @param uri
	 *            The URI to remove.
	 */
	public final void removeUri(String uri)
	{
		database.delete("resources", "account = ? AND uri = ?", new String[] { Long.toString(accountId), uri });
		if (hashes != null)
		{
			Cursor cursor = null;
			try
			{
				// keep the hash while another URI of this account still shares it
				cursor = database.query("resources", idProjection, "account = ? AND uri_hash = ?",
					new String[] { Long.toString(accountId), Integer.toString(uri.hashCode()) }, null, null, null, "1");
				if (cursor != null && cursor.getCount() == 0)
				{
					hashes.remove(uri.hashCode());
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}


	/**
	 * Checks whether a given <code>uri</code> is already stored as resource.
	 * 
	 * @param uri
	 *            The URI to check.
	 * @return <code>true</code> if the URI is stored as resource, <code>false</code> otherwise.
	 */
	public final boolean containsUri(String uri)
	{
		// Loaded lazily on the first check, then kept in step by addUri and removeUri.
		if (hashes == null)
		{
			this.hashes = loadHashes();
		}
		// A missing hash proves the URI is absent; a matching hash may be a collision, so the
		// table is queried to confirm.
		if (hashes == null || hashes.contains(uri.hashCode()))
		{
			Cursor cursor = null;
			try
			{
				cursor = database.query("resources", null, "account = ? AND uri = ?", new String[] { Long.toString(accountId), uri }, null, null, null, "1");
				return (cursor != null && cursor.getCount() > 0);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		else
		{
			return false;
		}
	}

}
