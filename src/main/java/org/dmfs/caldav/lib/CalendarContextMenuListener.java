/*
 * Builds the long-press menu for a row of the calendar list. The item ids added here are the ones
 * EditCalendarsActivity.onContextItemSelected handles: 2 rename, 3 change color, 4 reset name, 5
 * reset color.
 */
package org.dmfs.caldav.lib;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

final class CalendarContextMenuListener implements View.OnCreateContextMenuListener
{

    final EditCalendarsActivity activity;

    CalendarContextMenuListener(EditCalendarsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(0, 2, 0, this.activity.getString(StringIds.renameCalendar));
        menu.add(0, 3, 0, this.activity.getString(StringIds.menuChangeColor));

        // The cast assumes the menu was opened on an AdapterView row, so info.position indexes
        // calendarAdapter directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CalendarItem calendar = (CalendarItem) this.activity.calendarAdapter.getItem(info.position);

        // Reset name is offered only when a server tag exists and differs from the current name,
        // e.g. tag "Work" with name "Job".
        if (calendar.getServerTag() != null && !calendar.getServerTag().equals(calendar.getDisplayName()))
        {
            menu.add(0, 4, 0, this.activity.getString(StringIds.menuResetName));
        }

        // The assigned color is unboxed for the comparison, so reset color appears only when one
        // is assigned and it differs from the current color.
        if (calendar.getAssignedColor() != null && calendar.getColor() != calendar.getAssignedColor())
        {
            menu.add(0, 5, 0, this.activity.getString(StringIds.menuResetColor));
        }
    }
}
