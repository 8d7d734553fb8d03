/*
 * Represents one contact's membership in a group, built from a contacts Data row, from a row of
 * the pending memberships table, or from a Named element. The contact uid is both the heading and
 * the suffix of the parameter, so compatibility comes down to equal uids. writeTo turns the flags
 * into GroupEditor calls: markForWrite leads to a removal, and a dirty entity with no data row
 * leads to an added membership. hasFlag reports true only for flag 0.
 */
package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Named;
import org.dmfs.log.Logger;

public final class GroupMembershipEntity implements Named
{

	/**
	 * -1 means no contacts Data row backs this membership; pending rows and element-built entities
	 * both use it.
	 */
	protected long rowId = -1;

	protected int syncType = 5;
	protected boolean dirty = false;
	protected boolean forceWrite = false;

	private Long groupId;
	private String contactUid;


	public GroupMembershipEntity(Cursor cursor, String groupType) throws IOException
	{
		// A MIMETYPE column marks a query on the contacts Data table; the pending memberships
		// table has group_id and contact_uid columns instead.
		if (cursor.getColumnIndex(Data.MIMETYPE) >= 0)
		{
			if (!GroupMembership.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
			{
				// A Data row of another MIME type does not fail; it leaves rowId at -1 and the
				// group id and uid null.
				return;
			}
			rowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
			groupId = cursor.getLong(cursor.getColumnIndex(GroupMembership.GROUP_ROW_ID));
			contactUid = cursor.getString(cursor.getColumnIndex(GroupMembership.SYNC4));
			String dataSync3 = cursor.getString(cursor.getColumnIndex(GroupMembership.SYNC3));

			// A SYNC3 value that differs from the expected group type is only logged, and the
			// entity is still built.
			if (dataSync3 != null && !dataSync3.equals(groupType))
			{
				Logger.debug("org.dmfs.contacts.entity.ContactGroup", "wrong group type: " + groupType);
			}
		}
		else if (cursor.getColumnIndex("group_id") >= 0 && cursor.getColumnIndex("contact_uid") >= 0)
		{
			// row of the pending memberships table
			rowId = -1;
			groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
			contactUid = cursor.getString(cursor.getColumnIndex("contact_uid"));
			Logger.verbose("org.dmfs.contacts.entity.ContactGroup", "loading pending membership for " + contactUid);
		}
		else
		{
			throw new IOException("can not load group");
		}

	}


	/**
	 * Creates a membership from the given element.
	 */
	public GroupMembershipEntity(Element syncClass, String groupType) throws IOException
	{
		if (!(syncClass instanceof Named))
		{
			throw new IOException("incompatible syncClass");
		}
		rowId = -1;
		syncType = 6;
		addChild(syncClass);
	}


	@Override
	public final String getName()
	{
		return null;
	}


	@Override
	public final void addChild(Element c)
	{
		contactUid = ((Named) c).getHeading();
		dirty = true;
	}


	@Override
	public final boolean hasFlag(int f)
	{
		return f == 0;
	}


	public final boolean writeTo(GroupEditor q)
	{

		if (dirty || forceWrite)
		{
			// markForWrite sets both flags, so this branch wins. It passes rowId, uid and groupId
			// as they are, which for an element-built entity means -1 and a null group id.
			if (forceWrite)
			{
				q.removeMembership(rowId, contactUid, groupId);
				forceWrite = false;
				dirty = false;
			}
			else
			{
				// A dirty entity that already has a data row writes nothing here, yet it still
				// clears dirty and returns true.
				if (rowId == -1)
				{
					q.addMembership(contactUid);
				}
				dirty = false;
			}
			return true;
		}
		return false;
	}


	@Override
	public final String getHeading()
	{
		return contactUid;
	}


	@Override
	public final boolean matches(Element c)
	{
		return isCompatible(c);
	}


	public final void markForWrite()
	{
		forceWrite = true;
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element c)
	{
		return c instanceof Named && getParameter().equals(c.getParameter());
	}


	@Override
	public final boolean isValid()
	{
		return false;
	}


	@Override
	public final String getGroup()
	{
		return null;
	}


	@Override
	public final String getParameter()
	{
		// The uid is appended without a separator, so two memberships are compatible only when
		// their uids are equal strings; a null uid gives the suffix "null".
		return "org.dmfs.sync.entities.contacts.SyncMember" + contactUid;
	}


	@Override
	public final int getCount()
	{
		return syncType;
	}


	public final boolean isDirty()
	{
		return dirty;
	}
}
