/*
 * Maps a contact's website, meaning its URL, type code and custom label, between a contacts Data
 * row and an Ordered element. buildOperations turns the deleted and dirty flags into a delete,
 * insert or update of the Data row through ContactEditor, chosen by rawId. getParameter embeds the
 * URL, so isCompatible needs the same URL, and matches also compares the type and label.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Ordered;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class WebsiteEntity extends ContactEntity implements Ordered
{

	private String url;

	private int type;

	private String label;


	@SuppressWarnings("deprecation")
	public WebsiteEntity(Cursor cursor) throws IOException
	{
		if (!CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		// rawId is the Data row id that buildOperations uses for updates and deletes.
		rawId = cursor.getLong(cursor.getColumnIndex(Data._ID));

		url = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.URL));
		type = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Website.TYPE));

		// the label is only used for custom types
		if (type == 0)
		{
			label = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.LABEL));
		}
		else
		{
			// Non-custom types keep a null label, which matches then compares with the element's
			// label.
			label = null;
		}
	}


	/**
	 * Creates an entity from the given element.
	 */
	public WebsiteEntity(Element syncClass) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(syncClass);

	}


	@Override
	public final void addChild(Element child)
	{
		// The order text carries the URL, the index the type code and the label the label; the
		// casts fail for a child that is not Ordered.
		url = ((Ordered) child).getOrderText();
		type = ((Ordered) child).getOrderIndex();
		label = ((Ordered) child).getOrderLabel();
		dirty = true;
	}


	@Override
	public final boolean buildOperations(ContactEditor queue) throws IOException
	{
		if (dirty || deleted)
		{
			// deleted takes precedence over dirty. Both flags are reset after the call.
			if (deleted)
			{
				// The row is removed by rawId alone, and no field values are written.
				queue.deleteDataRow(rawId);
				deleted = false;
				dirty = false;
			}
			else
			{
				ContentProviderOperation.Builder website;
				// rawId -1 inserts a new data row, -2 fails the save, and any other id updates
				// that row.
				if (rawId == -1)
				{
					website = queue.insertDataRow();
				}
				else if (rawId == -2)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					website = queue.updateDataRow(rawId);
				}

				website.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);

				website.withValue(CommonDataKinds.Website.URL, url);
				website.withValue(CommonDataKinds.Website.TYPE, type);
				// LABEL is written even when null, so a non-custom website stores a null label.
				website.withValue(CommonDataKinds.Website.LABEL, label);
				queue.addOperation(website);
				// Only dirty is reset; deleted is already false on this branch.
				dirty = false;
			}
			return true;
		}
		return false;
	}


	@Override
	public final String getOrderText()
	{
		return url;
	}


	@Override
	public final boolean matches(Element c)
	{
		// Example: an element with the same URL, type 1 and a null label matches a type-1 entity
		// loaded from a row, because that row's label was stored as null and TextUtils.equals
		// treats two nulls as equal.
		return isCompatible(c) && type == ((Ordered) c).getOrderIndex() && TextUtils.equals(label, ((Ordered) c).getOrderLabel());
	}


	@Override
	public final int getOrderIndex()
	{
		return type;
	}


	@Override
	public final boolean isCompatible(Element c)
	{
		return c instanceof Ordered && getParameter().equals(c.getParameter());
	}


	@Override
	protected final boolean isSameType(Element c)
	{
		return c instanceof Ordered;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncUrl" + url;
	}


	@Override
	public final String getOrderLabel()
	{
		return label;
	}
}
