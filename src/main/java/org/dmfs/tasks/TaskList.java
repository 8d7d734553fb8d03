package org.dmfs.tasks;

/**
 * A task list of an account in the tasks provider.
 */
public final class TaskList
{
	public long id;
	public String url;
	public String displayName;
	public int color;
	public boolean visible;

	/**
	 * Whether the list is synced.
	 */
	public boolean enabled;

	/**
	 * Whether the list holds local changes.
	 */
	public boolean dirty;

	/**
	 * The sync token or ctag of the last sync.
	 */
	public String syncToken;
}
