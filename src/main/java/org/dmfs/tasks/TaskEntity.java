package org.dmfs.tasks;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.g.property.Element;
import org.dmfs.g.property.types.Authored;
import org.dmfs.g.property.types.Categorized;
import org.dmfs.util.DecodeException;

/**
 * Container to load and save a task entity and all its entries.
 */
public final class TaskEntity implements Categorized, SyncEntityContainer, SyncEntityParent
{
	private TaskProvider owner;
	private String syncVersion;
	private String syncId;
	private ArrayList taskEntries = new ArrayList();
	private int state;
	private long localId = -1;
	private boolean updated = false;
	private boolean removed = false;
	private boolean loaded = false;
	private boolean hasOriginalInstance = false;


	/**
	 * Reads the row metadata first. Child entries are loaded here only when the state is not 1
	 * (clean); clean entities load them later in getEntities().
	 */
	public TaskEntity(Cursor c, TaskProvider owner)
	{
		this.owner = owner;
		loadFromCursor(c);
		if (state != TaskEntity2.STATE_SYNCED)
		{
			Logger.verbose("org.dmfs.tasks.ListEntity", "loading task data for " + syncId);
			// this task entity seems to need synchronisation, so we need to load it's children now
			load();
		}
	}


	/**
	 * Accepts only Categorized elements and throws IOException otherwise. State starts at 6, and
	 * addChild() sets syncId and syncVersion again from the same element.
	 */
	public TaskEntity(Element syncEntity, TaskProvider owner) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		if (!(syncEntity instanceof Categorized))
		{
			throw new IOException("incompatible syncClass");
		}
		state = 6;
		syncId = syncEntity.getParameter();
		syncVersion = syncEntity.getName();
		this.owner = owner;
		addChild(syncEntity);
		Logger.verbose("org.dmfs.tasks.ListEntity", "create task container " + syncId);
	}


	/**
	 * Load all tasks entries.
	 */
	private void load()
	{
		// A localId of -1 means the entity was not read from a cursor, so there is nothing to
		// load. loadById() sets loaded; an exception instance skips that call and is marked loaded.
		if (!loaded && localId != -1)
		{
			if (!hasOriginalInstance)
			{
				loaded = owner.loadById(localId, this);
			}
			else
			{
				loaded = true;
			}
			// Runs in addition to loadById() whenever a sync id is present.
			if (!TextUtils.isEmpty(syncId))
			{
				owner.loadBySyncId(syncId, this);
			}
		}
	}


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
	public void loadFromCursor(Cursor c)
	{
		// extract data from the cursor
		localId = c.getLong(c.getColumnIndex("_id"));
		syncId = c.getString(c.getColumnIndex("_sync_id"));
		syncVersion = c.getString(c.getColumnIndex("sync_version"));
		boolean deleted = (c.getInt(c.getColumnIndex("_deleted")) != 0);
		boolean dirty = (c.getInt(c.getColumnIndex("_dirty")) != 0) && !deleted; // a deleted task is considered not dirty

		if (TextUtils.isEmpty(syncId))
		{
			// there's no sync id - check if this is an exception to a recurring task
			syncId = c.getString(c.getColumnIndex("original_instance_sync_id"));
			// This is true only when the fallback id is non-empty, and it makes load() skip
			// loadById().
			hasOriginalInstance = !TextUtils.isEmpty(syncId);
		}

		// The order decides the state. Deletion wins, a missing sync id comes before dirty, and
		// owner.isChanged() is asked only for undeleted, non-dirty entries with a sync id. The
		// states are 4 deleted, 2 never synced, 3 changed and 1 clean.
		if (deleted)
		{
			// the entry is deleted
			state = TaskEntity2.STATE_REMOVED;
		}
		else if (TextUtils.isEmpty(syncId))
		{
			// there is no sync id - the entry hasn't been synced before
			state = TaskEntity2.STATE_NEW;
		}
		else if (dirty)
		{
			// the entry is dirty, so it has changed
			state = TaskEntity2.STATE_MODIFIED;
		}
		else if (owner.isChanged(c.getLong(c.getColumnIndex("list_id")), syncId))
		{
			// the owner reports a change for this entry in its list
			state = TaskEntity2.STATE_MODIFIED;
		}
		else
		{
			// the entry is clean
			state = TaskEntity2.STATE_SYNCED;
		}
		Logger.verbose("org.dmfs.tasks.ListEntity", "load task meta: " + syncId + " - " + syncVersion + " - " + deleted + " - " + dirty + " - " + state);
	}


	@Override
	@SneakyThrows
	public void setProperty(String syncId, String groupVersion)
	{
		// TextUtils.equals() treats two nulls as equal. The sync id and the entries change only
		// when the version differs.
		if (!TextUtils.equals(syncVersion, groupVersion))
		{
			// update sync related info if the sync group version has changed
			syncVersion = groupVersion;
			this.syncId = syncId;

			// forward the changes to the sub entries
			Iterator it = taskEntries.iterator();
			while (it.hasNext())
			{
				((TaskEntity2) it.next()).setProperty(syncId, groupVersion);
			}
		}
	}


	@Override
	public void preload(List changedListIds)
	{
	}


	@Override
	public void addChild(Element childEntity) throws IOException, SyncDataException, DataException, DecodeException, PropertyException, MissingValueException
	{
		if (!(childEntity instanceof Categorized))
		{
			throw new IOException("incompatible syncclass");
		}
		Categorized container = (Categorized) childEntity;

		// a clean entity loads its entries only now, so they can be marked as deleted
		load();
		// mark all current entries as deleted
		Iterator it = taskEntries.iterator();
		while (it.hasNext())
		{
			((TaskEntity2) it.next()).markDeleted();
		}

		// add the entries of the given container
		Iterator newEntries = ((Categorized) childEntity).getCategories().iterator();
		while (newEntries.hasNext())
		{
			addEntity((Element) newEntries.next());
		}

		syncId = container.getParameter();
		syncVersion = container.getName();
		updated = true;
	}


	@Override
	public boolean hasFlag(int flagInt)
	{
		// True only for 0 and 2.
		return (flagInt & 2) == flagInt;
	}


	public void delete()
	{
		removed = true;
		Element[] children = getEntities();
		for (int i = 0; i < children.length; i++)
		{
			((TaskEntity2) children[i]).markDeleted();
		}
		Logger.verbose("org.dmfs.tasks.ListEntity", "removing task " + syncId);
	}


	@Override
	public void addChildFromCursor(Cursor c)
	{
		TaskEntity2 te2 = new TaskEntity2(c, owner);
		taskEntries.add(te2);
	}


	@Override
	public boolean supportsFlags(int flagInt)
	{
		// True only for 0, 1, 8 and 9.
		return (flagInt & 9) == flagInt;
	}


	/**
	 * Only a clean entity (state 1) with the same sync id and version matches.
	 */
	@Override
	public boolean matches(Element syncEntity)
	{
		// match by content
		// this object is true if this object is clean
		// and if the sync version is equal
		return state == TaskEntity2.STATE_SYNCED && isCompatible(syncEntity) && TextUtils.equals(syncVersion, ((Categorized) syncEntity).getName());
	}


	@Override
	public boolean commitChanges() throws IOException
	{
		boolean changed = false;
		// A removed entity commits every entry and returns true whatever commitChanges() reports. It also
		// resets both flags.
		if (removed)
		{
			Iterator it = taskEntries.iterator();
			while (it.hasNext())
			{
				((TaskEntity2) it.next()).commitChanges();
			}
			updated = false;
			removed = false;
			return true;
		}
		Iterator it = taskEntries.iterator();
		while (it.hasNext())
		{
			// The non-short-circuit |= still commits every entry after one reports a change.
			changed |= ((TaskEntity2) it.next()).commitChanges();
		}
		return changed;
	}


	@Override
	public boolean isValid()
	{
		return false;
	}


	@Override
	public boolean isCompatible(Element syncEntity)
	{
		// Compatibility depends on the sync id alone, so two null ids are compatible.
		return ((syncEntity instanceof Categorized) && TextUtils.equals(syncId, syncEntity.getParameter()));
	}


	@Override
	public String getGroup()
	{
		return syncVersion;
	}


	/**
	 * Only Authored children become entries. Any other element is dropped and null is returned.
	 */
	@Override
	public Element addEntity(Element childEntity) throws IOException, SyncDataException, DataException, DecodeException, PropertyException, MissingValueException
	{
		// ignore all other types of values or properties here
		if (childEntity instanceof Authored)
		{
			TaskEntity2 taskEntity = new TaskEntity2(childEntity, owner);
			taskEntries.add(taskEntity);
			return taskEntity;
		}
		return null;
	}


	@Override
	public String getParameter()
	{
		return syncId;
	}


	@Override
	public Element findEntity(Element match)
	{
		Iterator it = taskEntries.iterator();
		while (it.hasNext())
		{
			// Returns the first compatible entry, including one already marked deleted.
			Element r = (Element) it.next();
			if (r.isCompatible(match))
			{
				return r;
			}
		}
		return null;
	}


	@Override
	public int getCount()
	{
		return state;
	}


	@Override
	public void removeEntity(Element child)
	{
		// Children not held by this container are ignored.
		if (taskEntries.contains(child))
		{
			((TaskEntity2) child).markDeleted();
		}
	}


	@Override
	public Element[] getEntities()
	{
		if (!loaded)
		{
			// someone is trying to read the tasks, make sure they are loaded
			load();
		}
		// A fresh array is returned, so changing it leaves taskEntries untouched.
		TaskEntity2[] entries = new TaskEntity2[taskEntries.size()];
		taskEntries.toArray(entries);
		return entries;
	}


	@Override
	public String getSyncId()
	{
		return syncId;
	}


	@Override
	public Set getCategories()
	{
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Set categories = new HashSet(taskEntries);
		return categories;
	}
}
