/*
 * Keeps one VCalendarAdapter per calendar resource, keyed by href. getEntities refreshes the map
 * from the client's changed, added and removed URL lists. findEntity creates an adapter for an
 * unknown path on demand, and addEntity wraps new local entities. commitChanges commits every
 * adapter, and the supported flags depend on the client's reset and query modes.
 */
package org.dmfs.calsync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.dav.CalDavClient;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Categorized;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.DecodeException;

/**
 * A Container that contains the VCalendarAdapters of a calendar collection.
 */
public final class VCalendarSource implements SyncEntityContainer
{

	/**
	 * Maps href to adapter; a new local adapter without href is stored under entity.toString().
	 */
	private Map adapters = new HashMap();
	private final CalDavClient dav;

	private boolean dirty = false;


	public VCalendarSource(CalDavClient dav)
	{
		this.dav = dav;
	}


	@Override
	public final String getEtag()
	{
		return null;
	}


	@Override
	public final void setProperty(String property, String value)
	{
	}


	/**
	 * Collects the non-empty parameters and passes them to the client in one addHrefs call;
	 * nothing is sent when none remain.
	 */
	@Override
	public final void preload(List entities)
	{
		List urls = new ArrayList();

		Iterator it = entities.iterator();

		while (it.hasNext())
		{
			String tmp = ((Element) it.next()).getParameter();

			if (!TextUtils.isEmpty(tmp))
			{
				urls.add(tmp);
			}
		}

		Logger.verbose("org.dmfs.vcalendaradapter.VCalendarSource", "preloading " + urls.size() + " entities");

		if (urls.size() > 0)
		{
			dav.addHrefs(urls);
		}
	}


	/**
	 * Reset mode allows bits 0x02 and 0x10, query mode 0x01 and 0x20, otherwise 0x01 and 0x10;
	 * e.g. 0x11 fails in reset mode (0x11 & 0x12 is 0x10) but passes in the last case.
	 */
	@Override
	public final boolean supportsFlags(int flags)
	{
		if (dav.isResetRequested())
		{
			return (flags & 0x12) == flags;
		}

		if (dav.isQueryMode())
		{
			return (flags & 0x21) == flags;

		}
		else
		{
			return (flags & 0x11) == flags;
		}
	}


	@Override
	public final boolean commitChanges() throws IOException, InstantiationException, ComponentException,
			PropertyException, ValueException
	{
		// Since |= does not short-circuit, every adapter is committed, even after an earlier one
		// reports a change.
		boolean dirty = false;

		Iterator i = adapters.values().iterator();

		while (i.hasNext())
		{
			dirty |= ((VCalendarAdapter) i.next()).commitChanges();
		}

		this.dirty = false;

		return dirty;
	}


	@Override
	public final Element addEntity(Element entity) throws IOException, InstantiationException, SyncDataException,
			DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		if (Categorized.class.isInstance(entity))
		{
			VCalendarAdapter vca = new VCalendarAdapter(entity, dav);
			String name = vca.getParameter();

			name = (name == null ? entity.toString() : name);

			adapters.put(name, vca);

			return vca;
		}
		else
		{
			return null;
		}
	}


	@Override
	public final Element findEntity(Element entity)
	{
		String path = entity.getParameter();

		VCalendarAdapter item = (VCalendarAdapter) adapters.get(path);

		// An unknown non-empty path gets an adapter with empty etag, state 1 in reset mode or 4
		// otherwise, stored so later lookups return the same one; a null or empty path returns
		// only what is stored, possibly null.
		if (item == null && !TextUtils.isEmpty(path))
		{
			int syncstate = dav.isResetRequested() ? 1 : 4;

			item = new VCalendarAdapter(dav, path, "", syncstate);
			adapters.put(path, item);
		}

		return item;
	}


	@Override
	public final void removeEntity(Element entity)
	{
		if (entity != null)
		{
			((VCalendarAdapter) entity).markForDeletion();
			this.dirty = true;
		}
	}


	@Override
	public final Element[] getEntities()
	{
		// Lists are applied in the order changed (3), added (5), removed (4); a path in several
		// lists keeps the last state. Each adapter replaced here loses its loaded components.
		Iterator i = dav.getChangedUrls();

		while (i.hasNext())
		{
			String path = (String) i.next();
			adapters.put(path, new VCalendarAdapter(dav, path, dav.getCalendarName(path), 3));
		}

		i = dav.getAddedUrls();

		while (i.hasNext())
		{
			String path = (String) i.next();
			adapters.put(path, new VCalendarAdapter(dav, path, dav.getCalendarName(path), 5));
		}

		i = dav.getRemovedUrls();

		while (i.hasNext())
		{
			String path = (String) i.next();
			adapters.put(path, new VCalendarAdapter(dav, path, dav.getCalendarName(path), 4));
		}

		// Returns every known adapter, including ones created earlier by findEntity or addEntity.
		return (Element[]) adapters.values().toArray(new Element[0]);

	}


	@Override
	public final String getSyncId()
	{
		return "org.dmfs.vcalendaradapter.VCalendarSource";
	}
}
