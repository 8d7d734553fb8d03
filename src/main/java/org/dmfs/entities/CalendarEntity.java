package org.dmfs.entities;

/**
 * One calendar of an account as stored in the calendar provider.
 */
public final class CalendarEntity
{
	/**
	 * The row id of the calendar.
	 */
	public long id;

	/**
	 * The URL of the calendar collection on the server.
	 */
	public String url;

	public String displayName;

	public int color;

	/**
	 * Whether the calendar is shown.
	 */
	public boolean visible;

	/**
	 * Whether the events of this calendar are synced.
	 */
	public boolean syncEnabled;

	/**
	 * The sync token or CTag of the last finished sync, may be <code>null</code>.
	 */
	public String syncToken;
}
