package org.dmfs.contacts.providers;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of URIs used for this content provider.
 */
public final class UriTable
{
	/**
	 * The uris. The key is the table name and the value is the corresponding URI.
	 * 
	 * For the root URI the table name will be <code>null</code>.
	 */
	private final Map uris = new HashMap();

	/**
	 * The authority of this UriTable.
	 */
	public final String authority;


	/**
	 * Create a URI table for the given authority.
	 * 
	 * @param authority
	 *            The authority of the provider.
	 */
	UriTable(String authority)
	{
		// The root URI is stored under the null key, which HashMap allows.
		this.authority = authority;
		// root URI
		uris.put(null, Uri.parse("content://" + authority));
	}


	/**
	 * Register a table with this UriTable.
	 * 
	 * @param table
	 *            The name of the table.
	 */
	final void register(String table)
	{
		uris.put(table, Uri.parse("content://" + authority + "/" + table));
	}


	/**
	 * Retrieve the URI for a given table. To retrieve the URI for the root content use <code>null</code> as table.
	 * 
	 * @param table
	 *            The name of the table or <code>null</code> for the root content;
	 * @return The URI, or <code>null</code> if no such table was registered.
	 */
	public final Uri getUri(String table)
	{
		// Unregistered names return null. insert treats that as a failure.
		return (Uri) uris.get(table);
	}
}
