package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import external.android.provider.TaskContract;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.log.Logger;

/**
 * Class to edit a task in a batch transaction.
 * 
 */
public final class TaskEditor
{
	/**
	 * The log tag for this class.
	 */
	private final static String TAG = "org.dmfs.tasks.TaskEditor";
	private final String accountType;
	private final String accountName;
	/**
	 * -1 means there is no row id yet. Operations then rely on a back reference or the source sync
	 * id.
	 */
	private final long entryId;
	/**
	 * Index in the target batch of an earlier operation whose result is used in place of the row
	 * id. -1 means there is none.
	 */
	private int backReference = -1;
	private final long listId;
	private final Uri uri;
	protected final BatchOperations target;
	private ContentProviderOperation.Builder batchBuilder;
	private String sourceSyncId = null;

	/**
	 * Protected class constructor to be used by compound editors.
	 * 
	 * @param accountName
	 * @param accountType
	 * @param entryId
	 * @param listId
	 * @param target
	 */
	protected TaskEditor(String accountName, String accountType, long entryId, long listId, BatchOperations target)
	{
		this.target = target;
		this.accountName = accountName;
		this.accountType = accountType;
		// Every operation goes to this URI, which names the account and marks the caller as sync
		// adapter.
		uri = TaskContract.CONTENT_URI.buildUpon().appendQueryParameter("account_name", this.accountName)
			.appendQueryParameter("account_type", this.accountType).appendQueryParameter("caller_is_syncadapter", "true").build();
		this.listId = listId;
		this.entryId = entryId;
	}

	/**
	 * Public class constructor to edit a task by its sync id.
	 * 
	 * @param accountName
	 * @param accountType
	 * @param sourceSyncId
	 * @param listId
	 * @param target
	 */
	public TaskEditor(String accountName, String accountType, String sourceSyncId, long listId, BatchOperations target)
	{
		this(accountName, accountType, -1, listId, target);
		this.sourceSyncId = sourceSyncId;
	}

	/**
	 * Builds an operation to delete the task.
	 * 
	 * @return The delete operation.
	 * @throws IOException
	 */
	public final ContentProviderOperation.Builder buildDelete() throws IOException
	{
		Logger.verbose(TAG, "removing event from db " + entryId);
		batchBuilder = ContentProviderOperation.newDelete(uri).withYieldAllowed(true);
		if (entryId != -1)
		{
			batchBuilder.withSelection("_id=?", new String[] { String.valueOf(entryId) });
		}
		else
		{
			if (backReference != -1)
			{
				// The "-1" is only a placeholder. Selection argument 0 is replaced by the result
				// of the operation at backReference.
				batchBuilder.withSelection("_id=?", new String[] { "-1" });
				batchBuilder.withSelectionBackReference(0, backReference);
			}
			else
			{
				throw new IOException("No contact to update set!");
			}
		}
		return batchBuilder;
	}

	/**
	 * Builds an insert operation for the task.
	 * 
	 * @param syncId
	 *            The sync id.
	 * @param syncVersion
	 *            The sync version.
	 * @return The insert operation.
	 */
	public final ContentProviderOperation.Builder buildInsert(String syncId, String syncVersion, boolean original) throws IOException
	{
		// An insert is refused once this editor already refers to a row, so the same task is not
		// inserted twice.
		if (entryId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}

		batchBuilder = ContentProviderOperation.newInsert(uri).withYieldAllowed(true);
		if (syncId != null)
		{
			batchBuilder.withValue(original ? "original_instance_sync_id" : "_sync_id", syncId);
		}
		
		
		batchBuilder.withValue("sync_version", syncVersion);
		batchBuilder.withValue("list_id", listId);
		// Rows written here are not flagged as local changes.
		batchBuilder.withValue("_dirty", 0);
		return batchBuilder;
	}

	/**
	 * Builds an update operation for the task.
	 * 
	 * @param syncId
	 * @param syncVersion
	 * @return The update operation {@link ContentProviderOperation.Builder}.
	 * @throws IOException
	 */
	public final ContentProviderOperation.Builder buildUpdate(String syncId, String syncVersion, boolean original) throws IOException
	{
		if (entryId != -1)
		{
			Logger.verbose(TAG, "update by id " + entryId + " " + syncId);
			batchBuilder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(uri, entryId)).withYieldAllowed(true);
			// prepare another back reference so following (related) operations can use this one
			backReference = target.size();
		}
		else if (backReference != -1)
		{
			batchBuilder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
			batchBuilder.withSelection("_id=?", new String[] { "-1" });
			batchBuilder.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(sourceSyncId))
		{
			batchBuilder = ContentProviderOperation.newUpdate(uri).withYieldAllowed(true);
			Logger.verbose(TAG, "update by source");
			// The row is matched by the source sync id, in the column chosen by original.
			batchBuilder.withSelection((original ? "original_instance_sync_id" : "_sync_id") + "=?", new String[] { sourceSyncId });
			// prepare another back reference so following (related) operations can use this one
			backReference = target.size();
		}
		else
		{
			throw new IOException("No event to update set!");
		}
		// set values in the task row.

		if (!TextUtils.isEmpty(syncId))
			batchBuilder.withValue(original ? "original_instance_sync_id" : "_sync_id", syncId);
		
		// Empty ids and versions are not written, so the stored values are kept.
		if (!TextUtils.isEmpty(syncVersion))
			batchBuilder.withValue("sync_version", syncVersion);
		batchBuilder.withValue("_dirty", 0);
		
		return batchBuilder;
	}

	/**
	 * Adds this operation as a backreference to any following operation.
	 */
	public final void addToBatch()
	{
		// A build method must have been called first, because batchBuilder is only set there.
		target.add(batchBuilder.build());
		backReference = target.size() - 1;
	}
}
