/*
 * Receives the color chosen in the ColorPickerDialog and stores it on the CalendarItem bound at
 * construction, which flags the color as changed. It then redraws the list and sets the activity's
 * changesMade.
 */
package org.dmfs.caldav.lib;

import org.dmfs.dialogtoolbox.colorpicker.ColorSelectionListener;

final class ColorSelectedListener implements ColorSelectionListener
{

    final EditCalendarsActivity activity;

    ColorSelectedListener(EditCalendarsActivity activity, CalendarItem calendarItem)
    {
        this.activity = activity;
        this.calendar = calendarItem;
    }

    private final CalendarItem calendar;

    @Override
    public final void onColorSelected(int color)
    {
        this.calendar.setColor(color);
        this.activity.calendarAdapter.notifyDataSetChanged();

        this.activity.changesMade = true;
    }

}
