package org.dmfs.entities;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.util.DecodeException;

/**
 * The local side of a calendar sync: the events of one calendar in the calendar provider, as {@link EventGroup}s, one for each
 * event and its exceptions. With a range only the events in that range are listed (recurring ones if they start in it), a
 * <code>null</code> range lists the whole calendar. Changes are written in one batch by {@link #commitChanges()}.
 */
public final class CalendarEventSource implements SyncEntityContainer
{
	private final EventStore store;
	final long calendarId;
	private final Time start;
	private final Time end;
	private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	private List<EventGroup> groups;


	public CalendarEventSource(EventStore store, long calendarId, Time start, Time end)
	{
		this.store = store;
		this.calendarId = calendarId;
		this.start = start;
		this.end = end;
	}


	final Uri asSyncAdapter(Uri uri)
	{
		return store.asSyncAdapter(uri);
	}


	final Uri eventsUri()
	{
		return store.asSyncAdapter(Events.CONTENT_URI);
	}


	final Cursor query(Uri uri, String selection, String... selectionArgs)
	{
		return store.resolver.query(store.asSyncAdapter(uri), null, selection, selectionArgs, null);
	}


	final void add(ContentProviderOperation operation)
	{
		operations.add(operation);
	}


	final int size()
	{
		return operations.size();
	}


	@Override
	public String getEtag()
	{
		return null;
	}


	@Override
	public void setProperty(String property, String value)
	{
	}


	@Override
	public void preload(List entities)
	{
	}


	@Override
	public boolean supportsFlags(int flags)
	{
		return (flags & 2) == flags;
	}


	@Override
	public boolean commitChanges() throws IOException
	{
		boolean changed = false;
		if (groups != null)
		{
			for (EventGroup group : groups)
			{
				changed |= group.commitChanges();
			}
		}
		try
		{
			if (!operations.isEmpty())
			{
				store.resolver.applyBatch(CalendarContract.AUTHORITY, operations);
			}
		}
		catch (Exception e)
		{
			throw new IOException("can't write to the calendar provider", e);
		}
		finally
		{
			operations.clear();
			groups = null;
		}
		return changed;
	}


	@Override
	public Element addEntity(Element resource) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		EventGroup group = new EventGroup(resource, this);
		getEntities();
		groups.add(group);
		return group;
	}


	/**
	 * Returns the group with the sync id of the given resource. A group outside the range is loaded from the provider.
	 */
	@Override
	public Element findEntity(Element resource)
	{
		for (Element group : getEntities())
		{
			if (group.isCompatible(resource))
			{
				return group;
			}
		}
		List<EventGroup> found = load(Events._SYNC_ID + "=?", resource.getParameter());
		groups.addAll(found);
		return found.isEmpty() ? null : found.get(0);
	}


	@Override
	public void removeEntity(Element group)
	{
		((EventGroup) group).delete();
	}


	@Override
	public Element[] getEntities()
	{
		if (groups == null)
		{
			groups = start == null || end == null ? load(null) : load("(" + Events.DTSTART + "<? and (" + Events.DTEND + ">? or " + Events.DTSTART + ">=?))",
				Long.toString(end.toMillis(false)), Long.toString(start.toMillis(false)), Long.toString(start.toMillis(false)));
		}
		return groups.toArray(new Element[groups.size()]);
	}


	/**
	 * Loads the master events of this calendar that match the given selection, each with its exceptions.
	 */
	private List<EventGroup> load(String selection, String... selectionArgs)
	{
		List<EventGroup> result = new ArrayList<EventGroup>();
		String[] args = new String[selectionArgs.length + 1];
		args[0] = Long.toString(calendarId);
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		Cursor c = query(Events.CONTENT_URI, Events.CALENDAR_ID + "=? and " + Events.ORIGINAL_SYNC_ID + " is null"
			+ (selection == null ? "" : " and " + selection), args);
		try
		{
			while (c.moveToNext())
			{
				EventGroup group = new EventGroup(new LocalEvent(c, this), this);
				result.add(group);
				if (group.getParameter() != null)
				{
					Cursor exceptions = query(Events.CONTENT_URI, Events.CALENDAR_ID + "=? and " + Events.ORIGINAL_SYNC_ID + "=?", args[0], group
						.getParameter());
					try
					{
						while (exceptions.moveToNext())
						{
							group.addException(new LocalEvent(exceptions, this));
						}
					}
					finally
					{
						exceptions.close();
					}
				}
			}
		}
		finally
		{
			c.close();
		}
		return result;
	}


	@Override
	public String getSyncId()
	{
		return Long.toString(calendarId);
	}
}
