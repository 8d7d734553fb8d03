package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time class that handles dates beyond the <code>time_t</code> range. For such dates the methods use <code>Calendar</code> instead of the regular
 * implementation.
 */
public final class WideRangeTime extends Time
{
	/**
	 * Uses the no-argument Time constructor and its default time zone.
	 */
	public WideRangeTime()
	{
	}


	public WideRangeTime(String timezone)
	{
		super(timezone);
	}


	/**
	 * Override that uses <code>Calendar</code> if the time is beyond the <code>time_t</code> borders.
	 */
	@Override
	public final long normalize(boolean ignoreDst)
	{
		// do not use time_t for date far in future, because 32 bits are not enough
		if (year < 2038 || year == 2038 && month == Calendar.JANUARY && monthDay < 19) // 0x7fffffff = 2147483647 = Mon Jan 19 04:14:07 UTC 2038
		{
			// use regular implementation
			return super.normalize(ignoreDst);
		}
		else
		{
			// The fields can be past the time_t range, so the instant is computed through
			// Calendar. set then fills the derived fields from it.
			long millis = toMillis(false); // calculate the milliseconds using Calendar
			set(millis); // this fills all the other fields

			return millis;
		}
	}


	/**
	 * Overridden method that parses date- and timestrings.<br/>
	 * <br/>
	 * This method uses <code>indexOf('/')</code> to look for a second date that might be added to designate the end of a range or the duration. This method does not
	 * parse this second part and it also does not throw an exception, if a second part is found.
	 */
	@Override
	public final boolean parse(String in)
	{
		// Drops anything from the first '/' on. For example, "19970101T180000Z/PT5H30M" is parsed
		// as "19970101T180000Z". The result only reflects the first part.
		int second_date = in.indexOf('/');

		return super.parse(second_date < 0 ? in : in.substring(0, second_date));
	}


	/**
	 * Overridden method that uses <code>Calendar</code> to set the fields of the Time object if the milliseconds passed are higher than
	 * <code>0x7fffffff = Mon Jan 19 04:14:07 UTC 2038</code>.
	 */
	@Override
	public final void set(long millis)
	{
		// do not use time_t for date far in future, because 32 bits are not enough
		if (millis <= 2147483647L * 1000) // 0x7fffffff = 2147483647 = Mon Jan 19 04:14:07 UTC 2038
		{
			// use regular implementation
			super.set(millis);
		}
		else
		{
			// Fields are filled in this object's own time zone, not UTC.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));

			calendar.setTimeInMillis(millis);

			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			monthDay = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			// Time counts week days from 0 (Sunday) and year days from 0, Calendar from 1.
			weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			yearDay = calendar.get(Calendar.DAY_OF_YEAR) - 1;
		}
	}


	/**
	 * Overridden method that uses <code>Calendar</code> to convert the time to the new timezone if the date is beyond <code>time_t</code> borders.
	 */
	@Override
	public final void switchTimezone(String timezone)
	{
		if (year < 2038 || year == 2038 && month == Calendar.JANUARY && monthDay < 19)
		{
			// use regular implementation
			super.switchTimezone(timezone);
		}
		else
		{
			// do not use time_t for date far in future, because 32 bits are not enough
			long millis = toMillis(false); // gets milliseconds using Calendar
			// The order matters. The instant is taken in the old zone first, then the zone
			// changes, and set recomputes the fields in the new zone.
			this.timezone = timezone; // set the new timezone
			set(millis); // get the right values from milliseconds
		}
	}


	/**
	 * Overridden method that uses <code>Calendar</code> if the object is initialized with values beyond the <code>time_t</code> borders.
	 */
	@Override
	public final long toMillis(boolean ignoreDST)
	{
		// This checks the local date fields, not the UTC instant. It is the exact opposite of the
		// condition in normalize and switchTimezone.
		if (year >= 2038 && (year != 2038 || month != Calendar.JANUARY || monthDay >= 19)) // 0x7fffffff = 2147483647 = Mon Jan 19
		// 04:14:07 UTC 2038
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			// Lenient mode lets out-of-range fields roll over. For example, monthDay 32 in January
			// gives February 1, which normalize relies on.
			calendar.setLenient(true);
			calendar.set(year, month, monthDay, hour, minute, second);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}

		return super.toMillis(ignoreDST);
	}
}
