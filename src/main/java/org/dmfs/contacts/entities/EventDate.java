/*
 * Wraps a contact's birthday event row and holds the static code ContactEvent reuses for
 * anniversaries: readDate loads an event row of one type, buildOperations writes or deletes it,
 * and dateFormat converts between the stored string and a Date. Reading and writing use the same
 * kind of UTC formatter built from ContactsManager.dateFormat.
 */
package org.dmfs.contacts.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.util.DecodeException;
import org.dmfs.contacts.ContactsManager;
import org.dmfs.g.property.values.Modified;

/**
 * Wraps the birthday row of a contact. It mirrors the BDAY of a vCard. The date is stored in the format the user has chosen
 * ({@link ContactsManager#dateFormat}).
 */
public class EventDate extends ContactEntity implements Modified
{
	private Date date;


	public EventDate(Cursor c) throws IOException
	{
		rawId = c.getLong(c.getColumnIndex(Data._ID));
		date = readDate(c, Event.TYPE_BIRTHDAY);
	}


	public EventDate(Element instance) throws IOException, InstantiationException, SyncDataException, DataException, DecodeException,
		ComponentException, PropertyException, MissingValueException
	{
		super(instance);
	}


	/**
	 * Returns the date of an event row of the given type, throws an {@link IOException} for any other row.
	 */
	static Date readDate(Cursor c, int type) throws IOException
	{
		// Both the mime type and the event type must fit: an anniversary row read with
		// TYPE_BIRTHDAY throws, as does an e-mail row.
		if (!Event.CONTENT_ITEM_TYPE.equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE))) || c.getInt(c.getColumnIndex(Event.TYPE)) != type)
		{
			throw new IOException("can not load contact");
		}
		try
		{
			// DateFormat.parse reads from the start of the string and need not use all of it; only
			// a start that doesn't fit the format throws ParseException.
			return dateFormat().parse(c.getString(c.getColumnIndex(Event.START_DATE)));
		}
		catch (ParseException e)
		{
			throw new IOException("invalid date", e);
		}
	}


	/**
	 * Adds the operations that write an event row of the given type.
	 */
	static boolean buildOperations(ContactEntity row, ContactEditor editor, int type, Date date) throws IOException
	{
		if (row.dirty || row.deleted)
		{
			// A dirty row whose date is null, e.g. copied from an element without a date, is
			// deleted instead of written with an empty date.
			if (row.deleted || date == null)
			{
				editor.deleteDataRow(row.rawId);
			}
			else
			{
				// Rows with rawId -1 are new and get an insert, the others an update by id.
				ContentProviderOperation.Builder op = row.rawId == -1 ? editor.insertDataRow() : editor.updateDataRow(row.rawId);
				op.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
				op.withValue(Event.TYPE, type);
				op.withValue(Event.START_DATE, dateFormat().format(date));
				editor.addOperation(op);
			}
			// The flags are cleared on both branches, so a second call returns false.
			row.deleted = false;
			row.dirty = false;
			return true;
		}
		return false;
	}


	/**
	 * The dates are days, like those of vCards they are taken in UTC.
	 */
	private static SimpleDateFormat dateFormat()
	{
		// A new formatter on each call keeps instances unshared, as SimpleDateFormat holds state
		// while parsing; Locale.US keeps month and day names independent of the device language.
		SimpleDateFormat format = new SimpleDateFormat(ContactsManager.dateFormat, Locale.US);
		// Without UTC a day would shift: midnight UTC of 1 March, formatted on a device at UTC-5,
		// reads as 19:00 on the evening before.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}


	@Override
	public final void addChild(Element other)
	{
		date = ((Modified) other).getModified();
		dirty = true;
	}


	@Override
	public final boolean isCompatible(Element element)
	{
		return element instanceof Modified && "org.dmfs.sync.entities.contacts.SyncBirthday".equals(element.getParameter());
	}


	@Override
	protected final boolean isSameType(Element element)
	{
		return element instanceof Modified;
	}


	@Override
	public final String getParameter()
	{
		return "org.dmfs.sync.entities.contacts.SyncBirthday";
	}


	@Override
	public final Date getModified()
	{
		return date;
	}


	@Override
	public final boolean matches(Element target)
	{
		// As in ContactEvent, a null date matches nothing.
		return isCompatible(target) && date != null && date.equals(((Modified) target).getModified());
	}


	@Override
	public final boolean buildOperations(ContactEditor editor) throws IOException
	{
		return buildOperations(this, editor, Event.TYPE_BIRTHDAY, date);
	}
}
