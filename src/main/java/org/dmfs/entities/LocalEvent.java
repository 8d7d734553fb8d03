/*
 * Maps one calendar provider event row to a list of typed entries and back. The cursor constructor
 * reads columns into text, time, list, integer and boolean entries plus reminders and, optionally,
 * attendees; the remote constructor and addChild rebuild the entries from a remote element through
 * addEntity. commitChanges turns the entries into ContentProviderOperations that it queues on the
 * source: a delete, or an update or insert of the event followed by reminder and attendee rows.
 * The entries, the changed and markedDeleted flags and eventId are shared by these paths, so
 * markDeleted or setProperty must come before commitChanges to take effect in the same batch.
 */
package org.dmfs.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Flagged;
import org.dmfs.g.property.types.Leveled;
import org.dmfs.g.property.types.Listed;
import org.dmfs.g.property.types.Noted;
import org.dmfs.g.property.types.Prioritized;
import org.dmfs.g.property.types.Scheduled;
import org.dmfs.g.property.types.Tagged;
import org.dmfs.g.property.types.Timed;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.util.DecodeException;

/**
 * One event row of the calendar provider, a master event or an exception of a recurring one, with its values, reminders and, if
 * attendees are synced, attendees.
 * The sync states are those of {@link org.dmfs.tasks.TaskEntity2}: 1 synced, 2 new, 3 modified, 4 removed, 6 made from a remote
 * event.
 */
public final class LocalEvent implements Noted, SyncEntityContainer
{
	private final static String TAG = "org.dmfs.entities.LocalEvent";

	private final CalendarEventSource source;
	private final List<Element> entries = new ArrayList<Element>();
	/**
	 * -1 means the event has no provider row yet: commitChanges then inserts it, and setProperty
	 * and the delete path queue nothing for it.
	 */
	private long eventId = -1;
	private String syncId;
	private String etag;
	/**
	 * True for an exception of a recurring event; it chooses ORIGINAL_SYNC_ID over _SYNC_ID and
	 * makes getParameter append the instance time.
	 */
	private boolean exception;
	private Time originalInstanceTime;
	private int state;
	/**
	 * Set by addChild, addEntity and removeEntity and by the copied flags of the entries;
	 * commitChanges writes only when it is set or state is 6.
	 */
	private boolean changed = false;
	/**
	 * Checked first in commitChanges, so a marked event is deleted no matter what else changed.
	 */
	private boolean markedDeleted = false;


	/**
	 * Loads the event from the current row of the given cursor.
	 */
	LocalEvent(Cursor c, CalendarEventSource source)
	{
		this.source = source;
		eventId = c.getLong(c.getColumnIndex(Events._ID));
		etag = string(c, Events.SYNC_DATA1);
		syncId = string(c, Events.ORIGINAL_SYNC_ID);
		// A row counts as an exception exactly when ORIGINAL_SYNC_ID is non-empty; only otherwise
		// is its own _SYNC_ID read.
		exception = !TextUtils.isEmpty(syncId);
		if (!exception)
		{
			syncId = string(c, Events._SYNC_ID);
		}
		boolean deleted = integer(c, Events.DELETED) == 1;
		// DELETED wins over everything, then a missing sync id, then DIRTY; e.g. DELETED 0,
		// _SYNC_ID "a", DIRTY 1 gives 3. integer returns -1 for a missing column, so a missing
		// DELETED never counts as deleted.
		state = deleted ? 4 : TextUtils.isEmpty(syncId) ? 2 : integer(c, Events.DIRTY) == 1 ? 3 : 1;

		boolean allDay = integer(c, Events.ALL_DAY) == 1;
		// All-day rows are read in UTC, and the TIMEZONE entry then holds "UTC" too, whatever the
		// row stores.
		String timezone = allDay ? "UTC" : string(c, Events.EVENT_TIMEZONE);
		addText("TIMEZONE", timezone);
		entries.add(new RawValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY", allDay));
		addTime("START", c, Events.DTSTART, timezone, allDay);
		addTime("END", c, Events.DTEND, timezone, allDay);
		addText("DURATION", string(c, Events.DURATION));
		addText("TITLE", string(c, Events.TITLE));
		addText("DESCRIPTION", string(c, Events.DESCRIPTION));
		addText("LOCATION", string(c, Events.EVENT_LOCATION));
		addText("ORGANIZER", string(c, Events.ORGANIZER));
		addText("RRULE", string(c, Events.RRULE));
		addText("EXRULE", string(c, Events.EXRULE));
		addList("RDATE", string(c, Events.RDATE));
		addList("EXDATE", string(c, Events.EXDATE));
		addInt("STATUS", c, Events.STATUS);
		addInt("PRIVACY", c, Events.ACCESS_LEVEL);
		addInt("VISIBILITY", c, Events.AVAILABILITY);
		if (exception)
		{
			boolean originalAllDay = integer(c, Events.ORIGINAL_ALL_DAY) == 1;
			addTime("RECURRENCE_ID", c, Events.ORIGINAL_INSTANCE_TIME, "UTC", originalAllDay);
			// Relies on addTime having just appended the RECURRENCE_ID entry as the last element.
			originalInstanceTime = ((TimePropertyEntity) entries.get(entries.size() - 1)).value;
			entries.add(new RawValue("org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY", originalAllDay));
		}

		// Attendees are read only under the same switch that makes commitChanges rewrite them.
		if (SyncAdapter.syncAttendees)
		{
			Cursor attendees = source.query(Attendees.CONTENT_URI, Attendees.EVENT_ID + "=?", Long.toString(eventId));
			try
			{
				while (attendees.moveToNext())
				{
					// number yields null for missing or negative columns, so absent attendee
					// fields stay null.
					entries.add(new AttendeeEntity(string(attendees, Attendees.ATTENDEE_NAME), string(attendees, Attendees.ATTENDEE_EMAIL), number(attendees,
						Attendees.ATTENDEE_TYPE), number(attendees, Attendees.ATTENDEE_STATUS), number(attendees, Attendees.ATTENDEE_RELATIONSHIP)));
				}
			}
			finally
			{
				attendees.close();
			}
		}

		Cursor reminders = source.query(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?", Long.toString(eventId));
		try
		{
			while (reminders.moveToNext())
			{
				// A missing method becomes -1; commitChanges skips such reminders and does not
				// count them for HAS_ALARM.
				entries.add(new ReminderEntity(integer(reminders, Reminders.MINUTES), integer(reminders, Reminders.METHOD)));
			}
		}
		finally
		{
			reminders.close();
		}
	}


	/**
	 * Creates a new event from a remote one.
	 */
	LocalEvent(Element event, CalendarEventSource source) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		this.source = source;
		state = 6;
		addChild(event);
	}


	private static String string(Cursor c, String column)
	{
		int index = c.getColumnIndex(column);
		// A negative index means the column is not in the cursor, which reads as null.
		return index < 0 ? null : c.getString(index);
	}


	/**
	 * Returns the value of an integer column, -1 if the column is missing or <code>null</code>.
	 */
	private static int integer(Cursor c, String column)
	{
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? -1 : c.getInt(index);
	}


	private static Integer number(Cursor c, String column)
	{
		int value = integer(c, column);
		// Any negative value, not only the -1 marker, becomes null.
		return value < 0 ? null : value;
	}


	private void addText(String key, String value)
	{
		// No entry is made for a null value, so commitChanges later writes nothing for that key.
		if (value != null)
		{
			entries.add(new StringPropertyEntity("org.dmfs.sync.entities.calendar.SyncTextValue:" + key, value));
		}
	}


	private void addTime(String key, Cursor c, String column, String timezone, boolean allDay)
	{
		int index = c.getColumnIndex(column);
		if (index >= 0 && !c.isNull(index))
		{
			// Falls back to UTC when the row has no timezone; the long read below is taken as
			// milliseconds since the epoch.
			Time time = new Time(allDay || timezone == null ? "UTC" : timezone);
			time.set(c.getLong(index));
			time.allDay = allDay;
			entries.add(new TimePropertyEntity("org.dmfs.sync.entities.calendar.SyncTimeValue:" + key, time));
		}
	}


	private void addList(String key, String value)
	{
		if (value != null)
		{
			// RDATE and EXDATE text is parsed with UTC as the default zone, matching formatTimes
			// in commitChanges.
			entries.add(new ListPropertyEntity("org.dmfs.sync.entities.calendar.SyncTimeListValue:" + key, DateTimeListEntity.parseTimes(value, "UTC")));
		}
	}


	private void addInt(String key, Cursor c, String column)
	{
		int value = integer(c, column);
		// Negative values, including the -1 for a missing or null column, are left out.
		if (value >= 0)
		{
			entries.add(new IntPropertyEntity("org.dmfs.sync.entities.calendar.SyncIntValue:" + key, value));
		}
	}


	@Override
	public String getName()
	{
		return etag;
	}


	@Override
	public boolean isOptional()
	{
		return exception;
	}


	@Override
	public String getNote()
	{
		return syncId;
	}


	/**
	 * Takes sync id, etag and all values of the given remote event.
	 */
	@Override
	public void addChild(Element event) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		if (!(event instanceof Noted))
		{
			throw new IOException("incompatible syncclass");
		}
		// Identity, etag and exception status come from the remote event before its children are
		// copied.
		syncId = ((Noted) event).getNote();
		etag = event.getName();
		exception = ((Noted) event).isOptional();
		// Existing entries are dropped, so the result holds only what the remote event carries.
		entries.clear();
		for (Element child : ((SyncEntityContainer) event).getEntities())
		{
			// addEntity returns the converted entry; only a time entry keyed RECURRENCE_ID updates
			// the instance time used by getParameter.
			if (addEntity(child) instanceof TimePropertyEntity && "org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(child.getParameter()))
			{
				originalInstanceTime = ((Timed) child).getTime();
			}
		}
		// Forces commitChanges to write even if the remote event had no children.
		changed = true;
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// True only when flag has no bits other than 2, e.g. 0 or 2; 3 gives false.
		return (flag & 2) == flag;
	}


	@Override
	public boolean matches(Element event)
	{
		// Only a clean event (state 1) matches, and only if both the id and the etag agree.
		return state == 1 && isCompatible(event) && TextUtils.equals(etag, event.getName());
	}


	@Override
	public boolean isCompatible(Element event)
	{
		return event instanceof Noted && TextUtils.equals(getParameter(), event.getParameter());
	}


	@Override
	public String getGroup()
	{
		return null;
	}


	/**
	 * The sync id, for exceptions followed by "@" and the original instance time in milliseconds, like the remote events.
	 */
	@Override
	public String getParameter()
	{
		// E.g. syncId "x" with an instance time of 1000 ms gives "x@1000"; without an instance
		// time an exception reports its plain sync id.
		return exception && originalInstanceTime != null ? syncId + "@" + originalInstanceTime.toMillis(false) : syncId;
	}


	@Override
	public int getCount()
	{
		return state;
	}


	@Override
	public boolean isValid()
	{
		return false;
	}


	@Override
	public String getEtag()
	{
		return etag;
	}


	/**
	 * Sets sync id and etag after an upload.
	 */
	@Override
	public void setProperty(String syncId, String etag)
	{
		// Nothing is queued when both values are unchanged; otherwise the existing row gets the
		// new values and DIRTY 0.
		if (!TextUtils.equals(this.etag, etag) || !TextUtils.equals(this.syncId, syncId))
		{
			this.syncId = syncId;
			this.etag = etag;
			if (eventId != -1)
			{
				source.add(ContentProviderOperation.newUpdate(source.eventsUri()).withSelection(Events._ID + "=?", new String[] { Long.toString(eventId) })
					.withValue(exception ? Events.ORIGINAL_SYNC_ID : Events._SYNC_ID, syncId).withValue(Events.SYNC_DATA1, etag).withValue(Events.DIRTY, 0)
					.build());
			}
		}
	}


	@Override
	public void preload(List entities)
	{
	}


	@Override
	public boolean supportsFlags(int flags)
	{
		// True only for subsets of bits 1 and 4: 0, 1, 4 or 5.
		return (flags & 5) == flags;
	}


	public void markDeleted()
	{
		markedDeleted = true;
	}


	/**
	 * Writes the event and its reminders. A new event is inserted, a changed one updated, a deleted one removed.
	 */
	@Override
	public boolean commitChanges()
	{
		if (markedDeleted)
		{
			if (eventId != -1)
			{
				deleteReminders();
				source.add(ContentProviderOperation.newDelete(source.eventsUri()).withSelection(Events._ID + "=?", new String[] { Long.toString(eventId) })
					.build());
				// Clearing the id keeps a second commit from queuing the delete again; the method
				// still reports a change even when no row existed.
				eventId = -1;
			}
			markedDeleted = false;
			return true;
		}

		for (Element e : entries)
		{
			if (e instanceof PropertyEntity)
			{
				// Folds each entry's copied mark into changed and clears it, so a mark counts for
				// one commit only.
				changed |= ((PropertyEntity) e).copied;
				((PropertyEntity) e).copied = false;
			}
		}
		// Events made from remote data (state 6) are always written.
		if (!changed && state != 6)
		{
			return false;
		}

		ContentProviderOperation.Builder builder;
		int backReference = -1;
		if (eventId != -1)
		{
			builder = ContentProviderOperation.newUpdate(source.eventsUri()).withSelection(Events._ID + "=?", new String[] { Long.toString(eventId) });
			// Optional columns are nulled first, so values whose entries are gone do not survive;
			// the old reminders go too because they are re-inserted below.
			builder.withValue(Events.DESCRIPTION, null).withValue(Events.EVENT_LOCATION, null).withValue(Events.RRULE, null);
			builder.withValue(Events.EXRULE, null).withValue(Events.RDATE, null).withValue(Events.EXDATE, null);
			deleteReminders();
		}
		else
		{
			// The insert is added at 1134 with no source.add before it on this branch, so
			// source.size() here is its index in the batch for the back references.
			backReference = source.size();
			builder = ContentProviderOperation.newInsert(source.eventsUri()).withValue(Events.CALENDAR_ID, source.calendarId);
		}
		// Writing DIRTY 0 marks the row as in step with the server.
		builder.withValue(exception ? Events.ORIGINAL_SYNC_ID : Events._SYNC_ID, syncId).withValue(Events.SYNC_DATA1, etag).withValue(Events.DIRTY, 0);

		Time start = null;
		Time end = null;
		String duration = null;
		boolean recurring = false;
		boolean hasAlarm = false;
		List<ReminderEntity> reminders = new ArrayList<ReminderEntity>();
		List<AttendeeEntity> attendees = new ArrayList<AttendeeEntity>();
		for (Element e : entries)
		{
			if (e instanceof ReminderEntity)
			{
				reminders.add((ReminderEntity) e);
				continue;
			}
			if (e instanceof AttendeeEntity)
			{
				attendees.add((AttendeeEntity) e);
				continue;
			}
			String key = e.getParameter();
			// The name is the part after the first colon, e.g. "TITLE" from a key ending in
			// ":TITLE".
			String name = key.substring(key.indexOf(':') + 1);
			if (e instanceof StringPropertyEntity)
			{
				String value = ((StringPropertyEntity) e).value;
				if ("DURATION".equals(name))
				{
					duration = value;
				}
				else
				{
					// Unknown text names map to null and are not written; DURATION is kept apart
					// because it depends on recurrence.
					String column = "TITLE".equals(name) ? Events.TITLE : "DESCRIPTION".equals(name) ? Events.DESCRIPTION : "LOCATION".equals(name)
						? Events.EVENT_LOCATION : "ORGANIZER".equals(name) ? Events.ORGANIZER : "TIMEZONE".equals(name) ? Events.EVENT_TIMEZONE : "RRULE"
							.equals(name) ? Events.RRULE : "EXRULE".equals(name) ? Events.EXRULE : null;
					if (column != null)
					{
						builder.withValue(column, value);
					}
					// Only a non-empty RRULE makes the event recurring; RDATE can do so below.
					recurring |= "RRULE".equals(name) && !TextUtils.isEmpty(value);
				}
			}
			else if (e instanceof TimePropertyEntity)
			{
				Time value = ((TimePropertyEntity) e).value;
				if ("START".equals(name))
				{
					start = value;
				}
				else if ("END".equals(name))
				{
					end = value;
				}
				else if ("RECURRENCE_ID".equals(name))
				{
					// Kept in sync so getParameter reflects the written instance time.
					originalInstanceTime = value;
					builder.withValue(Events.ORIGINAL_INSTANCE_TIME, value.toMillis(false));
				}
			}
			else if (e instanceof ListPropertyEntity)
			{
				List value = ((ListPropertyEntity) e).value;
				// An empty or null list writes null, so no empty column text is stored.
				String text = value == null || value.isEmpty() ? null : DateTimeListEntity.formatTimes(value, "UTC");
				builder.withValue("RDATE".equals(name) ? Events.RDATE : Events.EXDATE, text);
				recurring |= "RDATE".equals(name) && text != null;
			}
			else if (e instanceof RawValue)
			{
				// Every boolean other than IS_ALLDAY goes to ORIGINAL_ALL_DAY.
				builder.withValue("IS_ALLDAY".equals(name) ? Events.ALL_DAY : Events.ORIGINAL_ALL_DAY, ((RawValue) e).value ? 1 : 0);
			}
			else if (e instanceof IntPropertyEntity)
			{
				int value = ((IntPropertyEntity) e).value;
				// Any integer name other than STATUS or PRIVACY falls back to AVAILABILITY.
				builder.withValue("STATUS".equals(name) ? Events.STATUS : "PRIVACY".equals(name) ? Events.ACCESS_LEVEL : Events.AVAILABILITY, value);
			}
		}

		if (start != null)
		{
			builder.withValue(Events.DTSTART, start.toMillis(false));
			if (start.allDay)
			{
				// Set after the loop, so it overrides any TIMEZONE entry written earlier in the
				// same builder.
				builder.withValue(Events.EVENT_TIMEZONE, "UTC");
			}
		}
		// a recurring event has a duration instead of an end
		if (recurring && duration == null && start != null && end != null)
		{
			// E.g. start 10:00 and end 11:30 give 5400000 ms, so "P5400S".
			duration = "P" + (end.toMillis(false) - start.toMillis(false)) / 1000 + "S";
		}
		builder.withValue(Events.DURATION, duration);
		// Recurring events store no DTEND, only the duration.
		builder.withValue(Events.DTEND, end == null || recurring ? null : end.toMillis(false));

		for (ReminderEntity reminder : reminders)
		{
			// Only reminders with a method of 0 or more count, matching the inserts below.
			hasAlarm |= reminder.method >= 0;
		}
		builder.withValue(Events.HAS_ALARM, hasAlarm ? 1 : 0);
		source.add(builder.build());

		for (ReminderEntity reminder : reminders)
		{
			if (reminder.method >= 0)
			{
				addOfEvent(ContentProviderOperation.newInsert(source.asSyncAdapter(Reminders.CONTENT_URI)).withValue(Reminders.MINUTES, reminder.minutes)
					.withValue(Reminders.METHOD, reminder.method), backReference);
			}
		}
		if (SyncAdapter.syncAttendees)
		{
			// Only an existing row can have old attendees; a fresh insert has none to remove.
			if (backReference < 0)
			{
				source.add(ContentProviderOperation.newDelete(source.asSyncAdapter(Attendees.CONTENT_URI))
					.withSelection(Attendees.EVENT_ID + "=?", new String[] { Long.toString(eventId) }).build());
			}
			for (AttendeeEntity attendee : attendees)
			{
				addOfEvent(ContentProviderOperation.newInsert(source.asSyncAdapter(Attendees.CONTENT_URI)).withValue(Attendees.ATTENDEE_NAME, attendee.name)
					.withValue(Attendees.ATTENDEE_EMAIL, attendee.email).withValue(Attendees.ATTENDEE_TYPE, attendee.type)
					.withValue(Attendees.ATTENDEE_STATUS, attendee.status).withValue(Attendees.ATTENDEE_RELATIONSHIP, attendee.relationship), backReference);
			}
		}
		Logger.verbose(TAG, "committed event " + getParameter());
		changed = false;
		// After a write the event counts as clean, so matches can succeed on the next pass.
		state = 1;
		return true;
	}


	/**
	 * Adds the insert of a reminder or an attendee row of this event: the row refers to the event by its id or, for an event that
	 * is inserted in the same batch, by the back reference to that insert. Both tables call the column {@link Reminders#EVENT_ID}.
	 */
	private void addOfEvent(ContentProviderOperation.Builder insert, int backReference)
	{
		// A non-negative back reference is only given for an event inserted in this commit, whose
		// id is not yet known.
		if (backReference >= 0)
		{
			insert.withValueBackReference(Reminders.EVENT_ID, backReference);
		}
		else
		{
			insert.withValue(Reminders.EVENT_ID, eventId);
		}
		source.add(insert.build());
	}


	private void deleteReminders()
	{
		source.add(ContentProviderOperation.newDelete(source.asSyncAdapter(Reminders.CONTENT_URI))
			.withSelection(Reminders.EVENT_ID + "=?", new String[] { Long.toString(eventId) }).build());
	}


	@Override
	public Element addEntity(Element entity)
	{
		// The first matching interface wins, so an element that is both Timed and Tagged becomes a
		// time entry; unknown kinds give null and are not stored.
		Element result = entity instanceof Prioritized ? new ReminderEntity(entity) : entity instanceof Scheduled ? new AttendeeEntity(entity)
			: entity instanceof Flagged ? new RawValue(entity)
			: entity instanceof Timed ? new TimePropertyEntity(entity) : entity instanceof Listed ? new ListPropertyEntity(entity)
				: entity instanceof Tagged ? new StringPropertyEntity(entity) : entity instanceof Leveled ? new IntPropertyEntity(entity) : null;
		if (result != null)
		{
			entries.add(result);
			changed = true;
		}
		return result;
	}


	@Override
	public Element findEntity(Element entity)
	{
		// Returns the first compatible entry; later ones with the same key are not found.
		for (Element candidate : entries)
		{
			if (candidate.isCompatible(entity))
			{
				return candidate;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Element entity)
	{
		// changed is set only if the entry was actually in the list.
		changed |= entries.remove(entity);
	}


	@Override
	public Element[] getEntities()
	{
		return entries.toArray(new Element[entries.size()]);
	}


	@Override
	public String getSyncId()
	{
		// For exceptions this includes the "@" instance-time suffix.
		return getParameter();
	}
}
