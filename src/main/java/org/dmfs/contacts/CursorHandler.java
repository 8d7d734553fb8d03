package org.dmfs.contacts;

import android.database.Cursor;

/**
 * Implemented by classes that read contact data from a cursor.
 * 
 */
public interface CursorHandler
{

	/**
	 * Creates the rows for the data row at the current position of the cursor.
	 * 
	 * @param cursor
	 *            The cursor to get the row entries from.
	 */
	public void loadRows(Cursor cursor);

	/**
	 * Reads the raw contact at the current position of the cursor.
	 * 
	 * @param cursor
	 *            The cursor to read the raw contact from.
	 */
	public void parseRawContact(Cursor cursor);
}
