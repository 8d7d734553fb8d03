/*
 * Wraps a contact's anniversary event row, reusing the static code of EventDate to read and write
 * it with the anniversary type. Its date travels through the Created interface, and its parameter
 * names it as an anniversary, so it is never compatible with a birthday row, whose parameter
 * differs.
 */
package org.dmfs.contacts.entities;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

import java.util.Date;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;
import org.dmfs.g.property.values.Created;

/**
 * Wraps the anniversary row of a contact. It mirrors the X-ANNIVERSARY of a vCard.
 */
public class ContactEvent extends ContactEntity implements Created
{
	private Date date;


	public ContactEvent(Cursor c) throws IOException
	{
		// readDate throws for any row that is not an anniversary event, so a birthday row can't be
		// loaded here.
		rawId = c.getLong(c.getColumnIndex(Data._ID));
		date = EventDate.readDate(c, Event.TYPE_ANNIVERSARY);
	}


	public ContactEvent(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	@Override
	public final void addChild(Element other)
	{
		// The cast holds when called from the ContactEntity constructor, which checks isSameType
		// first.
		date = ((Created) other).getCreated();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Created && "org.dmfs.sync.entities.contacts.SyncAnniversary".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Created;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncAnniversary";
	}


	@Override
	public final Date getCreated()
	{
		return date;
	}


	@Override
	public final boolean matches(Element target)
	{
		// A null date matches nothing, even a target whose date is null too.
		return isCompatible(target) && date != null && date.equals(((Created) target).getCreated());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		// The shared code deletes the row instead of writing it when the date is null.
		return EventDate.buildOperations(this, editor, Event.TYPE_ANNIVERSARY, date);
	}
}
