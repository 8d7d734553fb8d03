/*
 * Maps the phonetic middle name of a contact's structured-name row to a Phoned element, whose
 * phone value carries the name, and writes it back. Entries load from a Cursor or take the value
 * through addChild, which sets dirty. When SyncAdapter.syncPhoneticNames is true, buildOperations
 * then updates or blanks just the phonetic middle name column.
 */
package org.dmfs.contacts.entities;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Phoned;

public class PhoneticMiddleNameEntry extends ContactEntity implements Phoned
{
	private String phoneticMiddleName;


	@SuppressLint("InlinedApi")
	public PhoneticMiddleNameEntry(Cursor c) throws IOException
	{
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		phoneticMiddleName = c.getString(c.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
		// An empty or null phonetic middle name aborts loading with an IOException, so only rows
		// that have one become entries.
		if (TextUtils.isEmpty(phoneticMiddleName))
		{
			throw new IOException("no phonetic middle name");
		}
	}


	public PhoneticMiddleNameEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		phoneticMiddleName = ((Phoned) other).getPhone();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// The fixed parameter makes every Phoned element that carries it compatible; matches then
		// compares the names with TextUtils.equals.
		return element instanceof Phoned && "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Phoned;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}


	@Override
	public final String getPhone()
	{
		return phoneticMiddleName;
	}


	@Override
	public final boolean matches(Element target)
	{
		return isCompatible(target) && TextUtils.equals(phoneticMiddleName, ((Phoned) target).getPhone());
	}


	@SuppressLint("InlinedApi")
	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// Returns false and keeps pending changes when phonetic names are not synced.
		if (!SyncAdapter.syncPhoneticNames)
		{
			return false;
		}

		if (dirty || deleted)
		{
			if (deleted)
			{
				// The structured-name row stays on deletion; only its phonetic middle name is set
				// to an empty string.
				ContentProviderOperation.Builder op = editor.getOrCreateOperation(rawId, "StructuredName");
				op.withValue(StructuredName.PHONETIC_MIDDLE_NAME, "");
				editor.addOperation(op);
				deleted = false;

				dirty = false;
				return true;
			}

			// rawId -1 marks a new row, -2 a new entry that can not be updated
			ContentProviderOperation.Builder op;
			if (rawId == -1L)
			{
				// A new entry gets its builder by the "StructuredName" key used by all three
				// phonetic entries, since it has no row id yet.
				op = editor.getOrCreateOperationBySource("StructuredName");
			}
			else if (rawId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				op = editor.getOrCreateOperation(rawId, "StructuredName");
			}

			// Only the mimetype and the middle-name column are set here, so this call leaves the
			// builder's other name columns untouched.
			op.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			op.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
