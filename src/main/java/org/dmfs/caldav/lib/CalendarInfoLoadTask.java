package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import org.dmfs.entities.EventStore;
import org.dmfs.entities.CalendarEntity;

/**
 * Task to load the local calendars of an account
 */
final class CalendarInfoLoadTask extends AsyncTask
{
	final EditCalendarsActivity activity;

	private final Context context;

	private EditCalendarsActivity listener = null;

	public CalendarInfoLoadTask(EditCalendarsActivity editCalendarsActivity, Context context)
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
		EventStore store = new EventStore(context, account.name, account.type);
		return store.getCalendars();

	}

	/**
	 * Without a listener, e.g. after clearListener, the loaded calendars are dropped.
	 */
	@Override
	protected void onPostExecute(Object data)
	{
		// The cast relies on getCalendars returning a CalendarEntity array.
		CalendarEntity[] calendars = (CalendarEntity[]) data;
		if (listener != null)
		{
			listener.onRemoteCalendarsLoaded(calendars);
		}
	}
}
