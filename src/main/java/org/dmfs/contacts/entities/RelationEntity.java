/*
 * Represents a related-person row with a name, a numeric type and an optional label, read from a
 * contacts-provider cursor or copied from a Referenced sync element by addChild. buildOperations
 * writes pending changes through the ContactEditor only while the static SyncAdapter.syncRelations
 * flag is on. getParameter embeds the name, so compatibility requires equal names, and matches
 * also compares type and label.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Referenced;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class RelationEntity extends ContactEntity implements Referenced
{
	private int type;
	private String name;
	private String label;


	public RelationEntity(Cursor cursor) throws IOException
	{
		if (!"vnd.android.cursor.item/relation".equals(cursor
			.getString(cursor.getColumnIndexOrThrow("mimetype"))))
		{
			throw new IOException("can not load contact");
		}
		rawId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("data1"));
		type = cursor.getInt(cursor.getColumnIndex("data2"));
		// The label is kept only for type 0; e.g. a row with type 3 gets a null label even if
		// data3 holds text.
		if (type == 0)
		{
			label = cursor.getString(cursor.getColumnIndex("data3"));
		}
		else
		{
			label = null;
		}
	}


	public RelationEntity(Element element) throws IOException, InstantiationException, SyncDataException,
		DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		super(element);
	}


	@Override
	public final void addChild(Element element)
	{
		name = ((Referenced) element).getReference();
		// The element's type and label are taken as given; unlike the cursor path, a label is not
		// dropped here for a nonzero type.
		type = ((Referenced) element).getReferenceIndex();
		label = ((Referenced) element).getReferenceLabel();
		this.dirty = true;
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// With relation sync off nothing is queued, and dirty and deleted stay set for a later
		// call.
		if (!SyncAdapter.syncRelations)
		{
			return false;
		}
		else if (!dirty && !deleted)
		{
			return false;
		}
		else if (deleted)
		{
			// A deleted relation removes its data row.
			editor.deleteDataRow(rawId);
			deleted = false;
			dirty = false;
			return true;
		}
		else
		{
			ContentProviderOperation.Builder op = null;
			// rawId -1 inserts a new row, -2 fails with IOException, and any other id updates that
			// row.
			if (rawId == -1)
			{
				op = editor.insertDataRow();
			}
			else if (rawId != -2)
			{
				op = editor.updateDataRow(rawId);
			}
			else
			{
				throw new IOException("can not update new entry");

			}
			op.withValue("mimetype", "vnd.android.cursor.item/relation");
			op.withValue("data1", name);
			op.withValue("data2", type);
			op.withValue("data3", label);

			editor.addOperation(op);

			dirty = false;
			return true;
		}
	}


	@Override
	public final String getReference()
	{
		return name;
	}


	@Override
	public final int getReferenceIndex()
	{
		return type;
	}


	@Override
	public final String getReferenceLabel()
	{
		return label;
	}


	@Override
	public final boolean matches(Element element)
	{
		// Type is compared as an int and labels with TextUtils.equals, where two nulls are equal.
		return isCompatible(element) && (type == ((Referenced) element).getReferenceIndex())
			&& TextUtils.equals(label, ((Referenced) element).getReferenceLabel());
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return (element instanceof Referenced)
			&& this.getParameter().equals((element).getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return (element instanceof Referenced);
	}


	@Override
	public final String getParameter()
	{
		// e.g. name abc gives ...SyncRelatedName:abc; a null name appends the text null.
		return "org.dmfs.sync.entities.contacts.SyncRelatedName" + ":" + name;
	}
}
