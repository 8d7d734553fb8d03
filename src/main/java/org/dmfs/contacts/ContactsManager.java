package org.dmfs.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import android.util.Base64;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helper to update the contacts of an account.<br>
 * Basically this is a wrapper around {@link BatchOperations}.
 * 
 */
public final class ContactsManager implements GroupRepository
{
	private final ContentResolver resolver;
	private final Uri rawContactsUri;
	private final String accountType;
	private final String accountName;
	private final Context context;
	private final Uri dataUri;
	/**
	 * Batches that passed the size limit and wait for flush, kept in the order they were filled.
	 */
	private List batches = new ArrayList();
	private BatchOperations currentBatch;
	/**
	 * Static and overwritten by every new instance, so all instances see the format read last.
	 */
	public static String dateFormat;


	public ContactsManager(Context context, String accountName, String accountType)
	{
		this.accountName = accountName;
		this.accountType = accountType;
		this.context = context;
		resolver = this.context.getContentResolver();
		// Both URIs carry the account, so queries and updates touch only this account's rows. The
		// sync adapter flag keeps the provider from marking the changes made here as dirty.
		rawContactsUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
			.appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		currentBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		// Reads the app's default preferences file in private mode. Falls back to the bundled
		// default date format when the key is absent.
		SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		dateFormat = prefs.getString("date_format", context.getString(StringIds.default_date_format));
	}


	/**
	 * Hands out the batch that new operations go into. The limit is checked only here, so a batch
	 * can grow past 80 by whatever the last editor it received adds. Once it holds 81 or more
	 * operations it is parked and a fresh batch is started.
	 */
	private BatchOperations takeBatch()
	{
		if (currentBatch.operations.size() > 80)
		{
			batches.add(currentBatch);
			currentBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		}
		return currentBatch;
	}


	/**
	 * Import a new contact
	 * 
	 * @return an {@link ContactEditor} instance for the updated contact.
	 */
	@Override
	public final ContactEditor getDefault()
	{
		return new ContactEditor(accountName, accountType, takeBatch());
	}


	/**
	 * Edit an existing contact
	 * 
	 * @param id
	 *            - the contact ID
	 * @return an {@link ContactEditor} instance for the updated contact.
	 */
	@Override
	public final ContactEditor getById(long id)
	{
		return new ContactEditor(accountName, accountType, id, takeBatch());
	}


	/**
	 * Import a contact with a specified id
	 * 
	 * @param id
	 *            - the id
	 * @return an {@link ContactEditor} instance for the updated contact.
	 */
	@Override
	public final ContactEditor getBySource(String id)
	{
		return new ContactEditor(accountName, accountType, id, takeBatch());
	}


	/**
	 * Reads out all Contacts of the current account and pushes the data into the supplied {@link CursorHandler}
	 * 
	 * @param handler
	 *            - the handler to be called on every row of the resulting {@link Cursor}
	 */
	public final void loadRawContacts(CursorHandler handler)
	{
		// No selection, so deleted raw contacts are passed to the handler too. A null cursor
		// counts as no rows.
		Cursor allRaw = resolver.query(rawContactsUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2,
			RawContacts.DIRTY, RawContacts.STARRED, RawContacts.DELETED }, null, null, null);

		if (allRaw != null)
		{
			try
			{
				while (allRaw.moveToNext())
				{
					handler.parseRawContact(allRaw);
				}
			}
			finally
			{
				allRaw.close();
			}
		}
	}


	/**
	 * Get all data rows of a raw contact, pass the data to handler.
	 * 
	 * @param id
	 *            the unique ID of a raw contact.
	 * @return <code>true</code> if any rows were found, <code>false</code> otherwise.
	 */
	@Override
	public final boolean forEachMember(long id, CursorHandler handler)
	{
		// There is no MIME type filter, so every data row of the raw contact reaches the handler,
		// not only memberships. Returns false for a null cursor or when no row matches.
		Cursor effectiveMembers = resolver.query(dataUri, null, GroupMembership.RAW_CONTACT_ID + "=?", new String[] { Long.toString(id) }, null);
		if (effectiveMembers == null)
		{
			return false;
		}
		try
		{
			if (effectiveMembers.moveToFirst())
			{
				do
				{
					handler.loadRows(effectiveMembers);
				}
				while (effectiveMembers.moveToNext());
			}
			else
			{
				return false;
			}
		}
		finally
		{
			effectiveMembers.close();
		}
		return true;
	}


	/**
	 * Assigns UIDs to contacts, that don't have one.
	 */
	public final void updateUids()
	{

		// Only dirty, non-deleted raw contacts are visited. A contact keeps its SYNC2 only when
		// its SOURCE_ID also decodes to a string starting with "http". Otherwise it gets a fresh
		// random UUID in SYNC2, which is also written to data_sync4 of all its group memberships.
		long start = System.currentTimeMillis();
		Cursor c = resolver.query(rawContactsUri, new String[] { RawContacts._ID, RawContacts.SOURCE_ID, RawContacts.SYNC1, RawContacts.SYNC2,
			RawContacts.DIRTY, RawContacts.DELETED }, RawContacts.DELETED + "=0 and " + RawContacts.DIRTY + "=1", null, null);
		if (c != null)
		{
			Map idMap = new HashMap();
			try
			{
				ContentValues values = new ContentValues();
				ContentValues datavalues = new ContentValues();
				while (c.moveToNext())
				{
					// Column indices follow the projection: 0 is _ID, 1 is SOURCE_ID and 3 is
					// SYNC2.
					Long id = c.getLong(0);
					String b64uid = c.getString(1);
					String uid = null;
					if (!TextUtils.isEmpty(b64uid))
					{
						try
						{
							uid = new String(Base64.decode(b64uid, 10));
							int l = uid.indexOf("http");
							// A decoding failure and a value not starting with "http" both count
							// as having no source.
							if (l != 0)
							{
								uid = null;
							}
						}
						catch (Exception e)
						{
							uid = null;
						}
					}

					String uid2 = c.getString(3);
					if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(uid2))
					{
						// Remembered so the second pass can fill in memberships that still lack
						// the uid.
						idMap.put(id, uid2);
						continue;
					}

					uid = UUID.randomUUID().toString();
					// values and datavalues are reused across rows. Each put replaces the single
					// key, so no earlier value carries over.
					values.put(RawContacts.SYNC2, uid);
					int count = resolver.update(ContentUris.withAppendedId(rawContactsUri, id), values, null, null);
					Logger.verbose(ContactsManager.class.getName(), "setting uid " + uid + " for " + count + "contacts");

					datavalues.put("data_sync4", uid);
					count = resolver.update(dataUri, datavalues, GroupMembership.RAW_CONTACT_ID + "=" + id + " and " + GroupMembership.MIMETYPE + "=?",
						new String[] { GroupMembership.CONTENT_ITEM_TYPE });
					Logger.verbose(ContactsManager.class.getName(), "updated memberships: " + count);
				}
			}
			finally
			{
				c.close();
			}
			// Second pass: membership rows whose data_sync4 is null or empty get the uid of their
			// raw contact. This only covers contacts kept unchanged in the first pass; rows of
			// other contacts are left as they are.
			Cursor c2 = resolver.query(dataUri, new String[] { GroupMembership._ID, GroupMembership.RAW_CONTACT_ID, "data_sync4" },
				"mimetype=? and (data_sync4 is null or data_sync4=?)", new String[] { GroupMembership.CONTENT_ITEM_TYPE, "" }, null);
			if (c2 == null)
			{
				Logger.verbose(ContactsManager.class.getName(), "c2 = null; time to update uids: " + (System.currentTimeMillis() - start) + " ms");
				return;
			}
			try
			{
				ContentValues datavalues = new ContentValues();
				while (c2.moveToNext())
				{
					Long dataid = c2.getLong(0);
					Long id = c2.getLong(1);
					if (idMap.containsKey(id))
					{
						datavalues.put("data_sync4", (String) idMap.get(id));
						int count = resolver.update(dataUri, datavalues, GroupMembership._ID + "=" + dataid + " and " + GroupMembership.MIMETYPE + "=?",
							new String[] { GroupMembership.CONTENT_ITEM_TYPE });
						Logger.verbose(ContactsManager.class.getName(), "updated memberships: " + count);
					}
				}
			}
			finally
			{
				c2.close();
			}

		}
		Logger.verbose(ContactsManager.class.getName(), "time to update uids: " + (System.currentTimeMillis() - start) + " ms");
	}


	/**
	 * Flush all changes to the content provider.
	 */
	public final void flush()
	{
		// Parked batches run first, in fill order, then the current one, so operations reach the
		// provider in the order they were queued.
		for (Iterator i = batches.iterator(); i.hasNext();)
		{
			BatchOperations b = (BatchOperations) i.next();
			b.execute();
		}
		batches.clear();
		currentBatch.execute();
	}

}
