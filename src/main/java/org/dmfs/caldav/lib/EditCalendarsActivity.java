package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.dialogtoolbox.activities.TwoLineMultiSelectListItem;
import org.dmfs.dialogtoolbox.colorpicker.ColorPickerDialog;
import org.dmfs.entities.CalendarEntity;
import org.dmfs.log.Logger;
import org.dmfs.tasks.TaskList;

/**
 * Show a list of calendars and task lists and provide means to edit them. The activity may be started with a boolean Extra named
 * "loadremote" (default true). If it is true, the calendar list loader is started when the activity is created.
 */
public class EditCalendarsActivity extends Activity
{
	/**
	 * Layout id read from TwoLineMultiSelectListItem once, when this class is loaded.
	 */
	static final int CalendarRowLayout = TwoLineMultiSelectListItem.getLayoutId();
	/**
	 * The account that links this activity.
	 */
	private Account account;

	/**
	 * Calendar details kept in the saved instance state.
	 */
	Bundle calendarDetails;

	/**
	 * The adapter containing the calendar data.
	 */
	CalendarListAdapter calendarAdapter = null;

	/**
	 * The ListView displaying the calendar list.
	 */
	ListView calendarListView;

	/**
	 * A list of remote calendars.
	 */
	CalendarEntity[] remoteCalendars = null;

	/**
	 * A list of remote task lists.
	 */
	TaskList[] remoteTaskLists = null;

	/**
	 * Asynchronous loader for the calendar list.
	 */
	CalendarListLoadTask localCalendarLoader;

	/**
	 * Asynchronous loader for the remote calendars.
	 */
	CalendarInfoLoadTask remoteCalendarLoader;

	/**
	 * Asynchronous loader for the remote task lists.
	 */
	TaskListLoadTask taskListLoader;

	/**
	 * Flag to indicate that changes had been made in the dialog.
	 */
	boolean changesMade = false;

	/**
	 * Asynchronous uploader for the calendar data.
	 */
	private EventSyncTask calendarUploader;

	/**
	 * Asynchronous uploader for the tasks data.
	 */
	private TaskSyncTask taskListUploader;

	/**
	 * Whether to load remote calendar data or not. This can be set via Intent Extra named "loadremote" with a boolean value
	 */
	private boolean loadRemote;

	/**
	 * Find calendar with given URL in adapter.
	 * 
	 * @param url
	 *            The URL to search for.
	 * @return The matching CalendarItem object if existing, null otherwise.
	 */
	private CalendarItem findItemByUrl(String url)
	{
		// Linear scan that returns the first item with an equal URL, so a later item with the same
		// URL is never found. The adapter must already exist.
		for (int i = 0; i < calendarAdapter.getCount(); i++)
		{
			CalendarItem item = (CalendarItem) calendarAdapter.getItem(i);
			if (item.getUrl().equals(url))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Create a CalendarItem from a calendar.
	 * 
	 * @param calendar
	 *            The calendar to create the item from.
	 * @return The new CalendarItem.
	 */
	private CalendarItem createItemFromCalendar(CalendarEntity calendar)
	{
		// Get path from URL.
		String path = calendar.url;
		// If the URL does not parse, the whole URL string is kept as the path. For an opaque URI,
		// getPath returns null.
		try
		{
			URI url = new URI(calendar.url);
			path = url.getPath();
		}
		catch (URISyntaxException e)
		{
			// no valid url, just ignore this.
		}
		return new CalendarItem(this, calendar.displayName, calendar.url, path, calendar.color, calendar.visible);
	}

	/**
	 * Create a CalendarItem from a task list.
	 * 
	 * @param taskList
	 *            The task list to create the item from.
	 * @return The new CalendarItem.
	 */
	private CalendarItem createItemFromTaskList(TaskList taskList)
	{
		// Get path from URL.
		String path = taskList.url;
		// Same path derivation as for calendars. An unparsable URL falls back to the full string.
		try
		{
			URI url = new URI(taskList.url);
			path = url.getPath();
		}
		catch (URISyntaxException e)
		{
			// no valid url, just ignore this.
		}
		return new CalendarItem(this, taskList.displayName, taskList.url, path, taskList.color, taskList.visible);
	}

	/**
	 * Close the progress dialog and cancel the activity.
	 */
	void onLoadFailed()
	{
		// Id 1 is the indeterminate loading dialog built in onCreateDialog.
		removeDialog(1);
		onCancelClick(null);
	}

	/**
	 * Show the loaded calendar list and merge the remote data into it.
	 * 
	 * @param calendars
	 *            The loaded calendar items.
	 */
	void onCalendarListLoaded(ArrayList<CalendarItem> calendars)
	{
		// Dropping the finished task keeps onRetainNonConfigurationInstance from handing it to the
		// next instance.
		localCalendarLoader = null;
		// The local list replaces any previous adapter. Remote data is merged into it by
		// refreshCalendarItems.
		calendarAdapter = new CalendarListAdapter(this, this, calendars);
		calendarListView.setAdapter(calendarAdapter);
		refreshCalendarItems();
	}

	/**
	 * Store the loaded remote calendars and refresh the list.
	 * 
	 * @param calendars
	 *            The loaded calendars.
	 */
	void onRemoteCalendarsLoaded(CalendarEntity[] calendars)
	{
		remoteCalendarLoader = null;
		remoteCalendars = calendars;
		refreshCalendarItems();
	}

	/**
	 * Store the loaded remote task lists and refresh the list.
	 * 
	 * @param taskLists
	 *            The loaded task lists.
	 */
	void onTaskListsLoaded(TaskList[] taskLists)
	{
		taskListLoader = null;
		remoteTaskLists = taskLists;
		refreshCalendarItems();
	}

	/**
	 * Refresh the calendar items.
	 */
	final void refreshCalendarItems()
	{
		// Waits until every remote loader enabled in onCreate has delivered and the local list
		// exists. Each loader callback calls this again, so the merge runs once the last one
		// arrives.
		if (AuthenticatorActivity.isLongTermSyncEnabled(this) && remoteCalendars == null // if we should load vevent, but there are no calendars
																						// yet
				|| AuthenticatorActivity.isTaskSyncEnabled(this) && remoteTaskLists == null // or if we should load tasks, but there are no lists
																							// yet
				|| calendarAdapter == null) // finally, if there are no calendars or tasks yet
		{
			// When loadremote is false, no local list is ever loaded and the adapter stays null.
			// The list is then built from the remote calendars alone, with each item marked known.
			if (remoteCalendars != null && calendarAdapter == null && !loadRemote)
			{
				// display only the remote calendars, this helps the users to choose the correct calendars to display/sync.
				calendarAdapter = new CalendarListAdapter(this, this, new ArrayList<CalendarItem>());

				for (CalendarEntity calendar : remoteCalendars)
				{
					CalendarItem item = createItemFromCalendar(calendar);
					item.markKnownCalendar();
					item.setCalendarId(calendar.id);
					calendarAdapter.add(item);
				}
				calendarAdapter.notifyDataSetChanged();
				calendarAdapter.sort(new CalendarNameSortComparator(this));
				// Closes the loading dialog once the remote-only list is shown.
				removeDialog(1);
				updateCheckedStates();
			}
			return;
		}

		// Process remote changes if any
		if (remoteCalendars != null)
		{
			// A remote URL not found in the list is added and flagged missing. A matched item
			// takes the server's visibility, color and name.
			for (CalendarEntity calendar : remoteCalendars)
			{
				CalendarItem item = findItemByUrl(calendar.url);
				if (item == null)
				{
					Logger.info("org.dmfs.caldav.lib.EditCalendarsActivity", "calendar " + calendar.displayName + " not found on server");
					// the calendar is not in the list, mark it as missing.
					item = createItemFromCalendar(calendar);
					item.markMissingOnServer();
					item.setCalendarId(calendar.id);
					calendarAdapter.add(item);
				}
				else
				{
					// The setters below set change flags, so clearChanges must come last, or
					// server values would count as local edits.
					item.markKnownCalendar();
					item.setCalendarId(calendar.id);
					item.setVisible(calendar.visible); // overwrite visibility
					item.setColor(calendar.color);
					item.setDisplayName(calendar.displayName);
					item.clearChanges();
				}
			}
		}

		// Now do the same for all task lists
		if (remoteTaskLists != null)
		{
			// Same merge for task lists, using the task list flags and id instead of the calendar
			// ones.
			for (TaskList taskList : remoteTaskLists)
			{
				CalendarItem item = findItemByUrl(taskList.url);
				if (item == null)
				{
					Logger.info("org.dmfs.caldav.lib.EditCalendarsActivity", "calendar " + taskList.displayName + " not found on server");
					item = createItemFromTaskList(taskList);
					item.markMissingOnServer();
					item.setTaskListId(taskList.id);
					calendarAdapter.add(item);
				}
				else
				{
					item.markKnownTaskList();
					item.setTaskListId(taskList.id);
					item.setVisible(taskList.visible); // overwrite visibility
					item.setColor(taskList.color);
					item.setDisplayName(taskList.displayName);
					item.clearChanges();
				}
			}
		}

		// Start at a random position of the color palette.
		int currentColor = (int) (AuthenticatorActivity.COLOR_PALETTE.length * Math.random());
		// make a list of items to remove (we can't modify the adapter in the loop!!)
		Set<CalendarItem> removeItems = new HashSet<CalendarItem>();
		// Items are only collected here and removed after the loop, because removing while
		// indexing would shift later positions. If either sync type is off, an item with no
		// component types is dropped.
		for (int i = 0; i < calendarAdapter.getCount(); i++)
		{
			CalendarItem item = (CalendarItem) calendarAdapter.getItem(i);

			// If we shouldn't sync events, then we should only display tasks.
			if (!AuthenticatorActivity.isLongTermSyncEnabled(this) && !item.hasComponentType(ComponentType.VTODO))
			{
				removeItems.add(item);
			}
			// If we can't sync tasks, then do skip them.
			if (!AuthenticatorActivity.isTaskSyncEnabled(this) && !item.hasComponentType(ComponentType.VEVENT))
			{
				removeItems.add(item);
			}

			// A color of 1 with no assigned color takes palette colors in turn, wrapping around.
			// With 4 colors and a random start of 3, the indices used are 3, 0, 1. setColor also
			// marks the color as changed.
			if (item.getAssignedColor() == null && item.getColor() == 1)
			{
				int color = AuthenticatorActivity.COLOR_PALETTE[currentColor++];
				currentColor %= AuthenticatorActivity.COLOR_PALETTE.length;
				item.setColor(color);
			}
		}
		// remove all items determined above.
		for (CalendarItem removeItem : removeItems)
		{
			calendarAdapter.remove(removeItem);
		}

		// Check states are positional, so updateCheckedStates has to run after removing and
		// sorting.
		calendarAdapter.notifyDataSetChanged();
		calendarAdapter.sort(new CalendarNameComparator(this));
		removeDialog(1);
		updateCheckedStates();
	}

	/**
	 * Check/uncheck view items depending on the value in the calendar list.
	 */
	private void updateCheckedStates()
	{
		int adapterCount = calendarAdapter.getCount();
		for (int i = 0; i < adapterCount; i++)
		{
			CalendarItem item = (CalendarItem) calendarAdapter.getItem(i);
			// Items missing on the server always show unchecked, whatever their visible flag says.
			calendarListView.setItemChecked(i, item.isVisible() && !item.isMissingOnServer());
		}
	}

	/**
	 * Click handler for cancel button.
	 * 
	 * @param view
	 *            The button that was clicked.
	 */
	public void onCancelClick(View view)
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids 2 to 5 are the ones added in CalendarContextMenuListener.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		CalendarItem calendar;
		switch (item.getItemId())
		{
			// Only offered when a server tag exists and differs from the name. The reset still
			// marks the name as changed.
			case 4:
				calendar = (CalendarItem) calendarAdapter.getItem(menuInfo.position);
				calendar.setDisplayName(calendar.getServerTag());
				calendarAdapter.notifyDataSetChanged();

				return true;

			// Only offered when an assigned color exists, so unboxing it here cannot hit null.
			case 5:
				calendar = (CalendarItem) calendarAdapter.getItem(menuInfo.position);
				calendar.setColor(calendar.getAssignedColor());
				calendarAdapter.notifyDataSetChanged();

				return true;

			// The new name is applied by RenameCalendarClickListener, and only on OK.
			case 2:
				final int position = menuInfo.position;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final CalendarItem calendarItem2 = (CalendarItem) calendarAdapter.getItem(position);
				builder.setTitle(getString(StringIds.renameCalendar));
				// Set an EditText view to get user input
				final EditText input = new EditText(this);
				input.setText(calendarItem2.getDisplayName());
				builder.setView(input);
				builder.setPositiveButton(android.R.string.ok, new RenameCalendarClickListener(this, calendarItem2, input));
				builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
				builder.show();

				return true;
			// The picker opens on the item's current color. The choice is applied by
			// ColorSelectedListener.
			case 3:
				final int position1 = menuInfo.position;
				CalendarItem calendarItem = (CalendarItem) calendarAdapter.getItem(position1);
				ColorPickerDialog cpDialog = new ColorPickerDialog(this, new ColorSelectedListener(this, calendarItem),
						getString(StringIds.colorPickerTitle), calendarItem.getColor());
				// display color picker
				cpDialog.show();

				return true;

			default:
				return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.editCalendars);

		Intent i = getIntent();

		// set the account member variable.
		this.account = (Account) i.getParcelableExtra("account");
		// we may or may not load the remote calendars..
		this.loadRemote = i.getBooleanExtra("loadremote", true);

		// Non-null only after a configuration change. The running tasks are reattached instead of
		// being started again.
		RetainedState savedData = (RetainedState) getLastNonConfigurationInstance();

		this.calendarListView = (ListView) this.findViewById(ViewIds.calendarList);

		if (savedData != null)
		{
			// restore retained instance data
			calendarAdapter = savedData.adapter;
			calendarListView.setAdapter(calendarAdapter);
			remoteCalendars = savedData.calendars;

			// restore loader
			if (savedData.localCalendarLoader != null)
			{
				localCalendarLoader = savedData.localCalendarLoader;
				// Reattaching points the task's callbacks at this instance.
				// onRetainNonConfigurationInstance cleared the old one.
				localCalendarLoader.setListener(this);
			}
			// restore loader
			if (savedData.remoteCalendarLoader != null)
			{
				remoteCalendarLoader = savedData.remoteCalendarLoader;
				remoteCalendarLoader.setListener(this);
			}
			// restore loader
			if (savedData.taskListLoader != null)
			{
				taskListLoader = savedData.taskListLoader;
				taskListLoader.setListener(this);
			}
			else if (AuthenticatorActivity.isTaskSyncEnabled(this)
					&& (savedData.localCalendarLoader != null || savedData.remoteCalendarLoader != null))
			{
				// loaded task lists are not retained, so load them again while the merge is still pending
				taskListLoader = new TaskListLoadTask(this, this);
				taskListLoader.setListener(this);
				taskListLoader.execute(this.account);
			}
			// restore uploader
			if (savedData.calendarUploader != null)
			{
				calendarUploader = savedData.calendarUploader;
				calendarUploader.setListener(this);
			}
			// restore uploader
			if (savedData.taskListUploader != null)
			{
				taskListUploader = savedData.taskListUploader;
				taskListUploader.setListener(this);
			}

		}
		else
		{
			// no save data, so start loading
			showDialog(1);

			// The local list is loaded only when loadremote is true. Otherwise
			// refreshCalendarItems builds the list from the remote calendars.
			if (loadRemote)
			{
				localCalendarLoader = new CalendarListLoadTask(this, this);
				localCalendarLoader.setListener(this);
				localCalendarLoader.execute(this.account);
			}

			// refreshCalendarItems waits for exactly these loaders, using the same sync checks.
			if (AuthenticatorActivity.isLongTermSyncEnabled(this))
			{
				remoteCalendarLoader = new CalendarInfoLoadTask(this, this);
				remoteCalendarLoader.setListener(this);
				remoteCalendarLoader.execute(this.account);
			}
			if (AuthenticatorActivity.isTaskSyncEnabled(this))
			{
				taskListLoader = new TaskListLoadTask(this, this);
				taskListLoader.setListener(this);
				taskListLoader.execute(this.account);
			}
		}

		// Create context menu
		calendarListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		calendarListView.setOnCreateContextMenuListener(new CalendarContextMenuListener(this));

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than 1 returns null.
		Dialog dialog = null;

		switch (id)
		{
			case 1:
				// Not cancelable, so it stays up until refreshCalendarItems or onLoadFailed
				// removes it.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(StringIds.loadingCalendars));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(false);
		}
		return dialog;
	}

	/**
	 * Click handler for 'OK' button.
	 * 
	 * @param view
	 *            The button clicked.
	 */
	public void onOkClick(View view)
	{
		// Set visibility and commit color changes.
		int position;

		// Copies each row's check state into the item. setVisible is only called on a real
		// difference, so visibilityChanged marks actual edits. Unset positions in the array read
		// as false.
		int adapterCount = calendarAdapter.getCount();

		SparseBooleanArray checkedItems = this.calendarListView.getCheckedItemPositions();
		for (int i = 0; i < adapterCount; i++)
		{
			CalendarItem item = (CalendarItem) calendarAdapter.getItem(i);
			position = i;
			if (item.isVisible() != checkedItems.get(position))
			{
				// visibility changed
				item.setVisible(checkedItems.get(position));
			}
		}

		// upload the changes
		if (AuthenticatorActivity.isLongTermSyncEnabled(this))
		{
			// When both sync types are enabled, both uploaders receive the same adapter.
			calendarUploader = new EventSyncTask(this, this, account);
			calendarUploader.setListener(this);
			calendarUploader.execute(calendarAdapter);
		}
		if (AuthenticatorActivity.isTaskSyncEnabled(this))
		{
			taskListUploader = new TaskSyncTask(this, this, account);
			taskListUploader.setListener(this);
			taskListUploader.execute(calendarAdapter);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		// restore details in case we don't have a local copy, e.g. after rotation
		calendarDetails = state.getBundle("calendar_details");
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Listeners are cleared so the tasks stop calling into this instance as it is destroyed.
		// The next instance sets them again in onCreate.
		RetainedState savedState = new RetainedState(this);

		// save instance data
		savedState.adapter = calendarAdapter;
		savedState.calendars = remoteCalendars;

		savedState.localCalendarLoader = localCalendarLoader;
		savedState.remoteCalendarLoader = remoteCalendarLoader;
		savedState.taskListLoader = taskListLoader;

		savedState.calendarUploader = calendarUploader;
		savedState.taskListUploader = taskListUploader;

		// disassociate listeners from the async tasks
		if (localCalendarLoader != null)
		{
			localCalendarLoader.clearListener();
		}
		if (remoteCalendarLoader != null)
		{
			remoteCalendarLoader.clearListener();
		}
		if (taskListLoader != null)
		{
			taskListLoader.clearListener();
		}
		if (calendarUploader != null)
		{
			calendarUploader.clearListener();
		}
		if (taskListUploader != null)
		{
			taskListUploader.clearListener();
		}
		return savedState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// store details in case we don't have a local copy anymore, e.g. after rotation
		outState.putBundle("calendar_details", calendarDetails);
	}
}
