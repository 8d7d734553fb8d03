package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Maps the TZIDs of iCalendar files to time zone ids of the system. Ids the system knows are used as they are. Other ids are matched by the offsets of
 * the VTIMEZONE that defined them, see {@link #add(String, long, long, boolean, boolean)}.
 */
public final class ICalTimezones
{
	/**
	 * The system time zone ids.
	 */
	private final static Set<String> systemIds = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

	/**
	 * Maps TZIDs to the system ids found for them.
	 */
	private final static Map<String, String> timezoneIds = new HashMap<String, String>();


	private ICalTimezones()
	{
	}


	/**
	 * Adds the definition of a time zone.
	 * 
	 * @param tzid
	 *            The TZID of the VTIMEZONE.
	 * @param standardOffset
	 *            The offset of the standard time in milliseconds.
	 * @param daylightOffset
	 *            The offset of the daylight saving time in milliseconds.
	 * @param needsDst
	 *            <code>true</code> if the time zone has daylight saving time.
	 * @param standardFirstHalf
	 *            <code>true</code> if standard time starts in the first half of the year (southern hemisphere).
	 */
	public static void add(String tzid, long standardOffset, long daylightOffset, boolean needsDst, boolean standardFirstHalf)
	{
		if (tzid == null || systemIds.contains(tzid))
		{
			return;
		}

		String known = knownSuffix(tzid);
		if (known == null)
		{
			known = findByOffsets(standardOffset, daylightOffset, needsDst, standardFirstHalf);
		}

		if (known != null)
		{
			synchronized (timezoneIds)
			{
				timezoneIds.put(tzid, known);
			}
		}
	}


	/**
	 * Returns the system time zone id for a TZID.
	 * 
	 * @param tzid
	 *            The value of a TZID parameter.
	 * @return A system time zone id, or <code>tzid</code> if none is known for it.
	 */
	public static String toTimezoneId(String tzid)
	{
		if (tzid == null || systemIds.contains(tzid))
		{
			return tzid;
		}

		String result;
		synchronized (timezoneIds)
		{
			result = timezoneIds.get(tzid);
		}

		if (result == null)
		{
			result = knownSuffix(tzid);
		}
		return result == null ? tzid : result;
	}


	/**
	 * Returns the known id at the end of a TZID like "/mozilla.org/20050126_1/Europe/Berlin", or <code>null</code>.
	 */
	private static String knownSuffix(String tzid)
	{
		for (int i = tzid.indexOf('/'); i >= 0; i = tzid.indexOf('/', i + 1))
		{
			if (systemIds.contains(tzid.substring(i + 1)))
			{
				return tzid.substring(i + 1);
			}
		}
		return null;
	}


	/**
	 * Returns the first system time zone with the given offsets, or <code>null</code>.
	 */
	private static String findByOffsets(long standardOffset, long daylightOffset, boolean needsDst, boolean standardFirstHalf)
	{
		String[] ids = TimeZone.getAvailableIDs((int) standardOffset);
		Calendar january = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		january.set(Calendar.MONTH, Calendar.JANUARY);
		january.set(Calendar.DAY_OF_MONTH, 15);

		for (String id : ids)
		{
			TimeZone zone = TimeZone.getTimeZone(id);
			if (zone.useDaylightTime() != needsDst)
			{
				continue;
			}

			if (!needsDst
				|| zone.getDSTSavings() == daylightOffset - standardOffset && zone.inDaylightTime(january.getTime()) == standardFirstHalf)
			{
				return id;
			}
		}
		return null;
	}
}
