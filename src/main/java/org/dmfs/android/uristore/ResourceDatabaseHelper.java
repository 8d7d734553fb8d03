package org.dmfs.android.uristore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * {@link SQLiteDatabase} helper.
 */
final class ResourceDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Constructs a new instance of this class.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param cache_key
	 *            The name of the database.
	 */
	ResourceDatabaseHelper(Context context, String cache_key)
	{
		// Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade, which currently
		// leaves the tables unchanged.
		super(context, cache_key, null, 1);
	}


	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE accounts ( _id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT,name TEXT);");
		db.execSQL("CREATE TABLE resources ( _id INTEGER PRIMARY KEY AUTOINCREMENT,account INTEGER,uri_hash INTEGER,uri TEXT);");
		// Each uri can appear only once per account; uri_hash is not indexed.
		db.execSQL("CREATE UNIQUE INDEX URL_INDEX ON resources ( account, uri )");
	}


	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// no upgrade scenario yet
	}
}
