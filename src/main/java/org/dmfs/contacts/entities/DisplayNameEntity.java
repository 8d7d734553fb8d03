/*
 * Holds a group's title, loaded from a Groups cursor row or copied from a Labelled element, and
 * writes it to a GroupEditor only when it has changed. addChild stores the text and sets dirty,
 * markCleared asks for the title to be blanked, and writeDisplayName consumes both flags, so a
 * second call with no changes in between writes nothing. Compatibility depends on a fixed
 * parameter string, and matching also needs equal label text.
 */
package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.values.Labelled;
import org.dmfs.log.Logger;

public final class DisplayNameEntity implements Labelled
{

	private String displayName;

	/**
	 * Rows loaded from a cursor keep 5; the element constructor raises it to 6; getCount returns
	 * it.
	 */
	protected int priority = 5;

	protected boolean dirty = false;
	protected boolean cleared = false;


	public DisplayNameEntity(Cursor cursor)
	{
		// The cursor must be positioned on a row whose projection includes Groups.TITLE; a null
		// title is kept as null.
		displayName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	}


	public DisplayNameEntity(Element syncClass) throws IOException
	{
		// addChild casts to Labelled, so other elements are rejected here before the cast can
		// fail.
		if (!(syncClass instanceof Labelled))
		{
			throw new IOException("incompatible syncClass");
		}
		priority = 6;
		addChild(syncClass);
		Logger.verbose("org.dmfs.contacts.entity.GroupDisplayName", "Copied GroupDisplayName  " + displayName);
	}


	@Override
	public final String getName()
	{
		return null;
	}


	@Override
	public final void addChild(Element c)
	{
		displayName = ((Labelled) c).getLabelText();
		dirty = true;
	}


	@Override
	public final boolean hasFlag(int f)
	{
		return false;
	}


	public final boolean writeDisplayName(GroupEditor q) throws IOException
	{
		// cleared wins over dirty: an empty title is written even if addChild set new text. Both
		// flags end false, so the next call returns false unless something changes.
		if (dirty || cleared)
		{
			if (cleared)
			{
				q.setTitle("");
				cleared = false;
				dirty = false;
			}
			else
			{
				q.setTitle(displayName);
				dirty = false;
			}
			return true;
		}
		return false;
	}


	@Override
	public final String getLabelText()
	{
		return displayName;
	}


	@Override
	public final boolean matches(Element c)
	{
		// TextUtils.equals treats two nulls as equal, so an entity without a title matches a
		// compatible element whose label is null.
		return isCompatible(c) && TextUtils.equals(displayName, ((Labelled) c).getLabelText());
	}


	public final void markCleared()
	{
		cleared = true;
	}


	@Override
	public final boolean isCompatible(Element c)
	{
		return c instanceof Labelled && "org.dmfs.sync.entities.contacts.SyncDisplayName".equals(c.getParameter());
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

		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public final int getCount()
	{
		return priority;
	}
}
