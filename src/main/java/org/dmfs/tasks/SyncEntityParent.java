package org.dmfs.tasks;

import android.database.Cursor;

/**
 * A task entity that is loaded from the rows of the tasks provider by a {@link TaskProvider}.
 */
public interface SyncEntityParent
{
	/**
	 * Loads the entity from the current row of the given cursor.
	 */
	public void loadFromCursor(Cursor c);


	/**
	 * Adds the children the current row of the given cursor holds.
	 */
	public void addChildFromCursor(Cursor c);
}
