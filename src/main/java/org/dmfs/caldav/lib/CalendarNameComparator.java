/*
 * Orders CalendarItem rows by display name, ignoring case, after refreshCalendarItems merges local
 * and remote data; both arguments must be CalendarItem instances with non-null names.
 */
package org.dmfs.caldav.lib;

import java.util.Comparator;

final class CalendarNameComparator implements Comparator<Object>
{

    final EditCalendarsActivity activity;

    CalendarNameComparator(EditCalendarsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final int compare(Object v1, Object v2)
    {
        CalendarItem calendar1 = (CalendarItem) v1;
        CalendarItem calendar2 = (CalendarItem) v2;

        return calendar1.displayName.compareToIgnoreCase(calendar2.displayName);
    }
}
