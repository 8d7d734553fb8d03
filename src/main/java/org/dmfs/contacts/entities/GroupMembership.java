/*
 * Maps a contact's membership in a group of SyncAdapter.groupType to the group's title, exchanged
 * through the Described interface. Loading turns the group row id into a title with
 * GroupManager.getTitle, and writing turns the title back into a group row id with
 * findOrCreateGroup.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.GroupManager;
import org.dmfs.g.property.values.Described;

/**
 * The membership of a contact in a group of the account's group type, by the group's title. It mirrors a CATEGORIES value of a vCard.
 * The group is created when it doesn't exist yet.
 */
public class GroupMembership extends ContactEntity implements Described
{
	private String title;


	public GroupMembership(Cursor c) throws IOException
	{
		if (!android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(c.getString(c
			.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		rawId = c.getLong(c.getColumnIndex(Data._ID));
		// The title is looked up together with the group type, and a null result makes loading
		// fail below.
		title = GroupManager.getTitle(c.getLong(c.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID)),
			SyncAdapter.groupType);
		// memberships in groups of another type are not ours
		if (title == null)
		{
			throw new IOException("not a group of type " + SyncAdapter.groupType);
		}
	}


	public GroupMembership(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		title = ((Described) other).getDescription();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		// Titles are upper-cased in the parameter, so "Friends" and "FRIENDS" count as the same
		// membership.
		return element instanceof Described && getParameter().equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Described;
	}


	/**
	 * getParameter needs a non-null title, as it calls toUpperCase on it.
	 */
	@Override
	public final String getParameter()
	{
		// the title is compared without case
		return "org.dmfs.sync.entities.contacts.SyncGroup:" + title.toUpperCase();
	}


	@Override
	public final String getDescription()
	{
		return title;
	}


	@Override
	public final boolean matches(Element target)
	{
		// Nothing but the title is compared, so a compatible element always matches.
		return isCompatible(target);
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				// Deletion wins over a dirty flag, and only the membership row is removed; the
				// group row itself is left alone.
				editor.deleteDataRow(rawId);
			}
			else
			{
				ContentProviderOperation.Builder op = rawId == -1 ? editor.insertDataRow() : editor.updateDataRow(rawId);
				op.withValue(Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				// findOrCreateGroup supplies the group row id when the operation is built, not
				// when the title is set.
				op.withValue(android.provider.ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, GroupManager.getInstance()
					.findOrCreateGroup(title, SyncAdapter.groupType));
				editor.addOperation(op);
			}
			// Both flags are cleared, so a second call adds nothing and returns false.
			deleted = false;
			dirty = false;
			return true;
		}
		return false;
	}
}
