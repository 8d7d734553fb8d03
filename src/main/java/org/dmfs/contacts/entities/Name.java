/*
 * Holds the display name column of a contact's structured-name data row and turns a change to it
 * into a content provider operation. An instance is filled either from a data cursor, which must
 * sit on a structured-name row, or from a sync element. addChild takes over the label text of
 * another Labelled element and marks the entity dirty. buildOperations fetches the builder kept
 * under the key "StructuredName", so the display name lands in the same operation as other writes
 * to the name row.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;
import org.dmfs.g.property.values.Labelled;

/**
 * The display name of a contact, a column of the name row. It mirrors the FN of a vCard.
 */
public class Name extends ContactEntity implements Labelled
{
	/**
	 * Null when the provider row has no display name; matches treats two null names as equal.
	 */
	private String displayName;


	public Name(Cursor c) throws IOException
	{
		// Rejects a row of any other MIME type, because the name columns of such a row would hold
		// unrelated data.
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// The data row id; buildOperations updates this row, and picks the operation by its source
		// key only while the id is -1.
		rawId = c.getLong(c.getColumnIndex(Data._ID));
		displayName = c.getString(c.getColumnIndex(StructuredName.DISPLAY_NAME));
	}


	public Name(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		// other must be Labelled or the cast throws; marking the entity dirty makes the next
		// buildOperations write the new name.
		displayName = ((Labelled) other).getLabelText();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// Only Labelled elements that carry the same fixed parameter returned by getParameter are
		// paired with this display name.
		return element instanceof Labelled && "org.dmfs.sync.entities.contacts.SyncDisplayName".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		// Looser than isCompatible: any Labelled element qualifies, whatever its parameter.
		return element instanceof Labelled;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public final String getLabelText()
	{
		return displayName;
	}


	@Override
	public final boolean matches(Element target)
	{
		return isCompatible(target) && TextUtils.equals(displayName, ((Labelled) target).getLabelText());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// When neither flag is set nothing is queued, and false tells the caller that no operation
		// was added.
		if (dirty || deleted)
		{
			// "StructuredName" is the key of all entries that write the name row.
			ContentProviderOperation.Builder op = rawId == -1 ? editor.getOrCreateOperationBySource("StructuredName") : editor.getOrCreateOperation(
				rawId, "StructuredName");
			if (deleted)
			{
				// blank only this column, the other name columns belong to other entries
				op.withValue(StructuredName.DISPLAY_NAME, "");
			}
			else
			{
				// The MIME type is set as well, so that an inserted row becomes a structured-name
				// row.
				op.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				op.withValue(StructuredName.DISPLAY_NAME, displayName);
			}
			editor.addOperation(op);
			// Clearing both flags after queuing keeps a second call from adding the same change
			// again.
			deleted = false;
			dirty = false;
			return true;
		}
		return false;
	}
}
