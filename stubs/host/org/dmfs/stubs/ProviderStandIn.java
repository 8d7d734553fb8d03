package org.dmfs.stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import static org.robolectric.Shadows.shadowOf;


/**
 * Stand-in for the host programs Robolectric lacks: Android's calendar and contacts providers and the tasks app's provider. A plain SQLite-backed
 * ContentProvider that stores and returns the rows the code writes, table by table (the table is the first segment of the URI path, a second numeric
 * segment selects the row with that _id). Columns are created as the code first names them. For the contacts provider it also serves the display
 * photo of a data row (display_photo/N, the row whose data14 is N) and the photo dimensions.
 */
public class ProviderStandIn extends ContentProvider
{
	/**
	 * The authorities of the calendar, the contacts and the tasks provider.
	 */
	public final static String[] AUTHORITIES = { "com.android.calendar", "com.android.contacts", "com.fruux.android" };

	/**
	 * The labels of these providers, as a device shows them.
	 */
	private final static String[] LABELS = { "Calendar", "Contacts", "Tasks" };

	/**
	 * The columns of a data row of the contacts provider.
	 */
	private final static List<String> DATA_COLUMNS = new ArrayList<String>(Arrays.asList("raw_contact_id", "mimetype", "data_sync1", "data_sync2",
		"data_sync3", "data_sync4"));

	static
	{
		for (int i = 1; i <= 15; ++i)
		{
			DATA_COLUMNS.add("data" + i);
		}
	}

	private final static Pattern NO_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

	private SQLiteDatabase mDb;


	/**
	 * Registers one stand-in under each of {@link #AUTHORITIES} in the running Robolectric environment, as the device's package manager lists
	 * them, and tells the content resolver the sync adapters that the manifest declares, as Android's sync manager reads them from their xml.
	 */
	public static void register()
	{
		Context context = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUTHORITIES.length; ++i)
		{
			ProviderInfo info = new ProviderInfo();
			info.authority = AUTHORITIES[i];
			info.name = ProviderStandIn.class.getName() + "$" + LABELS[i];
			info.packageName = context.getPackageName();
			info.nonLocalizedLabel = LABELS[i];
			Robolectric.buildContentProvider(ProviderStandIn.class).create(info);
			shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
		}
		List<SyncAdapterType> types = new ArrayList<SyncAdapterType>();
		for (ResolveInfo service : context.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter").setPackage(
			context.getPackageName()), PackageManager.GET_META_DATA))
		{
			types.add(syncAdapterType(context, service.serviceInfo));
		}
		ShadowContentResolver.setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
	}


	/**
	 * Returns the sync adapter that the service declares in its android.content.SyncAdapter xml, as Android's sync manager reads it, or
	 * <code>null</code> if it declares none. The service info must hold its meta data.
	 */
	static SyncAdapterType syncAdapterType(Context context, ServiceInfo service)
	{
		XmlResourceParser xml = service.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
		if (xml == null)
		{
			return null;
		}
		try
		{
			while (xml.next() != XmlResourceParser.START_TAG)
			{
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		String ns = "http://schemas.android.com/apk/res/android";
		return new SyncAdapterType(resolve(context, xml.getAttributeValue(ns, "contentAuthority")), resolve(context, xml.getAttributeValue(ns,
			"accountType")), xml.getAttributeBooleanValue(ns, "userVisible", true), xml.getAttributeBooleanValue(ns, "supportsUploading", true));
	}


	private static String resolve(Context context, String value)
	{
		return value != null && value.startsWith("@") ? context.getString(Integer.parseInt(value.substring(1))) : value;
	}


	@Override
	public boolean onCreate()
	{
		mDb = SQLiteDatabase.create(null);
		return true;
	}


	private String table(Uri uri)
	{
		String table = uri.getPathSegments().get(0);
		// like the providers, a new row is neither deleted nor dirty
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0)");
		if ("data".equals(table) && "com.android.contacts".equals(uri.getAuthority()))
		{
			// the data rows have all their columns, and carry the account of their raw contact
			addColumns(table, DATA_COLUMNS);
			addColumns(table(Uri.parse("content://com.android.contacts/raw_contacts")), Arrays.asList("account_name", "account_type"));
		}
		return table;
	}


	/**
	 * Like the contacts provider, the account that the URI's parameters name selects its raw contacts, groups and data rows.
	 */
	private static String account(Uri uri)
	{
		String table = uri.getPathSegments().get(0);
		if (!"com.android.contacts".equals(uri.getAuthority()) || uri.getQueryParameter("account_name") == null)
		{
			return null;
		}
		if ("data".equals(table))
		{
			return "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=? AND account_type=?)";
		}
		return "raw_contacts".equals(table) || "groups".equals(table) ? "account_name=? AND account_type=?" : null;
	}


	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() > 1 && uri.getLastPathSegment().matches("\\d+"))
		{
			selection = and("_id=" + uri.getLastPathSegment(), selection);
		}
		String account = account(uri);
		return account == null ? selection : and(account, selection);
	}


	private static String and(String clause, String selection)
	{
		return selection == null || selection.length() == 0 ? clause : clause + " AND (" + selection + ")";
	}


	/**
	 * The selection arguments of {@link #where(Uri, String)}: the account's name and type first.
	 */
	private static String[] args(Uri uri, String[] selectionArgs)
	{
		if (account(uri) == null)
		{
			return selectionArgs;
		}
		List<String> args = new ArrayList<String>(Arrays.asList(uri.getQueryParameter("account_name"), uri.getQueryParameter("account_type")));
		if (selectionArgs != null)
		{
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}


	private void addColumns(String table, Collection<String> columns)
	{
		for (String column : columns)
		{
			// a prepared "SELECT *" is cached with the columns it had then, so the table info is read anew
			Cursor c = mDb.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=? COLLATE NOCASE", new String[] { table, column });
			boolean known = c.getCount() > 0;
			c.close();
			if (!known)
			{
				// text affinity, like the providers' data columns: a number matches the selection arguments, which are text
				mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\" TEXT");
			}
		}
	}


	/**
	 * Runs an SQL job, adding each column that SQLite reports missing.
	 */
	private <T> T withColumns(String table, Job<T> job)
	{
		while (true)
		{
			try
			{
				return job.run();
			}
			catch (SQLiteException e)
			{
				Matcher m = NO_COLUMN.matcher(String.valueOf(e.getMessage()));
				if (!m.find())
				{
					throw e;
				}
				ArrayList<String> column = new ArrayList<String>();
				column.add(m.group(1));
				addColumns(table, column);
			}
		}
	}

	private interface Job<T>
	{
		T run();
	}


	/**
	 * Returns all columns of the table by name: a prepared "SELECT *" would keep the columns it had when it was cached.
	 */
	private String[] columns(String table)
	{
		Cursor c = mDb.rawQuery("SELECT name FROM pragma_table_info(?)", new String[] { table });
		String[] columns = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); ++i)
		{
			columns[i] = "\"" + c.getString(0) + "\"";
		}
		c.close();
		return columns;
	}


	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder)
	{
		if ("photo_dimensions".equals(uri.getLastPathSegment()))
		{
			MatrixCursor dimensions = new MatrixCursor(new String[] { "display_max_dim", "thumbnail_max_dim" });
			dimensions.addRow(new Object[] { 720, 96 });
			return dimensions;
		}
		final String table = table(uri);
		String from = table;
		if ("data".equals(table) && "com.android.contacts".equals(uri.getAuthority()))
		{
			// like the contacts provider's data view
			from = "data LEFT JOIN (SELECT _id AS raw_id, account_name, account_type FROM raw_contacts) ON raw_contact_id=raw_id";
		}
		final String source = from;
		return withColumns(table, new Job<Cursor>()
		{
			@Override
			public Cursor run()
			{
				Cursor c = mDb.query(source, projection != null ? projection : columns(table), where(uri, selection), args(uri, selectionArgs), null,
					null, sortOrder);
				c.getCount();
				return c;
			}
		});
	}


	@Override
	public Uri insert(Uri uri, final ContentValues values)
	{
		final String table = table(uri);
		addColumns(table, values.keySet());
		long id = mDb.insertOrThrow(table, null, values);
		if (values.get("data15") instanceof byte[])
		{
			addColumns(table, Collections.singleton("data14"));
			mDb.execSQL("UPDATE " + table + " SET data14=_id WHERE _id=?", new Object[] { id });
		}
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs)
	{
		final String table = table(uri);
		addColumns(table, values.keySet());
		return withColumns(table, new Job<Integer>()
		{
			@Override
			public Integer run()
			{
				int count = mDb.update(table, values, where(uri, selection), args(uri, selectionArgs));
				if (values.get("data15") instanceof byte[])
				{
					mDb.execSQL("UPDATE " + table + " SET data14=_id WHERE data15 IS NOT NULL");
				}
				return count;
			}
		});
	}


	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		final String table = table(uri);
		return withColumns(table, new Job<Integer>()
		{
			@Override
			public Integer run()
			{
				return mDb.delete(table, where(uri, selection), args(uri, selectionArgs));
			}
		});
	}


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		Cursor c = query(Uri.parse("content://" + uri.getAuthority() + "/data"), new String[] { "data15" }, "data14=?",
			new String[] { uri.getLastPathSegment() }, null);
		try
		{
			if (!c.moveToFirst() || c.isNull(0))
			{
				throw new FileNotFoundException(uri.toString());
			}
			File file = File.createTempFile("photo", ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(c.getBlob(0));
			out.close();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.getMessage());
		}
		finally
		{
			c.close();
		}
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
