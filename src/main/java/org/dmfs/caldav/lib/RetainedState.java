/*
 * Carries EditCalendarsActivity's adapter, remote calendars and running loaders and uploaders
 * across a configuration change. onRetainNonConfigurationInstance fills it and detaches each
 * task's listener, and the next onCreate reattaches them to the new instance.
 */
package org.dmfs.caldav.lib;

import org.dmfs.entities.CalendarEntity;

final class RetainedState
{
    public CalendarListAdapter adapter;
    public CalendarEntity[] calendars;
    public CalendarListLoadTask localCalendarLoader;
    public CalendarInfoLoadTask remoteCalendarLoader;
    public TaskListLoadTask taskListLoader;

    public EventSyncTask calendarUploader;
    public TaskSyncTask taskListUploader;
    final EditCalendarsActivity activity;

    RetainedState(EditCalendarsActivity activity)
    {
        this.activity = activity;
        adapter = null;
        calendars = null;
    }
}
