/*
 * Manages the groups of one account in the contacts provider and hands out GroupEditors that share
 * two batches. initialize creates the static instance and fills static caches of all non-deleted
 * groups, keyed by id and by upper-cased title. getTitle and findOrCreateGroup read these caches,
 * and findOrCreateGroup also adds the groups it creates. Editors queue group operations in
 * contactsBatch and membership rows in accountBatch. flush applies the group operations; commit
 * then has each editor add its collected members, applies accountBatch and queries trigger_flush.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.providers.UriTable;
import org.dmfs.contacts.providers.UriTableFactory;
import org.dmfs.log.Logger;

/**
 * {@link GroupManager} manages a set of groups in the content provider.
 * 
 */
public final class GroupManager implements GroupEditorFactory
{
	private final String accountName;
	private final String accountType;
	private final Context context;

	private final Uri groupsUri;
	private final Uri dataUri;
	/**
	 * Built exactly like groupsUri; only forEachCategoryGroup reads it.
	 */
	private final Uri groupsAccountUri;
	private final ContentResolver resolver;

	/**
	 * Receives the group operations of every editor this manager creates. accountBatch holds their
	 * pending_memberships operations on the provider's own authority.
	 */
	private final BatchOperations contactsBatch;
	private final BatchOperations accountBatch;
	private final UriTable provider;

	/**
	 * Every editor handed out, kept so that commit can reach the members each one collected.
	 */
	private final ArrayList editors = new ArrayList(8);

	// static cache
	private static Map groupsById;
	/**
	 * Maps an upper-cased title to the set of ids of non-deleted groups with that title, across
	 * all accounts.
	 */
	private static Map groupsByTitle;
	/**
	 * Set by initialize and replaced on each call; null until the first call.
	 */
	private static GroupManager instance;


	public GroupManager(Context context, String accountName, String accountType)
	{
		super();

		this.accountName = accountName;
		this.accountType = accountType;
		this.context = context;
		resolver = context.getContentResolver();
		provider = UriTableFactory.getUriTable(context);

		groupsUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Groups.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
			.appendQueryParameter(RawContacts.ACCOUNT_NAME, this.accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		groupsAccountUri = ContactsContract.Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Groups.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		contactsBatch = new BatchOperations(resolver, ContactsContract.AUTHORITY);
		accountBatch = new BatchOperations(resolver, provider.authority);

	}


	/**
	 * Returns the cached title only when the stored group type matches. TextUtils.equals treats
	 * two nulls as equal, so a group with no type matches a null groupType. A missing cache or
	 * unknown id gives null.
	 */
	public static String getTitle(long groupId, String groupType)
	{
		if (groupsById == null)
		{
			Logger.verbose("org.dmfs.contacts.GroupManager", "GroupManager not initialized");
			return null;
		}

		GroupInfo group = (GroupInfo) groupsById.get(groupId);

		if (group == null)
		{
			return null;
		}

		if (TextUtils.equals(groupType, group.groupType))
		{
			return group.title;
		}

		return null;
	}


	/**
	 * Get the active group manager.
	 * 
	 * @return The active group manager.
	 */
	public static GroupManager getInstance()
	{
		return instance;
	}


	/**
	 * Assign the sync adapter's groupType to all groups of the account that have no groupType set.
	 * 
	 * @param resolver
	 *            {@link ContentResolver} to use.
	 * @param defaultGroupType
	 *            The default groupType, nothing is done if this is <code>null</code>.
	 * @param accountType
	 *            The account type.
	 * @param accountName
	 *            The account name.
	 */
	public static void initGroups(ContentResolver resolver, String defaultGroupType, String accountType, String accountName)
	{
		// defaultGroupType only decides whether anything runs; the value written to SYNC3 is
		// SyncAdapter.groupType.
		if (defaultGroupType == null)
		{
			Logger.verbose("org.dmfs.contacts.GroupManager", "no group type set yet");
		}
		else
		{
			long start = System.currentTimeMillis();

			// The query already selects groups with a null SYNC3, so each returned row reaches the
			// isEmpty branch below.
			Cursor c =
				resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE, Groups.SYSTEM_ID, Groups.SYNC3 },
					Groups.ACCOUNT_TYPE + "=? and " + Groups.ACCOUNT_NAME + "=? and " + Groups.SYNC3 + " is null", new String[] { accountType,
						accountName }, null);

			if (c != null)
			{
				BatchOperations batchOperations = new BatchOperations(resolver, ContactsContract.AUTHORITY);
				try
				{
					while (c.moveToNext())
					{
						Long id = c.getLong(0);
						String title = c.getString(1);
						String systemId = c.getString(2);
						String groupType = c.getString(3);

						Logger.verbose("org.dmfs.contacts.GroupManager", "processing group " + title + "  :  " + groupType + "  :  " + systemId);

						if (TextUtils.isEmpty(groupType))
						{
							Logger.verbose("org.dmfs.contacts.GroupManager", "init group " + title + "  :  " + SyncAdapter.groupType);

							ContentProviderOperation.Builder builder =
								ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Groups.CONTENT_URI, id).buildUpon()
									.appendQueryParameter(Groups.ACCOUNT_NAME, accountName)
									.appendQueryParameter(Groups.ACCOUNT_TYPE, accountType)
									.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
							// Clearing SYSTEM_ID along with assigning the type.
							builder.withValue(Groups.SYNC3, SyncAdapter.groupType).withValue(Groups.SYSTEM_ID, null);
							batchOperations.add(builder.build());
						}
					}
				}
				finally
				{
					c.close();
				}
				// Runs only after the cursor is closed. If no group matched, the batch is executed
				// empty.
				batchOperations.execute();
				Logger.verbose("org.dmfs.contacts.GroupManager", "performed group updates in: " + (System.currentTimeMillis() - start) + "ms");
			}
			else
			{
				Logger.verbose("org.dmfs.contacts.GroupManager", "no group updates performed");
			}
		}
	}


	/**
	 * Replaces both caches with fresh maps before loading, so groups removed since the last call
	 * drop out. Because instance is created here, getInstance returns null until this has run.
	 */
	public static void initialize(Context context, String accountName, String accountType)
	{
		instance = new GroupManager(context, accountName, accountType);

		ContentResolver resolver = context.getContentResolver();
		groupsById = new HashMap();
		groupsByTitle = new HashMap();
		// There is no account filter, so groups of every account are cached; findOrCreateGroup
		// relies on that when it borrows a title's capitalisation.
		Cursor idCursor =
			resolver.query(Groups.CONTENT_URI.buildUpon().build(), new String[] { Groups._ID, Groups.TITLE, Groups.DELETED, Groups.SYSTEM_ID,
				Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.NOTES, Groups.GROUP_VISIBLE, Groups.SYNC3 }, Groups.DELETED + "=0", null, null);

		if (idCursor != null)
		{
			try
			{
				while (idCursor.moveToNext())
				{
					try
					{
						// Column order maps to the GroupInfo arguments: title, id, account type
						// (column 5), account name (column 4), system id, notes, visibility, and
						// the type from SYNC3.
						GroupInfo g =
							new GroupInfo(idCursor.getString(1), idCursor.getLong(0), idCursor.getString(5), idCursor.getString(4), idCursor
								.getString(3), idCursor.getString(6), idCursor.getInt(7), idCursor.getString(8));
						groupsById.put(idCursor.getLong(0), g);
						// A null title makes toUpperCase throw. The catch below logs and skips the
						// row, but the id entry stored just above remains.
						Set groupsForTitle = (Set) groupsByTitle.get(idCursor.getString(1).toUpperCase());
						if (groupsForTitle == null)
						{
							groupsForTitle = new HashSet();
							groupsByTitle.put(idCursor.getString(1).toUpperCase(), groupsForTitle);
						}
						groupsForTitle.add(idCursor.getLong(0));
					}
					catch (Exception e)
					{
						Logger.verbose("org.dmfs.contacts.GroupManager", "can not load group");
						e.printStackTrace();
					}
				}
			}
			finally
			{
				if (idCursor != null)
				{
					idCursor.close();
				}
			}
		}
	}


	/**
	 * Find the group with the given title and type in this account or create it if there is none. Throws an {@link Exception} if the
	 * GroupManager has not been initialized.
	 * 
	 * @param title
	 *            The group title.
	 * @param type
	 *            The group type.
	 * @return The id of the matching or new group.
	 */
	public final long findOrCreateGroup(final String title, String type)
	{
		if (groupsById == null || groupsByTitle == null)
		{
			Logger.verbose("org.dmfs.contacts.GroupManager", "GroupManager not initialized");
			// sneakyThrow lets this checked Exception leave a method that declares none; the throw
			// keyword only satisfies the compiler.
			throw GroupManager.<RuntimeException> sneakyThrow(new Exception("Groupmanager not initialized"));
		}

		String defaultTitle = null;

		// Titles are matched case-insensitively through the upper-cased key. For example,
		// "friends" finds groups stored as "Friends" or "FRIENDS".
		Set groups = (Set) groupsByTitle.get(title.toUpperCase());

		if (groups != null)
		{
			for (Iterator it = groups.iterator(); it.hasNext();)
			{
				Long groupId = (Long) it.next();
				GroupInfo group = (GroupInfo) groupsById.get(groupId);

				// The first cached group matching this account, account type and group type is
				// reused. Set iteration order is unspecified, so with duplicates any of them may
				// be returned.
				if (group != null && accountName.equals(group.accountName) && accountType.equals(group.accountType) && type.equals(group.groupType))
				{
					return groupId;
				}
				// Remembers the capitalisation of a same-titled group from another account or
				// type. For example, a cached "Friends" turns a request for "FRIENDS" into a new
				// group titled "Friends".
				if (defaultTitle == null && group != null)
				{
					defaultTitle = group.title;
				}
			}
		}

		if (defaultTitle == null)
		{
			// no known group with this title in any capitalisation, use the given title
			defaultTitle = title;
		}

		Logger.verbose("org.dmfs.contacts.GroupManager", "creating group " + defaultTitle + " in " + accountType + ":" + accountName);

		ContentValues v = new ContentValues();
		v.put(Groups.ACCOUNT_TYPE, accountType);
		v.put(Groups.ACCOUNT_NAME, accountName);
		v.put(Groups.NOTES, "");

		v.put(Groups.TITLE, defaultTitle);
		v.put(Groups.GROUP_VISIBLE, 1);
		v.put(Groups.SYNC3, type);
		// Groups of type "categories" also use their title as source id.
		if ("categories".equals(type))
		{
			v.put(Groups.SOURCE_ID, defaultTitle);
		}

		// The insert is done immediately through the resolver, not through contactsBatch, so the
		// new id is known and can be cached at once.
		long result = ContentUris.parseId(context.getContentResolver().insert(groupsUri, v));

		// Caches the new group with the same field order as in initialize, so later calls in this
		// run find it instead of creating another.
		groupsById.put(result, new GroupInfo(defaultTitle, result, accountType, accountName, null, "", 1, type));
		Set titleCache = (Set) groupsByTitle.get(defaultTitle.toUpperCase());

		if (titleCache == null)
		{
			titleCache = new HashSet();
			groupsByTitle.put(defaultTitle.toUpperCase(), titleCache);
		}

		titleCache.add(result);

		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.GroupEditorFactory#editorForId(long)
	 */
	@Override
	public final GroupEditor editorForId(long groupId)
	{
		// Each factory method registers the editor so commit can add its collected members, and
		// supplies the provider needed by its membership methods.
		GroupEditor result = new GroupEditor(accountName, accountType, groupId, contactsBatch, accountBatch);
		editors.add(result);
		result.setProvider(provider);
		return result;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.GroupEditorFactory#editorForSource(java.lang.String)
	 */
	@Override
	public final GroupEditor editorForSource(String source)
	{
		GroupEditor result = new GroupEditor(accountName, accountType, source, contactsBatch, accountBatch);
		editors.add(result);
		result.setProvider(provider);
		return result;
	}


	public final void forEachCategoryGroup(CursorVisitor vis)
	{
		// Visits each group of the account whose SYNC3 differs from "categories". Under SQL
		// comparison rules, rows with a null SYNC3 do not satisfy != and are not visited.
		Cursor groupCursor =
			resolver.query(groupsAccountUri, new String[] { Groups._ID, Groups.SOURCE_ID, Groups.SYNC1, Groups.SYNC2, Groups.DELETED, Groups.DIRTY,
				Groups.TITLE, Groups.SYNC3 }, Groups.SYNC3 + "!=?", new String[] { "categories" }, null);

		if (groupCursor != null)
		{
			try
			{
				while (groupCursor.moveToNext())
				{
					vis.onGroupRow(groupCursor);
				}
			}
			finally
			{
				groupCursor.close();
			}

		}
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.GroupEditorFactory#forEachMembership(long,
	 * org.dmfs.contacts.CursorVisitor)
	 */
	@Override
	public final boolean forEachMembership(long groupId, CursorVisitor vis)
	{
		// Visits the group's membership data rows first, then its pending_memberships rows, all
		// through onMembershipRow, so the visitor sees two cursors with different columns. Returns
		// false if either query yields null, even after the first set of rows was visited.
		Cursor groupCursor =
			resolver
				.query(dataUri, null, ContactsContract.Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=" + groupId,
					new String[] { GroupMembership.CONTENT_ITEM_TYPE }, null);

		if (groupCursor == null)
		{
			return false;
		}

		try
		{
			while (groupCursor.moveToNext())
			{
				vis.onMembershipRow(groupCursor);
			}
		}
		finally
		{
			groupCursor.close();
		}

		// No account condition here: every pending row with this group_id is visited.
		Cursor groupCursor2 = resolver.query(provider.getUri("pending_memberships"), null, "group_id=" + groupId, null, null);

		if (groupCursor2 == null)
		{
			return false;
		}

		try
		{
			while (groupCursor2.moveToNext())
			{
				vis.onMembershipRow(groupCursor2);
			}
		}
		finally
		{
			groupCursor2.close();
		}

		return true;
	}


	/*
	 * (non-Javadoc)
	 * @see org.dmfs.contacts.GroupEditorFactory#newEditor()
	 */
	@Override
	public final GroupEditor newEditor()
	{
		GroupEditor result = new GroupEditor(accountName, accountType, contactsBatch, accountBatch);
		editors.add(result);
		result.setProvider(provider);
		return result;
	}


	/**
	 * Execute all pending group operations.
	 */
	public final void flush()
	{
		// Applies the queued group operations. Editors that created groups need these results
		// before commit can resolve their back references.
		contactsBatch.execute();
	}


	/**
	 * Commit all pending memberships and trigger their processing.
	 */
	public final void commit()
	{
		// Members are committed first, because commitMemberships adds rows to accountBatch that
		// the execute below must include.
		for (Iterator it = editors.iterator(); it.hasNext();)
		{
			GroupEditor editor = (GroupEditor) it.next();
			editor.commitMemberships();
		}

		accountBatch.execute();

		Logger.verbose("org.dmfs.contacts.GroupManager", "trigger memberships");
		// The query is made only for its effect on the provider; the returned cursor is closed
		// unread.
		Cursor triggerCursor = resolver.query(provider.getUri("trigger_flush"), null, "account_name=? and account_type=?", new String[] { accountName, accountType },
			null);
		if (triggerCursor != null)
		{
			triggerCursor.close();
		}
	}


	/**
	 * Throws the given {@link Throwable} without the need to declare it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		// Generic casts are erased, so this throws the original Throwable unchanged and never hits
		// a ClassCastException.
		throw (T) throwable;
	}

}
