/*
 * Maps a phone-number data row to a Positioned element, using place for the number, place index
 * for the type and place suffix for the label, and writes changes back. Entries come from a Cursor
 * or from addChild, which marks them dirty. getParameter makes the number the identity, matches
 * also compares type and label, and buildOperations queues one delete, insert or update.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.util.DecodeException;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Positioned;

public class PhoneEntry extends ContactEntity implements Positioned
{
	private String number;
	private int type;
	private String label;


	public PhoneEntry(Cursor c) throws IOException
	{
		if (!Phone.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		number = c.getString(c.getColumnIndex(Phone.NUMBER));
		type = c.getInt(c.getColumnIndex(Phone.TYPE));
		// A label is kept only for TYPE_CUSTOM rows; for other types it is null even if the row
		// holds one, so matches and later writes see no label.
		label = type == Phone.TYPE_CUSTOM ? c.getString(c.getColumnIndex(Phone.LABEL)) : null;
	}


	public PhoneEntry(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException, ComponentException,
		PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		number = ((Positioned) other).getPlace();
		type = ((Positioned) other).getPlaceIndex();
		label = ((Positioned) other).getPlaceSuffix();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Positioned && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Positioned;
	}


	@Override
	public final String getParameter()
	{
		// Example: number "555 1234" gives "...SyncPhone:555 1234". The number string is compared
		// exactly as written, so copies of one number formatted differently are not compatible.
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + number;
	}


	@Override
	public final String getPlace()
	{
		return number;
	}


	@Override
	public final int getPlaceIndex()
	{
		return type;
	}


	@Override
	public final String getPlaceSuffix()
	{
		return label;
	}


	@Override
	public final boolean matches(Element target)
	{
		// With the number fixed by compatibility, a match also needs the same type and label; a
		// relabelled number is compatible but does not match.
		return isCompatible(target) && type == ((Positioned) target).getPlaceIndex() && TextUtils.equals(label, ((Positioned) target).getPlaceSuffix());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				editor.deleteDataRow(rawId);
				deleted = false;

				dirty = false;
				return true;
			}

			// rawId -1 marks a new row, -2 a new entry that can not be updated
			ContentProviderOperation.Builder op;
			if (rawId == -1L)
			{
				op = editor.insertDataRow();
			}
			else if (rawId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				op = editor.updateDataRow(rawId);
			}

			op.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			op.withValue(Phone.NUMBER, number);
			op.withValue(Phone.TYPE, type);
			// The label is written even when null, so on update it replaces any stored label.
			op.withValue(Phone.LABEL, label);

			editor.addOperation(op);
			dirty = false;

			return true;
		}

		return false;
	}
}
