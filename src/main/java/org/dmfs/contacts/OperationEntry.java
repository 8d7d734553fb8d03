package org.dmfs.contacts;

import android.content.ContentProviderOperation;

/**
 * A pending operation of a {@link ContactEditor}.
 * 
 */
final class OperationEntry 
{
	/**
	 * The builder of the operation.
	 */
	public ContentProviderOperation.Builder builder;

	/**
	 * The index of the built operation in the batch, -1 if it has not been added yet.
	 */
	public int resultIndex;
	
	/**
	 * The editor whose pending operations map holds this entry.
	 */
	final ContactEditor owner;
	
	OperationEntry(ContactEditor owner) 
	{
		this.owner=owner;
	}
}
