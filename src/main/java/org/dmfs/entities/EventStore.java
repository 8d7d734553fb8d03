package org.dmfs.entities;

import java.util.ArrayList;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

/**
 * The calendars of one account in the calendar provider. Changes are collected and written by {@link #commit()}.
 */
public final class EventStore
{
	/**
	 * The columns of a calendar row, in the order {@link #getCalendars()} reads them.
	 */
	private final static String[] CALENDAR_PROJECTION = { Calendars._ID, Calendars._SYNC_ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR,
		Calendars.VISIBLE, Calendars.SYNC_EVENTS, Calendars.CAL_SYNC1 };

	/**
	 * The attendee columns the attendee sync needs.
	 */
	private final static String[] ATTENDEE_PROJECTION = { Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS,
		Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_TYPE };

	final ContentResolver resolver;

	final String accountName;

	final String accountType;

	/**
	 * The calendars URI of this account, as the sync adapter sees it.
	 */
	private final Uri calendarsUri;

	/**
	 * The changes that wait for {@link #commit()}.
	 */
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();


	public EventStore(Context context, String accountName, String accountType)
	{
		this.resolver = context.getContentResolver();
		this.accountName = accountName;
		this.accountType = accountType;
		this.calendarsUri = asSyncAdapter(Calendars.CONTENT_URI);
	}


	/**
	 * Returns the given URI with the parameters of a sync adapter call for this account.
	 */
	final Uri asSyncAdapter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}


	private ContentProviderOperation.Builder updateOf(long id)
	{
		return ContentProviderOperation.newUpdate(calendarsUri).withSelection(Calendars._ID + "=?", new String[] { Long.toString(id) });
	}


	/**
	 * Returns the calendars of this account.
	 */
	public CalendarEntity[] getCalendars()
	{
		Cursor cursor = resolver.query(calendarsUri, CALENDAR_PROJECTION, Calendars.ACCOUNT_NAME + "=? and " + Calendars.ACCOUNT_TYPE + "=?", new String[] {
			accountName, accountType }, null);
		try
		{
			CalendarEntity[] result = new CalendarEntity[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); ++i)
			{
				CalendarEntity calendar = new CalendarEntity();
				calendar.id = cursor.getLong(0);
				calendar.url = cursor.getString(1);
				calendar.displayName = cursor.getString(2);
				calendar.color = cursor.getInt(3);
				calendar.visible = cursor.getInt(4) != 0;
				calendar.syncEnabled = cursor.getInt(5) != 0;
				calendar.syncToken = cursor.getString(6);
				result[i] = calendar;
			}
			return result;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Adds a calendar. An invisible calendar is not synced either.
	 */
	public void addCalendar(String name, String url, int color, boolean visible)
	{
		operations.add(ContentProviderOperation.newInsert(calendarsUri).withValue(Calendars.ACCOUNT_NAME, accountName)
			.withValue(Calendars.ACCOUNT_TYPE, accountType).withValue(Calendars._SYNC_ID, url).withValue(Calendars.NAME, url)
			.withValue(Calendars.CALENDAR_DISPLAY_NAME, name).withValue(Calendars.CALENDAR_COLOR, color).withValue(Calendars.VISIBLE, visible ? 1 : 0)
			.withValue(Calendars.SYNC_EVENTS, visible ? 1 : 0).withValue(Calendars.OWNER_ACCOUNT, accountName)
			.withValue(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER).build());
	}


	public void updateCalendar(long id, String name, int color)
	{
		operations.add(updateOf(id).withValue(Calendars.CALENDAR_DISPLAY_NAME, name).withValue(Calendars.CALENDAR_COLOR, color).build());
	}


	public void setColor(long id, int color)
	{
		operations.add(updateOf(id).withValue(Calendars.CALENDAR_COLOR, color).build());
	}


	public void setName(long id, String name)
	{
		operations.add(updateOf(id).withValue(Calendars.CALENDAR_DISPLAY_NAME, name).build());
	}


	/**
	 * Shows or hides a calendar and switches its sync on or off.
	 */
	public void setVisible(long id, boolean visible)
	{
		operations.add(updateOf(id).withValue(Calendars.VISIBLE, visible ? 1 : 0).withValue(Calendars.SYNC_EVENTS, visible ? 1 : 0).build());
	}


	public void setWritable(long id, boolean writable)
	{
		operations.add(updateOf(id).withValue(Calendars.CALENDAR_ACCESS_LEVEL, writable ? Calendars.CAL_ACCESS_OWNER : Calendars.CAL_ACCESS_READ).build());
	}


	public void setSyncToken(long id, String syncToken)
	{
		operations.add(updateOf(id).withValue(Calendars.CAL_SYNC1, syncToken).build());
	}


	/**
	 * Deletes a calendar and, in the provider, its events.
	 */
	public void deleteCalendar(long id)
	{
		operations.add(ContentProviderOperation.newDelete(calendarsUri).withSelection(Calendars._ID + "=?", new String[] { Long.toString(id) }).build());
	}


	/**
	 * Returns whether the calendar holds events that have been changed locally.
	 */
	public boolean isDirty(long id)
	{
		Cursor cursor = resolver.query(asSyncAdapter(Events.CONTENT_URI), new String[] { Events._ID }, Events.CALENDAR_ID + "=? and " + Events.DIRTY + "=1",
			new String[] { Long.toString(id) }, null);
		try
		{
			return cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Makes sure the attendees table has the columns the attendee sync needs. Throws if it hasn't.
	 */
	public void ensureAttendeesTable()
	{
		resolver.query(asSyncAdapter(Attendees.CONTENT_URI), ATTENDEE_PROJECTION, "0", null, null).close();
	}


	/**
	 * Returns the column names of the attendees table, separated by commas.
	 */
	public String getAvailableColumns()
	{
		Cursor cursor = resolver.query(asSyncAdapter(Attendees.CONTENT_URI), null, "0", null, null);
		try
		{
			return TextUtils.join(",", cursor.getColumnNames());
		}
		finally
		{
			cursor.close();
		}
	}


	/**
	 * Drops the changes that have not been committed.
	 */
	public void reset()
	{
		operations.clear();
	}


	/**
	 * Writes the pending changes to the calendar provider.
	 */
	public void commit()
	{
		if (operations.isEmpty())
		{
			return;
		}
		try
		{
			resolver.applyBatch(CalendarContract.AUTHORITY, operations);
		}
		catch (Exception e)
		{
			throw new RuntimeException("can't write to the calendar provider", e);
		}
		finally
		{
			operations.clear();
		}
	}
}
