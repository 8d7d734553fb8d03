package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import android.util.Base64;

import org.dmfs.log.Logger;

/**
 * A ContactEditor collects the pending operations to set up a new or edit an existing contact.
 * 
 */
public final class ContactEditor
{
	private final String accountName;
	private final String accountType;
	private final Uri rawContactUri;
	private final Uri dataUri;

	/**
	 * -1 when the editor targets a new contact or selects it by source id.
	 */
	private final long rawContactId;

	/**
	 * The index of the operation in the batch that inserts or updates the raw contact, -1 if there is none.
	 */
	private int backReference;

	/**
	 * The source id used to select the raw contact when neither its id nor a back reference is known.
	 */
	private String sourceIdFilter = null;

	/**
	 * The pending data row operations by key.
	 */
	private final Map pendingOperations = new HashMap();

	/**
	 * The batch to collect all the operations.
	 */
	private final BatchOperations batch;

	/**
	 * Every URI carries the account and CALLER_IS_SYNCADAPTER, so the provider treats the writes
	 * as coming from the sync adapter.
	 */
	protected ContactEditor(String accountName, String accountType, long rawContactId, BatchOperations batch)
	{
		backReference = -1;
		this.batch = batch;
		this.accountName = accountName;
		this.accountType = accountType;
		rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, this.accountName)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, this.accountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, this.accountName)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, this.accountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		this.rawContactId = rawContactId;
	}

	public ContactEditor(String accountName, String accountType, String sourceIdFilter, BatchOperations batch)
	{
		this(accountName, accountType, -1, batch);
		this.sourceIdFilter = sourceIdFilter;
	}

	protected ContactEditor(String accountName, String accountType, BatchOperations batch)
	{
		this(accountName, accountType, -1, batch);
	}

	/**
	 * Helper method that adds a pending operation to the operations map.
	 * 
	 * @param mapKey
	 *            The key to use to store the operation in the map.
	 * @param operation
	 *            The operation.
	 */
	@SuppressWarnings("unchecked")
	private void putOperation(String mapKey, ContentProviderOperation.Builder operation)
	{
		// The first operation stored under a key wins; later ones are not stored.
		if (!pendingOperations.containsKey(mapKey))
		{
			OperationEntry newOperation = new OperationEntry(this);
			newOperation.builder = operation;
			newOperation.resultIndex = -1;
			pendingOperations.put(mapKey, newOperation);
		}
	}

	private final Uri buildDataUri(long rowId)
	{
		return ContactsContract.Data.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
				.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(rowId)).build();
	}

	/**
	 * Get or create an operation.
	 * 
	 * @param rowId
	 *            The row id.
	 * @param mapKey
	 *            The map key.
	 * @return The operation.
	 * @throws IOException
	 */
	public final ContentProviderOperation.Builder getOrCreateOperation(long rowId, String mapKey) throws IOException
	{
		ContentProviderOperation.Builder operation;
		// The same key always yields the same builder, so values from several rows collect in one
		// operation.
		if (pendingOperations.containsKey(mapKey))
		{
			operation = ((OperationEntry) pendingOperations.get(mapKey)).builder;
		}
		else if (rowId != -1)
		{
			// the row exists => update
			operation = updateDataRow(rowId);
			putOperation(mapKey, operation);
		}
		else
		{
			// the row doesn't exists => insert
			operation = insertDataRow();
			putOperation(mapKey, operation);

		}
		return operation;
	}

	public final ContentProviderOperation.Builder getOrCreateOperationBySource(String mapKey) throws IOException
	{
		ContentProviderOperation.Builder operation;

		// An unknown key always creates an insert; existing rows are never matched here.
		if (pendingOperations.containsKey(mapKey))
		{
			operation = ((OperationEntry) pendingOperations.get(mapKey)).builder;
		}
		else
		{
			operation = insertDataRow();
			putOperation(mapKey, operation);
		}
		return operation;
	}

	public final void deleteContact() throws IOException
	{
		ContentProviderOperation.Builder operation;
		// Deletes by raw contact id, else through the result of an earlier operation in the same
		// batch. Throws if neither is known, such as for a source id editor without an insert.
		if (rawContactId != -1)
		{
			// if there is already a raw contact id
			Uri rawcontactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(rawContactId)).build();

			operation = ContentProviderOperation.newDelete(rawcontactUri).withYieldAllowed(true);
		}
		else if (backReference != -1)
		{
			// there is no raw contact id but a reference
			operation = ContentProviderOperation.newDelete(rawContactUri).withYieldAllowed(true);
			// Selection argument 0 is taken at apply time from the result of the operation at
			// backReference.
			operation.withSelection(ContactsContract.RawContacts._ID + "=?", new String[]
			{ "-1" });
			operation.withSelectionBackReference(0, backReference);
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		batch.add(operation.build());
	}

	/**
	 * Deletes the data row with the given id.
	 */
	public final void deleteDataRow(long rowId)
	{
		final ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(buildDataUri(rowId));

		batch.add(operation.build());
	}

	/**
	 * Add an operation to the batch.
	 * 
	 * This method also checks if the operation was already inserted by the editor and in case of an update replaces the value of the reference operation.
	 * 
	 * @param newOperation
	 *            The operation to add.
	 */
	@SuppressWarnings("unchecked")
	public final void addOperation(ContentProviderOperation.Builder newOperation)
	{
		// Matches by builder identity, not by equal content.
		OperationEntry found = null;
		for (String key : (Set<String>) pendingOperations.keySet())
		{
			if (((OperationEntry) pendingOperations.get(key)).builder == newOperation)
			{
				found = (OperationEntry) pendingOperations.get(key);
				break;
			}
		}

		if (found != null)
		{
			// operation already exists, overwrite the old operation
			if (found.resultIndex == -1)
			{
				// not added yet => add the operation to the batch
				found.resultIndex = batch.operations.size();
				batch.add(found.builder.build());
			}
			else
			{
				// already added => replace the operation in the batch
				batch.operations.set(found.resultIndex, found.builder.build());

			}
		}
		else
		{
			// new operation => just add it to the batch
			batch.add(newOperation.build());
		}
	}

	public final void updateContact(String sourceId, String etag) throws IOException
	{
		ContentProviderOperation.Builder operation;
		if (rawContactId != -1)
		{
			// the contact got identified by id
			final Uri directoryUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").appendEncodedPath(String.valueOf(rawContactId)).build();

			operation = ContentProviderOperation.newUpdate(directoryUri).withYieldAllowed(true);

			String logState = sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1);
			Logger.verbose("org.dmfs.contacts.ContactEditor", "update by id " + rawContactId + " " + logState);

			// set back reference when the contact is updated by id
			backReference = batch.operations.size();
		}
		else if (backReference != -1)
		{
			// the contact got identified by back reference
			operation = ContentProviderOperation.newUpdate(rawContactUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.ContactEditor", "update by backref");

			operation.withSelection(ContactsContract.RawContacts._ID + "=?", new String[]
			{ "-1" });
			operation.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(sourceIdFilter))
		{
			// identify the contact by its source id
			operation = ContentProviderOperation.newUpdate(rawContactUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.ContactEditor", "update by source");
			operation.withSelection(ContactsContract.RawContacts.SOURCE_ID + "=?", new String[]
			{ Base64.encodeToString(sourceIdFilter.getBytes(), 10) });

			// the result of an update is a row count, not an id, so it can't serve as a reference
			backReference = -1;
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		if (!TextUtils.isEmpty(sourceId))
		{
			// The encoding flags must match the decoding in Contact.parseRawContact.
			operation.withValue(ContactsContract.RawContacts.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), 10));
		}
		if (!TextUtils.isEmpty(etag))
		{
			operation.withValue(ContactsContract.RawContacts.SYNC1, etag);
		}
		if (!TextUtils.isEmpty(null))
		{
			operation.withValue(ContactsContract.RawContacts.SYNC2, null);
		}
		// reset flags
		operation.withValue(ContactsContract.RawContacts.DIRTY, 0);
		operation.withValue(ContactsContract.RawContacts.DELETED, 0);
		batch.add(operation.build());

	}

	protected final void insertContact(String sourceId, String etag, String syncId2) throws IOException
	{
		// Only one insert per editor; an editor that already refers to a contact throws.
		if (rawContactId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(rawContactUri).withYieldAllowed(true);

		operation.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
		operation.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
		operation.withValue(ContactsContract.RawContacts.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), 10));
		operation.withValue(ContactsContract.RawContacts.SYNC1, etag);

		if (!TextUtils.isEmpty(syncId2))
		{
			operation.withValue(ContactsContract.RawContacts.SYNC2, syncId2);
		}

		batch.add(operation.build());

		// store back reference index
		backReference = batch.operations.size() - 1;
		Logger.verbose("org.dmfs.contacts.ContactEditor",
				"create in db " + (sourceId == null ? null : sourceId.substring(sourceId.lastIndexOf('/') + 1)));
	}

	public final ContentProviderOperation.Builder insertDataRow() throws IOException
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(dataUri);

		// Throws if the editor knows neither a raw contact id nor a back reference.
		if (rawContactId != -1)
		{
			// raw contact row is already set
			operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		}
		else if (backReference != -1)
		{
			// there is no raw contact id but a reference
			operation.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReference);
		}
		else
		{
			// no reference at all, throw exception
			throw new IOException("No contact to update set!");
		}

		return operation;
	}

	public final ContentProviderOperation.Builder updateDataRow(long rowId)
	{
		// Carries no values yet; the caller adds them before adding the operation.
		return ContentProviderOperation.newUpdate(buildDataUri(rowId));
	}

}
