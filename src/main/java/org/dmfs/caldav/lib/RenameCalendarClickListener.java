/*
 * Handles the OK button of the rename dialog built in onContextItemSelected. It copies the
 * EditText's text into the bound CalendarItem, which flags the name as changed, refreshes the list
 * and records the change on the activity.
 */
package org.dmfs.caldav.lib;

import android.content.DialogInterface;
import android.widget.EditText;

final class RenameCalendarClickListener implements DialogInterface.OnClickListener
{

    final EditCalendarsActivity activity;

    RenameCalendarClickListener(EditCalendarsActivity activity, CalendarItem calendarItem2, EditText input)
    {
        this.activity = activity;

        this.calendar = calendarItem2;
        this.input = input;
    }

    private final CalendarItem calendar;
    private final EditText input;

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The text is used as typed, so an empty entry gives an empty display name.
        this.calendar.setDisplayName(this.input.getText().toString());
        this.activity.calendarAdapter.notifyDataSetChanged();

        this.activity.changesMade = true;
    }

}
