/*
 * Callbacks invoked once per cursor row for group and membership rows.
 */
package org.dmfs.contacts;

import android.database.Cursor;

public interface CursorVisitor
{
	public void onGroupRow(Cursor cursor);
	public void onMembershipRow(Cursor cursor);
}
