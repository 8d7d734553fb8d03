/*
 * Maps a contact's job title between a contacts organization Data row and a Stamped element. A row
 * loads only if it has the organization MIME type and a non-empty title; building from an element
 * is left to ContactEntity. addChild stores the stamp and sets dirty, and buildOperations then
 * queues one operation on the organization row through ContactEditor. On delete it blanks the
 * title rather than removing the row. getParameter embeds the title, so an element is compatible
 * only if its parameter names the same title.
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
import org.dmfs.g.property.values.Stamped;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.util.DecodeException;

public class OrganizationTitleEntity extends ContactEntity implements Stamped
{

	private String title;


	public OrganizationTitleEntity(Cursor cursor) throws IOException
	{
		if (!CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		// rawId is the Data row id that buildOperations later uses to address the update.
		rawId = cursor.getLong(cursor.getColumnIndex(Data._ID));

		title = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Organization.TITLE));
		// Organization rows with a null or empty title are refused, so only rows that carry a
		// title become entities.
		if (TextUtils.isEmpty(title))
		{
			throw new IOException("no title");
		}
	}


	/**
	 * Creates an entity from the given element.
	 */
	public OrganizationTitleEntity(Element syncClass) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(syncClass);
	}


	@Override
	public final void addChild(Element child)
	{
		// The cast throws ClassCastException for a child that is not Stamped.
		title = ((Stamped) child).getStamp();
		dirty = true;
	}


	@Override
	public final boolean buildOperations(ContactEditor queue) throws IOException
	{
		if (dirty || deleted)
		{
			// deleted takes precedence over dirty. Both flags are reset once the operation is
			// queued.
			if (deleted)
			{
				// clear the title instead of removing the organization row
				ContentProviderOperation.Builder org = queue.getOrCreateOperation(rawId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				// This branch uses rawId as it is, without the -1 and -2 checks of the update
				// branch, and does not set MIMETYPE.
				org.withValue(CommonDataKinds.Organization.TITLE, "");
				queue.addOperation(org);
				deleted = false;
				dirty = false;
			}
			else
			{
				ContentProviderOperation.Builder org;
				// With rawId -1 no row was loaded, so the operation is looked up by MIME type
				// instead of by row id. A rawId of -2 fails the save.
				if (rawId == -1)
				{
					org = queue.getOrCreateOperationBySource(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				}
				else if (rawId == -2)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					org = queue.getOrCreateOperation(rawId, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				}
				// MIMETYPE is set on every update, so an operation that was created by source also
				// carries the organization type.
				org.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				org.withValue(CommonDataKinds.Organization.TITLE, title);
				queue.addOperation(org);
				// Only dirty is reset; deleted is already false on this branch.
				dirty = false;
			}
			return true;
		}
		return false;
	}


	@Override
	public final String getStamp()
	{
		return title;
	}


	@Override
	public final boolean matches(Element c)
	{
		return isCompatible(c);
	}


	@Override
	public final boolean isCompatible(Element c)
	{
		return c instanceof Stamped && getParameter().equals(c.getParameter());
	}


	@Override
	protected final boolean isSameType(Element c)
	{
		return c instanceof Stamped;
	}


	@Override
	public final String getParameter()
	{
		// Each title gives its own parameter, e.g. "CTO" becomes
		// "org.dmfs.sync.entities.contacts.SyncTitle:CTO", so a changed title makes old and new
		// values incompatible.
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + title;
	}

}
