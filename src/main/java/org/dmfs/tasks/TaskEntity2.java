/*
 * Holds one task as a list of typed property entries, filled either from a provider row
 * (loadFromCursor, then addChildFromCursor) or from an incoming Authored element (addChild, then
 * addEntity for each child). commitChanges walks those entries, collects the values by key and
 * queues a delete, update or insert on a TaskEditor obtained from the TaskProvider. The fields
 * taskId, syncId, syncVersion, originalInstanceSyncId, originalInstanceTime, hasChanges and
 * markedDeleted are shared by these paths. An instance counts as read only when
 * originalInstanceSyncId is non-empty, and its identity is then that id plus "@" plus the original
 * instance time in millis, so that time must be set before getParameter, getSyncId or
 * commitChanges runs for such an instance.
 */
package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import external.android.provider.DurationFormatter;
import external.android.provider.TaskContract;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.entities.IntPropertyEntity;
import org.dmfs.entities.ListPropertyEntity;
import org.dmfs.entities.RawValue;
import org.dmfs.entities.StringPropertyEntity;
import org.dmfs.entities.TimePropertyEntity;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.ICalTimezones;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Authored;
import org.dmfs.g.property.types.Flagged;
import org.dmfs.g.property.types.Leveled;
import org.dmfs.g.property.types.Listed;
import org.dmfs.g.property.types.Tagged;
import org.dmfs.g.property.types.Timed;
import org.dmfs.util.DecodeException;

/**
 * Entity type to store a task.
 */
public final class TaskEntity2 implements Authored, SyncEntityContainer, SyncEntityParent
{
	/**
	 * The log tag for this class.
	 */
	private final static String TAG = "org.dmfs.tasks.Task";
	/**
	 * No change at all, this is either an instance copied from the local provider or an instance that was just committed to the provider
	 */
	public final static int STATE_SYNCED = 1;
	/**
	 * New instance that doesn't exist in local provider
	 */
	public final static int STATE_NEW = 2;
	/**
	 * Mofified instance that exists in local provider.
	 */
	public final static int STATE_MODIFIED = 3;
	/**
	 * Instance that was removed locally and needs to be removed remotely, too. It still exists in local provider.
	 */
	public final static int STATE_REMOVED = 4;

	/**
	 * List of elements that belong to this task.
	 */
	private final ArrayList<Element> entries = new ArrayList<Element>();

	/**
	 * The unique row id of this task in the provider.
	 */
	private long taskId = -1;
	/**
	 * The unique SYNC_ID of this task.
	 */
	private String syncId;
	/**
	 * The SYNC_VERSION of this task.
	 */
	private String syncVersion;
	/**
	 * An indicator if the task has changed.
	 */
	private boolean hasChanges = false;
	/**
	 * An indicator if the task was marked for deletion so that we can delete it before creating the new change set.
	 */
	private boolean markedDeleted = false;
	/**
	 * An indicator if this instance already has all data loaded.
	 */
	private boolean loaded = false;
	/**
	 * An indicator if this instance has reached a sane state.
	 */
	private boolean initialized = false;
	/**
	 * The task provider we communicate with.
	 */
	private TaskProvider provider;
	/**
	 * The sync state of this Task.
	 */
	private int syncState;
	/**
	 * The sync id of the original task of a read only task instance.
	 */
	private String originalInstanceSyncId;

	/**
	 * The original instance time of a read only task instance.
	 */
	private Time originalInstanceTime = null;

	/**
	 * Creates a Task from an existing entry in the content provider.
	 * 
	 * @param cursor
	 *            A {@link Cursor} with the task columns.
	 * @param provider
	 *            The {@link TaskProvider} to perform batch operations if needed.
	 */
	public TaskEntity2(Cursor cursor, TaskProvider provider)
	{
		// The provider is not used while loading; it is kept for the editors that setProperty and
		// commitChanges request later.
		this.provider = provider;
		// The cursor must already be on the row to read; this sets ids and state and appends that
		// row's values to entries.
		loadFromCursor(cursor);
		Logger.verbose(TAG, "load task data from cursor: " + syncId);
	}

	/**
	 * Creates a Task from an incoming entity.
	 * 
	 * @param entity
	 *            incoming entity to load from.
	 * @param provider
	 *            The {@link TaskProvider} to perform batch operations if needed.
	 */
	public TaskEntity2(Element entity, TaskProvider provider) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		// Elements that are not Authored are rejected before any field is set.
		if (entity instanceof Authored)
		{
			// This value is not STATE_SYNCED, so matches() returns false for instances built from
			// an incoming element.
			syncState = 6;

			// addChild reads these same two values again from the entity, so the assignments here
			// are repeated there.
			syncId = entity.getParameter();
			syncVersion = entity.getName();
			this.provider = provider;

			// addChild sets hasChanges while taskId stays -1, so the next commitChanges queues an
			// insert for this task.
			addChild(entity);

			Logger.verbose(TAG, "load taskdata from entity: " + syncId);
		}
		else
		{
			throw new IOException("incompatible syncClass");
		}
	}

	/**
	 * Loads an int value into entries.
	 */
	private void addIntValue(String key, int value)
	{
		// The add helpers append without looking for an existing key; in commitChanges a later
		// entry with the same key overrides an earlier one.
		entries.add(new IntPropertyEntity(key, value));
	}

	/**
	 * Loads a date value into entries.
	 */
	private void addTimeValue(String key, Time value)
	{
		entries.add(new TimePropertyEntity(key, value));
	}

	/**
	 * Loads a date list value into entries.
	 */
	@SuppressWarnings("rawtypes")
	private void addTimeListValue(String key, List value)
	{
		entries.add(new ListPropertyEntity(key, value));
	}

	/**
	 * Loads a string value into entries.
	 */
	private void addTextValue(String key, String value)
	{
		entries.add(new StringPropertyEntity(key, value));
	}

	/**
	 * getName, getEtag and getGroup all return syncVersion.
	 */
	@Override
	public final String getName()
	{
		return syncVersion;
	}

	@Override
	public final String getEtag()
	{
		return syncVersion;
	}

	@Override
	public final String getParameter()
	{
		String id;
		if (isReadOnly())
		{
			Logger.verbose(TAG, "Task Source " + originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false) + "     " + originalInstanceSyncId + " "
				+ originalInstanceTime.year + "-" + originalInstanceTime.month + "-" + originalInstanceTime.monthDay + " " + originalInstanceTime.hour + ":"
				+ originalInstanceTime.minute + ":" + originalInstanceTime.second);
			// Example: original sync id "abc" and an original instance time of 1000 ms give
			// "abc@1000".
			id = originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false);
		}
		else
		{
			id = syncId;
		}
		return id;
	}

	@Override
	public final void loadFromCursor(Cursor cursor)
	{
		// Columns are looked up by name on every call, so the cursor only needs to contain them,
		// in any order.
		taskId = cursor.getLong(cursor.getColumnIndex("_id"));
		syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));
		boolean deleted = cursor.getInt(cursor.getColumnIndex("_deleted")) != 0;
		// A deleted row is never reported as dirty, so the state check below cannot pick
		// STATE_MODIFIED for it.
		boolean dirty = cursor.getInt(cursor.getColumnIndex("_dirty")) != 0 && !deleted;

		originalInstanceSyncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));
		if (!TextUtils.isEmpty(originalInstanceSyncId))
		{
			// An exception instance takes the sync id of its original, so an instance with an
			// original id never ends up STATE_NEW.
			syncId = originalInstanceSyncId;
		}

		// Precedence is deleted, then missing sync id, then dirty. Example: deleted=1 and dirty=1
		// gives STATE_REMOVED; no sync id with dirty=0 gives STATE_NEW.
		syncState = deleted ? STATE_REMOVED : TextUtils.isEmpty(syncId) ? STATE_NEW : dirty ? STATE_MODIFIED : STATE_SYNCED;
		// originalInstanceSyncId must be read before this call, because addChildFromCursor only
		// adds a RECURRENCE_ID entry when it is set; entries are never cleared, so loading twice
		// duplicates them.
		addChildFromCursor(cursor);

		loaded = true;
		Logger.verbose(TAG, "load task " + taskId + ": " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + syncState);
	}

	/**
	 * Lombok's SneakyThrows lets the IOException from buildUpdate leave this method even though
	 * its signature does not declare it.
	 */
	@Override
	@SneakyThrows
	public final void setProperty(String syncId, String version)
	{
		// Nothing happens, not even the sync id change, when the version is equal
		// (TextUtils.equals also treats two nulls as equal).
		if (!TextUtils.equals(syncVersion, version))
		{
			syncVersion = version;
			this.syncId = syncId;
			// add a database update to the batch that changes the sync id and the sync version
			if (taskId != -1)
			{
				TaskEditor taskEditor = provider.getEditor(taskId);
				// The third argument makes buildUpdate write the id into original_instance_sync_id
				// instead of _sync_id for a read-only instance.
				taskEditor.buildUpdate(this.syncId, syncVersion, isReadOnly());
				taskEditor.addToBatch();
			}
		}
	}

	@Override
	public final void preload(List children)
	{
		// not needed here
	}

	@Override
	public final void addChild(Element entity) throws IOException, SyncDataException, DataException, DecodeException, PropertyException, MissingValueException
	{
		// The entity is later cast to SyncEntityContainer without a check, so it must implement
		// both interfaces.
		if (!(entity instanceof Authored))
		{
			throw new IOException("incompatible syncclass");
		}

		// set sync_version
		syncVersion = ((Authored) entity).getName();
		syncId = ((Authored) entity).getParameter();

		loaded = true;
		// Setting hasChanges here forces commitChanges to write the task even if no copied flag is
		// set on the entries.
		hasChanges = true;

		if (((Authored) entity).isReadOnly())
		{
			// The author of a read-only entity becomes originalInstanceSyncId, which makes this
			// instance read only as well.
			originalInstanceSyncId = ((Authored) entity).getAuthor();
		}

		// Children are appended to the existing entries; nothing is removed first.
		for (Element child : ((SyncEntityContainer) entity).getEntities())
		{
			// Children of a type addEntity does not handle are not stored.
			addEntity(child);
		}
	}

	@Override
	public final boolean hasFlag(int flag)
	{
		// True only when every set bit of flag is bit value 2: flags 0 and 2 give true, 1 and 3
		// give false.
		return (flag & 2) == flag;
	}

	/**
	 * Only sets a flag; the delete is queued by the next commitChanges, which then also resets
	 * taskId.
	 */
	public final void markDeleted()
	{
		markedDeleted = true;
		// getParameter needs originalInstanceTime for a read-only instance, so it must be known
		// before marking one deleted.
		Logger.verbose(TAG, "removing event " + getParameter());
	}

	@Override
	public final void addChildFromCursor(Cursor cursor)
	{
		// t1 and t2 refer to the same Time objects stored in entries, so the all-day and time zone
		// changes below also change the stored START and DUE values.
		Time t1 = null;
		Time t2 = null;

		// first of all, store the timezone as the parameters depend on it
		String timezone = ICalTimezones.toTimezoneId(cursor.getString(cursor.getColumnIndex("tz")));
		// Stored first so later readers of entries see the time zone before the times that depend
		// on it.
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);

		// Long.parseLong throws NumberFormatException on null or non-numeric text, so a missing
		// timestamp simply adds no entry.
		try
		{
			// The stored millis are UTC based; conversion to the task's zone happens further down
			// for non-all-day values.
			Time value = new Time("UTC");
			value.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", value);
			t1 = value;
		}
		catch (NumberFormatException e)
		{
			// ignore missing value
		}

		try
		{
			Time value = new Time("UTC");
			value.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("due"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", value);
			t2 = value;
		}
		catch (NumberFormatException e)
		{
			// ignore missing value
		}

		try
		{
			Time value = new Time("UTC");
			value.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("completed"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", value);
		}
		catch (NumberFormatException e)
		{
			// ignore missing value
		}

		try
		{
			Time value = new Time("UTC");
			value.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("created"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", value);
		}
		catch (NumberFormatException e)
		{
			// ignore missing value
		}

		try
		{
			Time value = new Time("UTC");
			value.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("last_modified"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", value);
		}
		catch (NumberFormatException e)
		{
			// ignore missing value
		}

		String dur = cursor.getString(cursor.getColumnIndex("duration"));
		// The duration entry is added even when the column is null, and commitChanges then writes
		// due instead of duration.
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", dur);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", cursor.getString(cursor.getColumnIndex("organizer")));

		String relDates = cursor.getString(cursor.getColumnIndex("rdate"));
		List<Time> list = DateTimeListEntity.parseTimes(relDates, "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE", list);

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("location")));

		String exDates = cursor.getString(cursor.getColumnIndex("exdate"));
		list = DateTimeListEntity.parseTimes(exDates, "UTC");
		addTimeListValue("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE", list);

		// class, priority, percent_complete and status are only added when not null; commitChanges
		// then uses its own defaults (private class, 0, null, 0).
		if (!cursor.isNull(cursor.getColumnIndex("class")))
		{
			int priv = cursor.getInt(cursor.getColumnIndex("class"));
			Logger.verbose(TAG, "loaded privacy from db: " + priv);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", priv);
		}

		if (!cursor.isNull(cursor.getColumnIndex("priority")))
		{
			int prio = cursor.getInt(cursor.getColumnIndex("priority"));
			Logger.verbose(TAG, "loaded prio from db: " + prio);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", prio);
		}

		if (!cursor.isNull(cursor.getColumnIndex("percent_complete")))
		{
			int pc = cursor.getInt(cursor.getColumnIndex("percent_complete"));
			Logger.verbose(TAG, "loaded pc from db: " + pc);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", pc);
		}

		if (!cursor.isNull(cursor.getColumnIndex("status")))
		{
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			Logger.verbose(TAG, "loaded status from db: " + status);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}

		// A NumberFormatException from parsing original_instance_time ends this block; the all-day
		// and time zone steps before it have already run.
		try
		{
			boolean allday = cursor.getInt(cursor.getColumnIndex("is_allday")) != 0;
			if (allday)
			{
				// commitChanges ORs the allDay flags of START and DUE, so marking either one
				// yields is_allday = 1 on the next write.
				if (t1 != null)
				{
					t1.allDay = true;
				}
				if (t2 != null)
				{
					t2.allDay = true;
				}
			}
			// convert to "tz"
			if (timezone != null && !allday)
			{
				if (t1 != null)
				{
					t1.switchTimezone(timezone);
				}
				if (t2 != null)
				{
					t2.switchTimezone(timezone);
				}
			}

			int index = cursor.getColumnIndex("original_instance_time");
			// The recurrence id is only kept for exception instances, that is, rows with an
			// original instance sync id.
			if (!cursor.isNull(index) && originalInstanceSyncId != null)
			{
				originalInstanceTime = new Time("UTC");
				originalInstanceTime.set(Long.parseLong(cursor.getString(index)));
				int alldayIndex = cursor.getColumnIndex("original_instance_allday");
				// The all-day flag of the original instance comes from its own column, independent
				// of this row's is_allday.
				originalInstanceTime.allDay = cursor.getInt(alldayIndex) != 0;
				Logger.verbose(TAG, "orig " + cursor.getString(alldayIndex) + " allday " + allday + " origallday " + originalInstanceTime.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", originalInstanceTime);
			}
			else if (!cursor.isNull(index) && cursor.getLong(index) == 0)
			{
				Logger.verbose(TAG,
					"originalInstanceTime with value 0 detected! Tasks is: '" + cursor.getString(cursor.getColumnIndex("title")) + "'");
			}

		}
		catch (NumberFormatException e)
		{
			// ignore
		}
	}

	@Override
	public final boolean supportsFlags(int flags)
	{
		// True only when every set bit of flags is in the value 5 (bits 1 and 4): 1, 4 and 5 give
		// true, 2 and 3 give false.
		return (flags & 5) == flags;
	}

	@Override
	public final boolean matches(Element entity)
	{
		// Example: a synced instance matches an incoming Authored element with the same parameter
		// and the same name (version); any other state never matches.
		return syncState == STATE_SYNCED && isCompatible(entity) && TextUtils.equals(syncVersion, ((Authored) entity).getName());
	}

	@Override
	public final boolean commitChanges() throws IOException
	{
		Logger.verbose(TAG, "committing " + syncId);
		// data might have changed it's place, so retrieve it from entries now
		if (!markedDeleted)
		{
			String timezone = null;

			Time createdTime = null;
			Time completedTime = null;
			String description = null;
			String title = null;
			String location = null;
			String exDate = null;
			String rDate = null;
			String duration = null;
			String rrule = null;
			String organizer = null;
			boolean isAllday = false;
			// Defaults used when no entry carries the value: private class, priority 0 and status
			// 0; percent complete stays null.
			Integer priv = TaskContract.CLASS_PRIVATE;
			int prio = 0; // 0 is the default value
			int status = 0;
			Integer percentComplete = null;
			Time lastModifiedTime = null;
			Time startTime = null;
			Time dueTime = null;

			// Each entry's copied flag is ORed into hasChanges and then cleared, so one copy
			// triggers only one write.
			for (Element e : entries)
			{
				if (e instanceof StringPropertyEntity)
				{
					StringPropertyEntity taggedProperty = ((StringPropertyEntity) e);
					hasChanges |= taggedProperty.copied;
					taggedProperty.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(taggedProperty.key))
						description = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(taggedProperty.key))
						title = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(taggedProperty.key))
						location = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(taggedProperty.key))
						duration = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(taggedProperty.key))
						timezone = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(taggedProperty.key))
						rrule = taggedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(taggedProperty.key))
						organizer = taggedProperty.value;
				}
				else if (e instanceof ListPropertyEntity)
				{
					ListPropertyEntity listedProperty = ((ListPropertyEntity) e);
					hasChanges |= listedProperty.copied;
					listedProperty.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listedProperty.key))
						exDate = DateTimeListEntity.formatTimes(listedProperty.value, "UTC");
					else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listedProperty.key))
						rDate = DateTimeListEntity.formatTimes(listedProperty.value, "UTC");
				}
				else if (e instanceof TimePropertyEntity)
				{
					TimePropertyEntity timedProperty = (TimePropertyEntity) e;
					hasChanges |= timedProperty.copied;
					timedProperty.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timedProperty.key))
					{
						startTime = timedProperty.value;
						// is_allday becomes 1 if either START or DUE is all-day.
						isAllday |= timedProperty.value.allDay;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(timedProperty.key))
					{
						dueTime = timedProperty.value;
						isAllday |= timedProperty.value.allDay;
					}
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(timedProperty.key))
						createdTime = timedProperty.value;
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(timedProperty.key))
						completedTime = timedProperty.value;
					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(timedProperty.key))
						lastModifiedTime = timedProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timedProperty.key))
						originalInstanceTime = timedProperty.value;
				}
				else if (e instanceof RawValue)
				{
					RawValue rawProperty = ((RawValue) e);
					hasChanges |= rawProperty.copied;
					rawProperty.copied = false;
				}
				else if (e instanceof IntPropertyEntity)
				{
					IntPropertyEntity valueProperty = ((IntPropertyEntity) e);
					hasChanges |= valueProperty.copied;
					valueProperty.copied = false;
					if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(valueProperty.key))
						priv = valueProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(valueProperty.key))
						status = valueProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(valueProperty.key))
						prio = valueProperty.value;
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(valueProperty.key))
						percentComplete = valueProperty.value;
				}
			}

			if (markedDeleted)
			{
				// remove event, even if it wasn't changed remotely.
				TaskEditor taskEditor = provider.getEditor(taskId);
				taskEditor.buildDelete();
				taskEditor.addToBatch();
				hasChanges = false;
				markedDeleted = false;
				// task deleted, we can stop here
				return true;
			}

			// Without changes nothing is queued and false tells the caller no operation was added.
			if (hasChanges)
			{
				// if any values changed do the expensive operation. Otherwise just return false.
				ContentProviderOperation.Builder builder;
				TaskEditor taskEditor = null;
				// A known row id leads to an update; otherwise an insert through an editor looked
				// up by sync id, and buildInsert throws if that editor already has a row
				// reference.
				if (taskId != -1)
				{
					taskEditor = provider.getEditor(taskId);
					// For a read-only instance the original instance sync id is written, into
					// original_instance_sync_id because of the third argument.
					builder = taskEditor.buildUpdate(isReadOnly() ? originalInstanceSyncId : syncId, syncVersion, isReadOnly());
				}
				else
				{
					taskEditor = provider.getEditorBySyncId(syncId);
					builder = taskEditor.buildInsert(isReadOnly() ? originalInstanceSyncId : syncId, syncVersion, isReadOnly());
				}

				builder.withValue("dtstart", startTime == null ? null : startTime.toMillis(false));
				// With a duration the due column is left out of this operation; an update then
				// keeps the row's previous due value.
				if (duration == null)		
				    builder.withValue("due", dueTime == null ? null : dueTime.toMillis(false));

				if (duration != null)
				{
					// The duration is parsed and written back in the formatter's own form; on
					// ParseException the duration column is left out and the commit goes on.
					DurationFormatter durationFormatter = new DurationFormatter();
					try
					{
						durationFormatter.parse(duration);
						builder.withValue("duration", durationFormatter.toString());
						Logger.verbose(TAG, "writing duration " + durationFormatter.toString());
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}

				builder.withValue("created", createdTime == null ? null : createdTime.toMillis(false));
				builder.withValue("completed", completedTime == null ? null : completedTime.toMillis(false));
				builder.withValue("last_modified", lastModifiedTime == null ? null : lastModifiedTime.toMillis(false));
				builder.withValue("title", title);
				builder.withValue("description", description);
				builder.withValue("rrule", rrule);
				builder.withValue("rdate", rDate);
				builder.withValue("is_allday", isAllday ? 1 : 0);
				Logger.verbose(TAG, "committing tz " + timezone);
				builder.withValue("tz", timezone);
				builder.withValue("location", location);
				builder.withValue("class", priv);
				builder.withValue("priority", prio);
				builder.withValue("percent_complete", percentComplete);

				builder.withValue("status", status);
				// a bit tricky, in case the input stream didn't contain an organizer we need to clear the old one
				Logger.verbose(TAG, "storing organizer " + organizer);
				builder.withValue("organizer", organizer);
				builder.withValue("exdate", exDate);
				if (isReadOnly())
				{
					// A read-only instance needs originalInstanceTime here, taken from a
					// RECURRENCE_ID entry or from the cursor.
					builder.withValue("original_instance_time", originalInstanceTime.toMillis(false));
					builder.withValue("original_instance_allday", originalInstanceTime.allDay ? 1 : 0);

				}
				
				// addToBatch builds the operation, appends it to the batch and keeps its index as
				// the back reference for later related operations.
				taskEditor.addToBatch();
				hasChanges = false;
				return true;
			}
			return false;
		}
		else
		{
			// buildDelete throws an IOException if the editor has neither a row id nor a back
			// reference.
			TaskEditor eventEditor = provider.getEditor(taskId);
			eventEditor.buildDelete();
			eventEditor.addToBatch();
			hasChanges = false;
			markedDeleted = false;
			// reset id so that following events can be committed correctly
			taskId = -1;
			return true;
		}
	}

	@Override
	public final boolean isCompatible(Element entity)
	{
		// Compares identities, the plain sync id or for read-only instances the "id@millis" form.
		return entity instanceof Authored && TextUtils.equals(getParameter(), entity.getParameter());
	}

	@Override
	public final boolean isValid()
	{
		// Always false, whatever the content.
		return false;
	}

	/**
	 * Returns the sync version.
	 */
	@Override
	public final String getGroup()
	{
		return syncVersion;
	}

	/**
	 * Adds a child.
	 */
	@Override
	public final Element addEntity(Element child)
	{
		// The order of these checks decides the wrapper: an element that is both Flagged and Timed
		// becomes a RawValue; elements of none of these types are dropped and null is returned.
		if (child instanceof Flagged)
		{
			RawValue raw = new RawValue(child);
			entries.add(raw);
			return raw;
		}
		if (child instanceof Timed)
		{
			TimePropertyEntity time = new TimePropertyEntity(child);
			entries.add(time);
			return time;
		}
		if (child instanceof Listed)
		{
			ListPropertyEntity list = new ListPropertyEntity(child);
			entries.add(list);
			return list;
		}
		if (child instanceof Tagged)
		{
			StringPropertyEntity text = new StringPropertyEntity(child);
			entries.add(text);
			return text;
		}
		if (child instanceof Leveled)
		{
			IntPropertyEntity level = new IntPropertyEntity(child);
			entries.add(level);
			return level;
		}
		return null;
	}

	@Override
	public final Element findEntity(Element element)
	{
		// Returns the first compatible entry in insertion order, or null when none matches.
		for (Element candidate : entries)
		{
			if (candidate.isCompatible(element))
			{
				return candidate;
			}
		}
		return null;
	}

	@Override
	public final int getCount()
	{
		// Returns the sync state, not the number of entries.
		return syncState;
	}

	@Override
	public final Element[] getEntities()
	{
		// Returns a new array, so later changes to entries do not show up in it.
		return entries.toArray(new Element[entries.size()]);
	}

	@Override
	public final String getSyncId()
	{
		String id;
		if (isReadOnly())
		{
			// Same identity as getParameter, without the logging.
			id = originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false);
		}
		else
		{
			id = syncId;
		}
		return id;
	}

	@Override
	public final boolean isReadOnly()
	{
		// Null and an empty string both mean not read only.
		return !TextUtils.isEmpty(originalInstanceSyncId);
	}

	@Override
	public final void removeEntity(Element child)
	{
		// ArrayList.remove(Object) removes only the first equal entry.
		if (entries.contains(child))
		{
			entries.remove(child);
		}
	}

	@Override
	public final String getAuthor()
	{
		// This is the value addChild copies from a read-only incoming entity.
		return originalInstanceSyncId;
	}
}
