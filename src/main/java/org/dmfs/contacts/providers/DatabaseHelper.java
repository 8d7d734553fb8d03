/*
 * Creates the SQLite database that stores pending group memberships and upgrades it to schema
 * version 2, which adds the account columns.
 */
package org.dmfs.contacts.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper class to create and upgrade the database.
 */
public final class DatabaseHelper extends SQLiteOpenHelper
{

	DatabaseHelper(Context context)
	{
		// Version 2; a database still at version 1 passes through onUpgrade when it is opened.
		super(context, "pendingmemberships.db", null, 2);
	}


	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE pending_memberships ( _id INTEGER PRIMARY KEY AUTOINCREMENT,group_id INTEGER,account_name TEXT,"
			+ "account_type TEXT,contact_uid TEXT,group_type TEXT);");

		// The unique index makes a second insert with the same group, uid and account a conflict,
		// which the provider's insert handles as a duplicate.
		db.execSQL("CREATE UNIQUE INDEX GROUP_INDEX ON pending_memberships ( group_id, contact_uid, account_name, account_type )");
	}


	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2)
		{
			// Rows that date from version 1 get null account columns, so the flush drops them as
			// not matching their group's account.
			db.execSQL("ALTER TABLE pending_memberships ADD COLUMN account_name TEXT;");
			db.execSQL("ALTER TABLE pending_memberships ADD COLUMN account_type TEXT;");
		}
	}
}
