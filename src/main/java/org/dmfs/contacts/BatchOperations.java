/*
 * Gathers ContentProviderOperations and applies them all in one applyBatch call against a fixed
 * authority. After execute, getResultId reads the row id of the operation at a given index from
 * the stored results. The operation list is emptied after every execute, whether it succeeds or
 * fails, so callers add a fresh set before each execute.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.dmfs.log.Logger;

public final class BatchOperations
{
	/**
	 * The tag used for logging.
	 */
	private final String tag = "org.dmfs.carddav.syncadapter.BatchOperations";

	private final ContentResolver resolver;
	private final String authority;
	/**
	 * Null until the first successful execute. A failed execute leaves it unchanged.
	 */
	private ContentProviderResult[] results;
	ArrayList operations;


	public BatchOperations(ContentResolver resolver, String authority)
	{
		this.resolver = resolver;
		operations = new ArrayList();
		this.authority = authority;
	}


	public final int size()
	{
		return operations.size();
	}


	/**
	 * i must be a valid index into the last results. It returns -1 before any successful execute,
	 * when the result has no URI, or when the URI does not end in a number.
	 */
	public final long getResultId(int i)
	{
		if (results == null)
		{
			return -1;
		}
		else
		{
			ContentProviderResult result = results[i];
			if (result.uri != null)
			{
				try
				{
					return ContentUris.parseId(result.uri);
				}
				catch (Exception e)
				{
					return -1;
				}
			}
			else
			{
				return -1;
			}
		}
	}


	public final void add(ContentProviderOperation operation)
	{
		operations.add(operation);
	}


	/**
	 * An empty list returns false without calling the provider. Provider errors are logged, the
	 * queued operations are discarded, and false is returned.
	 */
	public final boolean execute()
	{
		if (operations.size() != 0)
		{
			Logger.info("org.dmfs.carddav.syncadapter.BatchOperations", "executing " + operations.size() + " database operations");
			try
			{
				results = resolver.applyBatch(authority, operations);
			}
			catch (OperationApplicationException e)
			{
				Logger.error("org.dmfs.carddav.syncadapter.BatchOperations", "storing contact data failed", e);
				operations.clear();
				return false;
			}
			catch (RemoteException e)
			{
				Logger.error("org.dmfs.carddav.syncadapter.BatchOperations", "storing contact data failed", e);
				operations.clear();
				return false;
			}
			Logger.verbose("org.dmfs.carddav.syncadapter.BatchOperations", "execution finished");
			operations.clear();
			return true;
		}
		else
		{
			return false;
		}
	}
}
