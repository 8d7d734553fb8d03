package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import org.dmfs.tasks.TaskList;
import org.dmfs.tasks.TaskStore;

/**
 * Task to load the local task lists of an account
 */
final class TaskListLoadTask extends AsyncTask
{
	final EditCalendarsActivity activity;

	private final Context context;

	private EditCalendarsActivity listener = null;

	public TaskListLoadTask(EditCalendarsActivity editCalendarsActivity, Context context)
	{
		this.activity = editCalendarsActivity;
		this.context = context;
	}

	/**
	 * Sets the listener to be notified.
	 * 
	 * @param aListener
	 *            The {@link EditCalendarsActivity} to be notified.
	 */
	public void setListener(EditCalendarsActivity aListener)
	{
		listener = aListener;
	}

	/**
	 * Clears the list listener.
	 */
	public void clearListener()
	{
		listener = null;
	}

	/**
	 * params[0] must be the account; only the first one is used.
	 */
	@Override
	protected Object doInBackground(Object... params)
	{
		Account account = (Account) params[0];
		TaskStore store = new TaskStore(context, account.name, account.type);
		return store.getTaskLists();

	}

	/**
	 * Without a listener, e.g. after clearListener, the loaded task lists are dropped.
	 */
	@Override
	protected void onPostExecute(Object data)
	{
		// The cast relies on getTaskLists returning a TaskList array.
		TaskList[] calendars = (TaskList[]) data;
		if (listener != null)
		{
			listener.onTaskListsLoaded(calendars);
		}
	}
}
