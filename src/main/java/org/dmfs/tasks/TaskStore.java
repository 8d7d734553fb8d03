package org.dmfs.tasks;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import external.android.provider.TaskContract;
import org.dmfs.contacts.BatchOperations;

/**
 * The task lists of one account in the tasks provider. Changes are collected and written by {@link #commit()}.
 */
public final class TaskStore
{
	/**
	 * The columns of a task list row that {@link #getTaskLists()} reads.
	 */
	private final static String[] LIST_PROJECTION = { "_id", "_sync_id", "list_name", "list_color", "visible", "sync_enabled", "sync_version" };

	private final ContentResolver resolver;
	final String accountName;
	final String accountType;
	private final BatchOperations batch;
	private ContentProviderClient client;


	public TaskStore(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		this.batch = new BatchOperations(resolver, TaskContract.AUTHORITY);
	}


	final ContentResolver resolver()
	{
		return resolver;
	}


	/**
	 * Returns the given URI with the parameters of a sync adapter call for this account.
	 */
	final Uri asSyncAdapter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter("account_name", accountName).appendQueryParameter("account_type", accountType)
			.appendQueryParameter("caller_is_syncadapter", "true").build();
	}


	/**
	 * Queries the tasks provider through a client that is kept until {@link #release()}.
	 */
	final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (client == null)
		{
			client = resolver.acquireContentProviderClient(TaskContract.AUTHORITY);
		}
		try
		{
			return client.query(asSyncAdapter(uri), projection, selection, selectionArgs, sortOrder);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException("can't read from the tasks provider", e);
		}
	}


	/**
	 * Returns the task lists of this account.
	 */
	public TaskList[] getTaskLists()
	{
		Cursor c = query(TaskContract.TASK_LISTS_URI, LIST_PROJECTION, "account_name=? and account_type=?", new String[] { accountName, accountType }, null);
		try
		{
			TaskList[] result = new TaskList[c.getCount()];
			for (int i = 0; c.moveToNext(); ++i)
			{
				TaskList list = new TaskList();
				list.id = c.getLong(c.getColumnIndex("_id"));
				list.url = c.getString(c.getColumnIndex("_sync_id"));
				list.displayName = c.getString(c.getColumnIndex("list_name"));
				list.color = c.getInt(c.getColumnIndex("list_color"));
				list.visible = c.getInt(c.getColumnIndex("visible")) != 0;
				list.enabled = c.getInt(c.getColumnIndex("sync_enabled")) != 0;
				list.syncToken = c.getString(c.getColumnIndex("sync_version"));
				Cursor tasks = query(TaskContract.CONTENT_URI, new String[] { "_id" }, "list_id=? and (_dirty=1 or _deleted=1)", new String[] { Long.toString(list.id) }, null);
				list.dirty = tasks.getCount() > 0;
				tasks.close();
				result[i] = list;
			}
			return result;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Adds a task list. An invisible list is not synced either.
	 */
	public void addTaskList(String name, String url, int color, boolean visible)
	{
		batch.add(ContentProviderOperation.newInsert(asSyncAdapter(TaskContract.TASK_LISTS_URI)).withValue("account_name", accountName)
			.withValue("account_type", accountType).withValue("_sync_id", url).withValue("list_name", name).withValue("list_color", color)
			.withValue("visible", visible ? 1 : 0).withValue("sync_enabled", visible ? 1 : 0).build());
	}


	private ContentProviderOperation.Builder updateOf(long id)
	{
		return ContentProviderOperation.newUpdate(asSyncAdapter(TaskContract.TASK_LISTS_URI)).withSelection("_id=?", new String[] { Long.toString(id) });
	}


	public void updateTaskList(Long id, String name, int color)
	{
		batch.add(updateOf(id).withValue("list_name", name).withValue("list_color", color).build());
	}


	public void updateColor(Long id, int color)
	{
		batch.add(updateOf(id).withValue("list_color", color).build());
	}


	public void updateName(Long id, String name)
	{
		batch.add(updateOf(id).withValue("list_name", name).build());
	}


	/**
	 * Shows or hides a task list and switches its sync on or off.
	 */
	public void setVisible(Long id, boolean visible)
	{
		batch.add(updateOf(id).withValue("visible", visible ? 1 : 0).withValue("sync_enabled", visible ? 1 : 0).build());
	}


	public void updateSyncToken(long id, String syncToken)
	{
		batch.add(updateOf(id).withValue("sync_version", syncToken).build());
	}


	/**
	 * Deletes a task list and its tasks.
	 */
	public void deleteTaskList(Long id)
	{
		batch.add(ContentProviderOperation.newDelete(asSyncAdapter(TaskContract.CONTENT_URI)).withSelection("list_id=?", new String[] { Long.toString(id) })
			.build());
		batch.add(ContentProviderOperation.newDelete(asSyncAdapter(TaskContract.TASK_LISTS_URI)).withSelection("_id=?", new String[] { Long.toString(id) })
			.build());
	}


	/**
	 * Writes the pending changes to the tasks provider.
	 */
	public void commit()
	{
		batch.execute();
	}


	/**
	 * Releases the provider client. A later query acquires a new one.
	 */
	public void release()
	{
		if (client != null)
		{
			client.release();
			client = null;
		}
	}
}
