/*
 * Gives the same case-insensitive ordering, used when only remote calendars are listed; it reads
 * the displayName field directly, so "abc" sorts before "Abd".
 */
package org.dmfs.caldav.lib;

import java.util.Comparator;

final class CalendarNameSortComparator implements Comparator<Object>
{

    final EditCalendarsActivity activity;

    CalendarNameSortComparator(EditCalendarsActivity activity)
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
