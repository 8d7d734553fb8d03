package org.dmfs.calsync;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import lombok.SneakyThrows;

import org.apache.http.conn.ConnectTimeoutException;
import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.dav.CalDavClient;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Authored;
import org.dmfs.g.property.types.Categorized;
import org.dmfs.g.property.types.Noted;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.Component;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.icalendar.AssetLoader;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTimezone;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.util.DecodeException;

/**
 * Adapter that provides several event or todo adapters as a single calendar file.
 */
public final class VCalendarAdapter implements Categorized, SyncEntityContainer
{
	/**
	 * Runs VCalendar.registerComponent once when the class is loaded, ahead of the
	 * ComponentFactory.createComponent("VCALENDAR") call in the second constructor.
	 */
	static
	{
		VCalendar.registerComponent();
	}


	/**
	 * Last component seen that is not pending, whether loaded or added; while loading it supplies
	 * uid, and its conflicting flag decides whether pending components get fixRecurrenceId.
	 */
	private VCalendarComponent conflictComponent;
	/**
	 * Holds VEventAdapter or VTodoAdapter objects; only an empty list triggers the lazy load in
	 * getEntities and getCategories.
	 */
	private ArrayList components = new ArrayList();

	/**
	 * Returned by getCount. Values used here: 1 after an upload, 3, 5 or 4 as set by
	 * VCalendarSource, 4 after a delete (then commitChanges does nothing), 6 for a locally built
	 * calendar that is never fetched and never counts as in sync.
	 */
	private int syncState = 5;

	/**
	 * Entity last passed to addChild; after an upload it gets href and etag through setProperty,
	 * so it must also be a SyncEntityContainer.
	 */
	private Categorized listener = null;

	/**
	 * Parsed resource; null until fetched or created, and set back to null by isValid once
	 * everything is in sync.
	 */
	private VCalendar calendar = null;
	private String href = null;
	/**
	 * Also returned by getName and compared in matches; if empty when loading, it is filled from
	 * calendar.getCalendarName().
	 */
	private String etag = null;
	private final CalDavClient dav;

	private boolean markedForDeletion = false;
	private boolean changed = false;

	/**
	 * Shared by all components; stays empty until taken from a loaded component or generated for a
	 * new resource in commitChanges.
	 */
	private String uid = "";

	/**
	 * Nothing is fetched here; the calendar is loaded lazily by getEntities or getCategories.
	 */
	public VCalendarAdapter(CalDavClient dav, String itemHref, String eTag, int state)
	{
		super();
		this.href = itemHref;
		this.etag = eTag;
		this.dav = dav;
		this.syncState = state;
	}


	/**
	 * Builds a new local calendar around a Categorized entity: href comes from the entity's
	 * parameter, a fresh VCALENDAR is created and marked changed, and the entity's children are
	 * added; any other entity type gives an IOException.
	 */
	public VCalendarAdapter(Element entity, CalDavClient dav) throws IOException, InstantiationException,
			SyncDataException, DataException, DecodeException, ComponentException, PropertyException,
			MissingValueException
	{
		if (entity instanceof Categorized)
		{
			this.href = entity.getParameter();
			this.dav = dav;

			if (calendar == null)
			{
				calendar = (VCalendar) ComponentFactory.createComponent("VCALENDAR");
				this.changed = true;
			}

			// Must be set before addChild(). addChild calls getEntities, which calls loadComponents,
			// and state 6 keeps that from fetching href from the server.
			this.syncState = 6;
			addChild(entity);
		}
		else
		{
			throw new IOException("incompatible syncClass");
		}
	}


	/**
	 * Fetches only when no calendar is held, the state is not 6 and href is non-empty, otherwise
	 * does nothing. Lombok's SneakyThrows lets the checked exceptions thrown below reach callers
	 * without a throws clause.
	 */
	@SneakyThrows
	private void loadComponents()
	{
		if (calendar == null && syncState != 6 && !TextUtils.isEmpty(href))
		{
			// get calendar data from server
			this.calendar = dav.fetchCalendar(this.href);

			// A null fetch leaves calendar null and the list empty, so a later call tries the
			// fetch again.
			if (this.calendar == null)
			{
				Logger.error("org.dmfs.icalendaradapter.VCalendarAdapter", "no calendar data returned for " + href);
				throw new DataException("no calendar data returned for " + href);
			}

			if (TextUtils.isEmpty(this.etag))
			{
				this.etag = calendar.getCalendarName();
			}

			try
			{
				Set eventset = calendar.getSubComponentsOfType(VEvent.class);
				if (eventset != null && eventset.size() > 0)
				{
					Iterator event = eventset.iterator();

					while (event.hasNext())
					{
						VEvent vEvent = (VEvent) event.next();

						VCalendarComponent vEventAdapter = new VEventAdapter(this.calendar, vEvent, this.href, this.etag,
								this.syncState);

						// With several non-pending components, the last one iterated becomes
						// conflictComponent and supplies uid.
						if (!vEventAdapter.isPending())
						{
							conflictComponent = vEventAdapter;
							this.uid = conflictComponent.uid;
						}

						this.components.add(vEventAdapter);
					}
				}
				else
				{
					Set todoset = calendar.getSubComponentsOfType(VTodo.class);
					if (todoset != null && todoset.size() > 0)
					{
						Iterator todo = todoset.iterator();

						while (todo.hasNext())
						{
							VTodo vTodo = (VTodo) todo.next();

							VCalendarComponent vTodoAdapter = new VTodoAdapter(this.calendar, vTodo, this.href, this.etag,
									this.syncState);

							if (!vTodoAdapter.isPending())
							{
								conflictComponent = vTodoAdapter;
								this.uid = conflictComponent.uid;
							}

							this.components.add(vTodoAdapter);
						}
					}
				}
			} catch (Exception e)
			{
				// Adapters built before the failure stay in the list and calendar stays set, so a
				// later getEntities does not retry the load.
				throw new Exception("Could not process calendar data in " + this.href, e);
			}

			// When every component is pending, uid is taken from the first adapter in the list.
			if (conflictComponent == null && components.size() > 0)
			{
				this.uid = ((VCalendarComponent) components.get(0)).uid;
				Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "getting uid from first exception");
			}

			// if there is a conflicting component, fix the recurrence id in all pending ones
			if (conflictComponent != null)
			{
				Iterator iterator = components.iterator();

				while (iterator.hasNext())
				{
					VCalendarComponent component = (VCalendarComponent) iterator.next();
					// Runs only if conflictComponent.conflicting is set; each pending component is
					// cast to VEventAdapter here.
					if (component.isPending() && conflictComponent.conflicting)
					{
						((VEventAdapter) component).fixRecurrenceId();
					}
				}
			}
		}
	}


	@Override
	public final String getEtag()
	{
		return this.etag;
	}


	@Override
	public final void setProperty(String property, String value)
	{
	}


	@Override
	public final void preload(List entities)
	{
	}


	/**
	 * Calls getEntities first, which may load the resource, then marks every existing component
	 * deleted and adds one adapter per category of the entity. The marked adapters stay in the
	 * list, so commitChanges still visits them.
	 */
	@Override
	public final void addChild(Element entity) throws IOException, InstantiationException, SyncDataException,
			DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		if (entity instanceof Categorized)
		{
			Element[] evs = getEntities();
			for (Element v : evs)
			{
				removeEntity(v);
			}
			Iterator it = ((Categorized) entity).getCategories().iterator();
			while (it.hasNext())
			{
				addEntity((Element) it.next());
			}

			this.listener = (Categorized) entity;

			// set changed flag, to make sure that the changes get commited
			this.changed = true;
		}
		else
		{
			throw new IOException("incompatible syncclass");
		}
	}


	/**
	 * True only for 0 or 1: e.g. 1 & 1 == 1 gives true, 2 & 1 == 0 gives false.
	 */
	@Override
	public final boolean hasFlag(int flag)
	{
		return (flag & 1) == flag;
	}


	/**
	 * The delete itself happens in the next commitChanges, which removes href on the server.
	 */
	public final void markForDeletion()
	{
		markedForDeletion = true;
		changed = true;
	}


	/**
	 * Accepts any combination of bits 1 and 4: 5 and 4 pass, 2 fails because 2 & 5 is 0.
	 */
	@Override
	public final boolean supportsFlags(int flags)
	{
		return (flags & 5) == flags;
	}


	/**
	 * Matches only an entity whose getCount is 1, which is compatible (same href) and whose
	 * getName equals this etag.
	 */
	@Override
	public final boolean matches(Element entity)
	{
		if (entity.getCount() == 1)
		{
			if (isCompatible(entity) && TextUtils.equals(etag, ((Categorized) entity).getName()))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * In state 4 it returns false at once. Otherwise it either deletes the resource or commits
	 * every component and uploads the calendar if anything changed. It returns whether a change
	 * was committed.
	 */
	@Override
	@SneakyThrows
	public final boolean commitChanges() throws IOException, InstantiationException, ComponentException,
			PropertyException, ValueException
	{
		if (this.syncState != 4)
		{
			if (!this.markedForDeletion)
			{
				// Maps a time zone id to its VTIMEZONE definition, one per distinct id; these
				// replace every VTIMEZONE in the calendar before upload.
				Map timezones = new HashMap();

				Iterator it;
				for (it = components.iterator(); it.hasNext();)
				{
					VCalendarComponent s = (VCalendarComponent) it.next();

					String tz = s.getTimezoneId();

					Component timezone;
					// Each id is loaded from assets at most once when a definition exists; ids
					// without one fall to the log branch, which stays quiet for UTC and Etc/UTC.
					if (!TextUtils.isEmpty(tz) && !timezones.containsKey(tz)
							&& (timezone = AssetLoader.loadComponent(tz)) != null)
					{
						timezones.put(tz, timezone);
					}
					else if (tz != null && !timezones.containsKey(tz))
					{
						if (!"Etc/UTC".equalsIgnoreCase(tz) && !"UTC".equals(tz))
						{
							// unknown time zones are only logged
							Logger.debug("org.dmfs.icalendaradapter.VCalendarAdapter", "could not find definition for time zone: " + tz
									+ " in " + href);
						}
					}

					// ORing means one changed component is enough to upload the whole calendar;
					// writeChanges runs for every component either way.
					changed |= s.commitChanges();
					s.writeChanges();
				}

				if (this.changed)
				{
					Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "commiting VCalendar " + href);

					// Removes all existing VTIMEZONEs first so only the collected definitions
					// remain.
					if (calendar.getSubComponentsOfType(VTimezone.class) != null)
					{
						it = calendar.getSubComponentsOfType(VTimezone.class).iterator();

						while (it.hasNext())
						{
							Component vtimezone = (Component) it.next();
							calendar.removeSubComponent(vtimezone);
						}
					}

					it = timezones.values().iterator();
					while (it.hasNext())
					{
						calendar.addSubComponentFirst((Component) it.next());
					}

					// No href means the resource was never stored: each attempt picks a new UUID,
					// gives it to every component and derives href as uuid + ".ics" before
					// creating it.
					if (TextUtils.isEmpty(this.href))
					{
						// Five attempts: each failure decrements, so the fifth failure reaches 0
						// and throws; network and SSL exceptions are rethrown as they are, any
						// other is wrapped in an IOException.
						int maxTries = 5;
						boolean success = false;
						do
						{
							this.uid = UUID.randomUUID().toString();

							for (it = components.iterator(); it.hasNext();)
							{
								VCalendarComponent c = (VCalendarComponent) it.next();
								c.setUid(this.uid);
							}

							this.href = dav.resolveUrl(this.uid + ".ics");

							Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "uploading event " + href);
							try
							{
								etag = dav.createCalendarItem(href, calendar);
								success = true;
							}
							catch (ConnectTimeoutException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (UnknownHostException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (SocketTimeoutException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (SocketException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (SSLProtocolException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (SSLException e)
							{
								// retry until no tries are left
								if (--maxTries <= 0)
								{
									throw e;
								}
							}
							catch (Exception e)
							{
								// catch any other exception and retry until no tries are left
								--maxTries;
								Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter",
										"error uploading new icalendar file, remaining tries: " + maxTries);
								e.printStackTrace();
								if (maxTries <= 0)
								{
									throw (IOException) new IOException("could not upload event").initCause(e);
								}
							}
						}
						while (!success);

						this.syncState = 1;

						Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "ETAG: " + etag);

						if (this.listener != null)
						{
							((SyncEntityContainer) this.listener).setProperty(this.getParameter(), etag);
						}
					}
					else
					{
						// An existing resource keeps its uid, written to every component; the
						// update sends the previous etag and stores the one returned.
						for (it = components.iterator(); it.hasNext();)
						{
							VCalendarComponent t = (VCalendarComponent) it.next();
							t.setUid(this.uid);
						}
						Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "updating " + href);

						etag = dav.uploadCalendar(href, etag, calendar);
						this.syncState = 1;

						if (this.listener != null)
						{
							((SyncEntityContainer) this.listener).setProperty(this.getParameter(), etag);
						}
					}

				}
				// Clears the flag for the next round and returns its value from this one.
				boolean wasChanged = this.changed;
				this.changed = false;
				return wasChanged;
			}
			else
			{
				// After the delete, flags are cleared and state 4 turns later commits into no-ops;
				// it reports true.
				Logger.verbose("org.dmfs.icalendaradapter.VCalendarAdapter", "removing VCalendar " + href);
				dav.deleteCalendar(href);
				markedForDeletion = false;
				this.changed = false;
				this.syncState = 4;
				return true;
			}
		}
		else
		{
			return false;
		}

	}


	/**
	 * TextUtils.equals treats two nulls as equal, so an entity without parameter matches an
	 * adapter that has no href yet.
	 */
	@Override
	public final boolean isCompatible(Element entity)
	{
		return (entity instanceof Categorized && TextUtils.equals(href, entity.getParameter()));
	}


	@Override
	public final String getName()
	{
		return this.etag;
	}


	/**
	 * Noted is tested before Authored, so an entity that is both becomes an event; anything else
	 * throws InvalidClassException. Each adapter gets the current uid, which stays empty for a new
	 * calendar until commitChanges sets one; a non-pending adapter also becomes conflictComponent.
	 */
	@Override
	public final Element addEntity(Element entity) throws IOException, InstantiationException, SyncDataException,
			DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		VCalendarComponent adapter;

		if (entity instanceof Noted)
		{
			adapter = new VEventAdapter(entity, this.calendar);
		}
		else if (entity instanceof Authored)
		{
			adapter = new VTodoAdapter(entity, this.calendar);
		}
		else
		{
			throw new InvalidClassException("unexpected class");
		}

		this.components.add(adapter);
		if (adapter.isPending())
		{
			adapter.setUid(this.uid);
		}
		else
		{
			conflictComponent = adapter;
			adapter.setUid(this.uid);
		}
		// set changed flag, to make sure that the changes get commited
		this.changed = true;
		return adapter;
	}


	@Override
	public final String getParameter()
	{
		return this.href;
	}


	@Override
	public final String getGroup()
	{
		return null;
	}


	/**
	 * Linear search returning the first component compatible with the entity, or null.
	 */
	@Override
	public final Element findEntity(Element entity)
	{
		Iterator it = this.components.iterator();

		Element ve;
		while (it.hasNext())
		{
			ve = (Element) it.next();
			if (ve.isCompatible(entity))
			{
				return ve;
			}
		}

		return null;
	}


	/**
	 * Exposes the sync state, not a number of components.
	 */
	@Override
	public final int getCount()
	{
		return this.syncState;
	}


	/**
	 * Only a component already in the list is marked deleted; it stays in the list so
	 * commitChanges still writes it.
	 */
	@Override
	public final void removeEntity(Element entity)
	{
		if (this.components.contains(entity))
		{
			if (entity instanceof VEventAdapter)
			{
				((VEventAdapter) entity).markDeleted();
				changed = true;
			}
			if (entity instanceof VTodoAdapter)
			{
				((VTodoAdapter) entity).markForDeletion();
				changed = true;
			}
		}
	}


	@Override
	public final boolean isValid()
	{
		// Uses &= so isValid is called on every component. Local state 6 never counts as in sync.
		boolean sync = !markedForDeletion && !changed && this.syncState != 6;

		Iterator it = this.components.iterator();

		while (it.hasNext())
		{
			sync &= ((Element) it.next()).isValid();
		}

		// The component list is kept, so getEntities does not reload after the calendar is
		// dropped.
		if (sync)
		{
			this.calendar = null;
		}

		return sync;
	}


	/**
	 * May throw whatever loadComponents throws.
	 */
	@Override
	public final Element[] getEntities()
	{
		if (this.components.size() == 0)
		{
			loadComponents();
		}

		return (Element[]) components.toArray(new Element[this.components.size()]);
	}


	@Override
	public final String getSyncId()
	{
		return this.href;
	}


	/**
	 * Same lazy load, but a load failure is only printed unless SyncAdapter.reportBrokenEvents is
	 * set; the returned set is a new HashSet built from the components.
	 */
	@Override
	public final Set getCategories()
	{
		if (this.components.size() == 0)
		{
			try
			{
				loadComponents();
			}
			catch (Exception e)
			{
				// a switch lets the exception propagate to the caller instead of only printing it
				if (SyncAdapter.reportBrokenEvents)
				{
					throw e;
				}
				else
				{
					e.printStackTrace();
				}
			}
		}

		return new HashSet(components);
	}
}
