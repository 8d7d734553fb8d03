/*
 * Content provider over the pending memberships table, which stores group memberships for contacts
 * that may not yet exist as raw contacts. Inserts, deletes and plain queries on the
 * pending_memberships URI go straight to the table. A query on trigger_flush writes the pending
 * rows instead: each row's group must still belong to the stored account, the raw contact is
 * looked up by uid in SYNC2, and a GroupMembership insert is queued. The batch then runs and
 * handled rows are deleted. onCreate must run first, because it opens the database and builds the
 * URI matcher.
 */
package org.dmfs.contacts.providers;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Logger;

public final class PendingMembershipProvider extends ContentProvider
{
	private SQLiteDatabase database;
	private UriTable uriTable;
	private UriMatcher uriMatcher;


	/**
	 * Returns the _id of the first raw contact in the account whose SYNC2 equals the uid, or -1 if
	 * there is none or the cursor is null.
	 */
	private final long findRawContactId(String id, Account account)
	{
		Cursor cursor = getContext().getContentResolver().query(RawContacts.CONTENT_URI,
			new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.SYNC2 }, "sync2=? and account_name=? and account_type=?", new String[] { id, account.name, account.type },
			null);

		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					return cursor.getLong(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return -1;
	}


	/**
	 * Groups whose account name or type is null or empty are left out of the map, so their pending
	 * rows are dropped during a flush.
	 */
	private final Map loadGroupAccounts()
	{
		// map the id of each group to its account
		Map<Long, Account> map = new HashMap<Long, Account>();

		Cursor cursor = getContext().getContentResolver().query(Groups.CONTENT_URI,
			new String[] { Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE }, null, null, null);

		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					Long rowId = cursor.getLong(0);
					String account_name = cursor.getString(1);
					String account_type = cursor.getString(2);
					if (rowId != null && account_name != null && account_name.length() != 0 && account_type != null && account_type.length() != 0)
					{
						map.put(rowId, new Account(account_name, account_type));
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return map;
	}


	@Override
	public final int delete(Uri uri, String where, String[] whereArgs)
	{
		switch (uriMatcher.match(uri))
		{

			case 1:
			{
				// A null where deletes every row of the table; observers of the given URI are told
				// afterwards.
				int count = database.delete("pending_memberships", where, whereArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				return count;
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	@Override
	public final String getType(Uri uri)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
				return "vnd.android.cursor.dirvnd.org.dmfs.contacts.pending_membership";
			case 2:
				return "vnd.android.cursor.dirvnd.org.dmfs.contacts.pending_membership_trigger_flush";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}


	@Override
	public final Uri insert(Uri uri, ContentValues values)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
			{
				Logger.verbose("PendingMembershipProvider", "inserting pending ms " + values.getAsString("contact_uid"));

				long rowId;
				// insertWithOnConflict exists only from API level 8. With CONFLICT_IGNORE, a row
				// that duplicates the unique index returns -1 instead of throwing.
				if (Build.VERSION.SDK_INT >= 8)
				{
					rowId = database.insertWithOnConflict("pending_memberships", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				else
				{
					// On older versions, insert also returns -1 when a constraint fails, so both
					// paths reach the duplicate lookup below.
					rowId = database.insert("pending_memberships", null, values);
				}
				if (rowId == -1)
				{
					// group_type is not part of the unique index, so it is left out of the lookup.
					// The other values build an AND of key=? terms, e.g. group_id 3 and
					// contact_uid "u" give "group_id=? and contact_uid=?" with arguments "3" and
					// "u".
					values.remove("group_type");
					
					// that was a duplicate, find it and return
					StringBuilder sb = new StringBuilder();
					// The array is sized after the removal, so there is exactly one slot for each
					// remaining key.
					String[] params = new String[values.size()];
					int count = 0;
					for (Map.Entry<String, Object> entry : values.valueSet())
					{
						if (count > 0)
						{
							sb.append(" and ");
						}
						sb.append(entry.getKey()).append("=?");
						// Each remaining value must be non-null, since toString is called on it.
						params[count++] = entry.getValue().toString();
					}

					Cursor cursor = database.query("pending_memberships", new String[] { "_id" }, sb.toString(), params, null, null, null);
					if (cursor != null)
					{
						try
						{
							if (cursor.moveToFirst())
							{
								rowId = cursor.getLong(0);
							}
						}
						finally
						{
							cursor.close();
						}
					}
				}
				Uri memberUri = uriTable.getUri("pending_memberships");
				// If no existing row was found, rowId stays -1 and the caller gets an
				// SQLException.
				if (rowId >= 0 && memberUri != null)
				{
					Uri contactUri = ContentUris.withAppendedId(memberUri, rowId);
					getContext().getContentResolver().notifyChange(contactUri, null);
					return contactUri;
				}
				else
				{
					throw new SQLException("Failed to insert row into " + uri);
				}
			}

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	@Override
	public final boolean onCreate()
	{
		Context con = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(con);
		database = dbHelper.getWritableDatabase();
		// The URI table is shared by the whole process; its authority is the package name plus
		// ".pendingmemberships".
		uriTable = UriTableFactory.getUriTable(getContext());

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(uriTable.authority, "pending_memberships", 1);
		uriMatcher.addURI(uriTable.authority, "trigger_flush", 2);

		// The provider reports success only when a writable database was obtained.
		return database != null;
	}


	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (uriMatcher.match(uri))
		{
			case 1:
				Cursor cursor = database.query("pending_memberships", projection, selection, selectionArgs, null, null, sortOrder);
				if (cursor != null)
				{
					// This lets cursor observers hear the notifications that insert and delete
					// send.
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				}
				return cursor;
			case 2:
			{
				long start = System.currentTimeMillis();
				Logger.verbose("PendingMembershipProvider", "writing memberships");
				// ok, let's write those.
				// read pending memberships
				Map groupAccounts = loadGroupAccounts();

				// The caller's selection limits which pending rows are flushed; a null selection
				// flushes them all.
				cursor = database.query("pending_memberships", new String[] { "_id", "group_id",
					"contact_uid", "group_type", "account_name", "account_type" }, selection, selectionArgs, null, null, null);
				if (cursor != null)
				{
					List<Long> deletableIds = new ArrayList<Long>();
					BatchOperations ops = new BatchOperations(getContext().getContentResolver(), RawContacts.CONTENT_URI.getAuthority());
					try
					{
						while (cursor.moveToNext())
						{
							Long pendingId = cursor.getLong(0);
							Long groupId = cursor.getLong(1);
							String contactUid = cursor.getString(2);
							String groupType = cursor.getString(3);
							String account_name = cursor.getString(4);
							String account_type = cursor.getString(5);

							Account account = (Account) groupAccounts.get(groupId);

							// A group that no longer exists is missing from the map, so its row is
							// dropped the same way.
							if (account == null || !account.name.equals(account_name) || !account.type.equals(account_type))
							{
								// drop entries whose group does not belong to the stored account
								deletableIds.add(pendingId);
								continue;
							}
							// find the raw contact id
							long rawContactId = findRawContactId(contactUid, account);

							// When no raw contact carries the uid yet, the row is neither written
							// nor deleted, so a later flush tries it again.
							if (rawContactId >= 0)
							{
								// The account parameters and caller_is_syncadapter mark the insert
								// as a sync-adapter write for that account.
								ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon()
									.appendQueryParameter(RawContacts.ACCOUNT_NAME, account_name).appendQueryParameter(RawContacts.ACCOUNT_TYPE, account_type)
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
								builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
								builder.withValue(GroupMembership.RAW_CONTACT_ID, rawContactId);
								builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
								builder.withValue(GroupMembership.SYNC4, contactUid);
								// SYNC4 and SYNC3 carry the uid and group type, the same columns
								// GroupMembershipEntity reads back from Data rows.
								builder.withValue(GroupMembership.SYNC3, groupType);
								Logger.verbose("PendingMembershipProvider", "adding " + contactUid + "(" + rawContactId + ") to group " + groupId);
								ops.add(builder.build());
								deletableIds.add(pendingId);
							}
						}
					}
					finally
					{
						cursor.close();
					}
					Logger.verbose("PendingMembershipProvider", "writing memberships execute");
					// Pending rows are deleted only after execute returns, so if it throws, no row
					// is removed.
					ops.execute();
					for (Long id : deletableIds)
					{
						// The id is a number read from the table, so the clause becomes, for
						// example, "_id=12".
						database.delete("pending_memberships", "_id=" + id, null);
					}
				}
				Logger.verbose("PendingMembershipProvider", "writing memberships done in " + (System.currentTimeMillis() - start) + " ms");
				
				// A flush returns no cursor, so callers always get null.
				return null;
			}
			default:
				throw new UnsupportedOperationException("query not allowed on " + uri);
		}
	}


	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Updates are not supported; pending rows can only be inserted, queried, flushed or
		// deleted.
		throw new UnsupportedOperationException("update not allowed");
	}
}
