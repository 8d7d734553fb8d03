package external.android.provider;

import android.net.Uri;

/**
 * The contract of the tasks provider this build syncs with. The column names are used as literals by the callers.
 */
public final class TaskContract
{
	/**
	 * The authority of the tasks provider.
	 */
	public final static String AUTHORITY = "com.fruux.android";

	/**
	 * The content URI of the tasks table.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tasks");

	/**
	 * The content URI of the task lists table.
	 */
	public final static Uri TASK_LISTS_URI = Uri.parse("content://" + AUTHORITY + "/tasklists");

	/**
	 * The "class" value of a private task (0 is public, 2 confidential).
	 */
	public final static int CLASS_PRIVATE = 1;

	/**
	 * The class of a task with an unknown CLASS value, which RFC 5545 says to treat as private.
	 */
	public final static int PRIVACY_DEFAULT = CLASS_PRIVATE;
}
