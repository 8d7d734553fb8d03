package org.dmfs.entities;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Categorized;
import org.dmfs.g.property.types.Noted;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.util.DecodeException;

/**
 * A local calendar resource: an event and its exceptions, which share one sync id (the URL on the server) and etag. The sync
 * states are those of {@link org.dmfs.tasks.TaskEntity}: 1 clean, 2 never synced, 3 changed, 4 deleted, 6 made from a remote
 * resource.
 */
public final class EventGroup implements Categorized, SyncEntityContainer
{
	private final CalendarEventSource source;
	private final List<LocalEvent> events = new ArrayList<LocalEvent>();
	private String syncId;
	private String etag;
	private int state;


	/**
	 * Creates a group with the given master event.
	 */
	EventGroup(LocalEvent master, CalendarEventSource source)
	{
		this.source = source;
		this.syncId = master.getNote();
		this.etag = master.getName();
		this.state = master.getCount();
		events.add(master);
	}


	/**
	 * Creates a new group from a remote resource.
	 */
	EventGroup(Element resource, CalendarEventSource source) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		this.source = source;
		this.state = 6;
		addChild(resource);
	}


	/**
	 * Adds an exception that has been loaded from the provider. A changed or deleted exception marks the group changed.
	 */
	void addException(LocalEvent exception)
	{
		events.add(exception);
		if (state == 1 && exception.getCount() != 1)
		{
			state = 3;
		}
	}


	@Override
	public String getName()
	{
		return etag;
	}


	/**
	 * Replaces the events of this group by those of the given remote resource.
	 */
	@Override
	public void addChild(Element resource) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		if (!(resource instanceof Categorized))
		{
			throw new IOException("incompatible syncclass");
		}
		delete();
		Iterator it = ((Categorized) resource).getCategories().iterator();
		while (it.hasNext())
		{
			addEntity((Element) it.next());
		}
		syncId = resource.getParameter();
		etag = resource.getName();
	}


	/**
	 * Marks all events for removal.
	 */
	void delete()
	{
		for (LocalEvent event : events)
		{
			event.markDeleted();
		}
	}


	@Override
	public boolean hasFlag(int flag)
	{
		return (flag & 2) == flag;
	}


	@Override
	public boolean matches(Element resource)
	{
		return state == 1 && isCompatible(resource) && TextUtils.equals(etag, resource.getName());
	}


	@Override
	public boolean isCompatible(Element resource)
	{
		return resource instanceof Categorized && TextUtils.equals(syncId, resource.getParameter());
	}


	@Override
	public String getGroup()
	{
		return null;
	}


	@Override
	public String getParameter()
	{
		return syncId;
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


	/**
	 * Returns the events that are not deleted.
	 */
	@Override
	public Set getCategories()
	{
		Set result = new HashSet();
		for (LocalEvent event : events)
		{
			if (event.getCount() != 4)
			{
				result.add(event);
			}
		}
		return result;
	}


	@Override
	public String getEtag()
	{
		return etag;
	}


	/**
	 * Sets the sync id and etag of all events after an upload.
	 */
	@Override
	public void setProperty(String syncId, String etag)
	{
		this.syncId = syncId;
		this.etag = etag;
		for (LocalEvent event : events)
		{
			event.setProperty(syncId, etag);
		}
	}


	@Override
	public void preload(List entities)
	{
	}


	@Override
	public boolean supportsFlags(int flags)
	{
		return (flags & 9) == flags;
	}


	@Override
	public boolean commitChanges()
	{
		boolean changed = false;
		for (LocalEvent event : events)
		{
			changed |= event.commitChanges();
		}
		return changed;
	}


	@Override
	public Element addEntity(Element event) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		if (!(event instanceof Noted))
		{
			return null;
		}
		LocalEvent result = new LocalEvent(event, source);
		events.add(result);
		return result;
	}


	@Override
	public Element findEntity(Element event)
	{
		for (LocalEvent candidate : events)
		{
			if (candidate.isCompatible(event))
			{
				return candidate;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Element event)
	{
		if (events.contains(event))
		{
			((LocalEvent) event).markDeleted();
		}
	}


	@Override
	public Element[] getEntities()
	{
		return events.toArray(new Element[events.size()]);
	}


	@Override
	public String getSyncId()
	{
		return syncId;
	}
}
