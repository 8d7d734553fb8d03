package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.dmfs.entities.EventStore;

/**
 * Task to sync calendars
 */
final class EventSyncTask extends AsyncTask
{
	private final Account account;
	private EditCalendarsActivity listener = null;
	private final Context context;
	final EditCalendarsActivity activity;

	/**
	 * 
	 * @param editCalendarsActivity
	 *            The {@link EditCalendarsActivity} this task belongs to.
	 * @param context
	 *            The {@link Context}
	 * @param account
	 *            The {@link Account} whose events to sync.
	 */
	public EventSyncTask(EditCalendarsActivity editCalendarsActivity, Context context, Account account)
	{
		this.activity = editCalendarsActivity;
		this.context = context;
		this.account = account;
	}

	/**
	 * Clears the loader listener.
	 */
	public void clearListener()
	{
		listener = null;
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

	@Override
	protected Object doInBackground(Object... params)
	{
		EventStore eventStore = new EventStore(this.context, account.name, account.type);
		// params[0] must be the adapter holding the edited items.
		CalendarListAdapter list = (CalendarListAdapter) params[0];
		int c = list.getCount();
		for (int i = 0; i < c; ++i)
		{
			CalendarItem calendarItem = (CalendarItem) list.getItem(i);
			// Only calendars still on the server and holding events are added or updated; any
			// other item with a local calendar is deleted.
			if (!calendarItem.isMissingOnServer() && calendarItem.hasComponentType(ComponentType.VEVENT))
			{
				if (calendarItem.isNewCalendar())
				{
					// new calendar -> add it
					eventStore.addCalendar(calendarItem.getDisplayName(), calendarItem.getUrl(), calendarItem.getColor(), calendarItem.isVisible());
				}
				else
				{
					// Both changes go through one update call instead of two.
					if (calendarItem.isColorChanged() && calendarItem.isNameChanged())
					{
						// update color and name
						if (calendarItem.getCalendarId() != null)
						{
							eventStore.updateCalendar(calendarItem.getCalendarId(), calendarItem.getDisplayName(), calendarItem.getColor());
						}
					}
					else if (calendarItem.isColorChanged())
					{
						// update color
						if (calendarItem.getCalendarId() != null)
						{
							eventStore.setColor(calendarItem.getCalendarId(), calendarItem.getColor());
						}
					}
					else if (calendarItem.isNameChanged())
					{
						// update name
						if (calendarItem.getCalendarId() != null)
						{
							eventStore.setName(calendarItem.getCalendarId(), calendarItem.getDisplayName());
						}
					}
				}
			}
			else if (calendarItem.getCalendarId() != null)
			{
				// calendar is missing on server or has no events -> delete it locally
				eventStore.deleteCalendar(calendarItem.getCalendarId());
			}

			// New calendars get their visibility when added, so only existing ones are updated
			// here.
			if (!calendarItem.isMissingOnServer() && !calendarItem.isNewCalendar() && calendarItem.isVisibilityChanged())
			{
				if (calendarItem.getCalendarId() != null)
				{
					eventStore.setVisible(calendarItem.getCalendarId(), calendarItem.isVisible());
				}
			}
		}

		// Changes take effect through a single commit after the loop.
		eventStore.commit();

		return null;
	}

	@Override
	protected void onPostExecute(Object data)
	{
		// The result is set and the activity finished only while a listener is attached;
		// name_changed mirrors changesMade.
		Intent result = new Intent();
		if (listener != null)
		{
			if (activity.changesMade)
			{
				result.putExtra("name_changed", true);
			}
			else
			{
				result.putExtra("name_changed", false);
			}
			listener.setResult(Activity.RESULT_OK, result);
			listener.finish();
		}
	}
}
