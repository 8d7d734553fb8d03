package org.dmfs.tasks;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import external.android.provider.TaskContract;
import org.dmfs.calsync.SyncDataException;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.sync.DataException;
import org.dmfs.sync.SyncEntityContainer;
import org.dmfs.util.DecodeException;

/**
 * The local side of a task sync: the tasks of one task list in the tasks provider, as {@link TaskEntity}s, one for each task
 * and its instances. Changes are written in a single batch by {@link #commitChanges()}.
 */
public final class TaskProvider implements SyncEntityContainer
{
	/**
	 * The columns of a task row that {@link TaskEntity} and {@link TaskEntity2} read.
	 */
	private final static String[] TASK_PROJECTION = { "_id", "_sync_id", "sync_version", "list_id", "_dirty", "_deleted", "original_instance_sync_id",
		"original_instance_time", "original_instance_allday", "tz", "dtstart", "due", "completed", "created", "last_modified", "duration", "description",
		"title", "organizer", "rdate", "rrule", "location", "exdate", "class", "priority", "percent_complete", "status", "is_allday" };

	private final TaskStore store;
	private final long listId;
	private final BatchOperations batch;
	private List<TaskEntity> entities;


	public TaskProvider(TaskStore store, long listId)
	{
		this.store = store;
		this.listId = listId;
		this.batch = new BatchOperations(store.resolver(), TaskContract.AUTHORITY);
	}


	/**
	 * Returns an editor for the task with the given row id.
	 */
	public TaskEditor getEditor(long taskId)
	{
		return new TaskEditor(store.accountName, store.accountType, taskId, listId, batch);
	}


	/**
	 * Returns an editor for a task that is not in the provider yet.
	 */
	public TaskEditor getEditorBySyncId(String syncId)
	{
		return new TaskEditor(store.accountName, store.accountType, syncId, listId, batch);
	}


	/**
	 * Returns whether an instance of the task with the given sync id has been changed or deleted locally.
	 */
	public boolean isChanged(long listId, String syncId)
	{
		Cursor c = store.query(TaskContract.CONTENT_URI, new String[] { "_id" }, "list_id=? and original_instance_sync_id=? and (_dirty=1 or _deleted=1)", new String[] {
			Long.toString(listId), syncId }, null);
		try
		{
			return c.getCount() > 0;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Adds the task with the given row id to the given entity. Returns <code>false</code> if there is no such task.
	 */
	public boolean loadById(long taskId, TaskEntity parent)
	{
		Cursor c = store.query(TaskContract.CONTENT_URI, TASK_PROJECTION, "_id=?", new String[] { Long.toString(taskId) }, null);
		try
		{
			if (!c.moveToFirst())
			{
				return false;
			}
			parent.addChildFromCursor(c);
			return true;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Adds the instances of the task with the given sync id to the given entity.
	 */
	public void loadBySyncId(String syncId, TaskEntity parent)
	{
		Cursor c = store.query(TaskContract.CONTENT_URI, TASK_PROJECTION, "list_id=? and original_instance_sync_id=?", new String[] { Long.toString(listId), syncId }, null);
		try
		{
			while (c.moveToNext())
			{
				parent.addChildFromCursor(c);
			}
		}
		finally
		{
			c.close();
		}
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
		for (TaskEntity entity : entities)
		{
			changed |= entity.commitChanges();
		}
		batch.execute();
		entities = null;
		return changed;
	}


	@Override
	public Element addEntity(Element entity) throws IOException, SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException
	{
		TaskEntity task = new TaskEntity(entity, this);
		getEntities();
		entities.add(task);
		return task;
	}


	@Override
	public Element findEntity(Element entity)
	{
		for (Element task : getEntities())
		{
			if (task.isCompatible(entity))
			{
				return task;
			}
		}
		return null;
	}


	@Override
	public void removeEntity(Element entity)
	{
		((TaskEntity) entity).delete();
	}


	/**
	 * Loads one {@link TaskEntity} for each task of the list. The instances of a task belong to the entity of the task, so
	 * those come last (SQLite sorts <code>null</code> first) and get an entity only if their task isn't here.
	 */
	@Override
	public Element[] getEntities()
	{
		if (entities == null)
		{
			entities = new ArrayList<TaskEntity>();
			List<String> loaded = new ArrayList<String>();
			Cursor c = store.query(TaskContract.CONTENT_URI, TASK_PROJECTION, "list_id=?", new String[] { Long.toString(listId) }, "original_instance_sync_id");
			try
			{
				while (c.moveToNext())
				{
					String syncId = c.getString(c.getColumnIndex("_sync_id"));
					if (TextUtils.isEmpty(syncId))
					{
						syncId = c.getString(c.getColumnIndex("original_instance_sync_id"));
					}
					if (TextUtils.isEmpty(syncId) || !loaded.contains(syncId))
					{
						loaded.add(syncId);
						entities.add(new TaskEntity(c, this));
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		return entities.toArray(new Element[entities.size()]);
	}


	@Override
	public String getSyncId()
	{
		return Long.toString(listId);
	}
}
