/*
 * Wraps a property that holds a comma-separated list of date-times and converts it to and from a
 * List of android Time objects. When built from Times, it formats them all in UTC and drops any
 * TZID. When built from a parsed property, getTimes parses lazily and caches the list, using the
 * property's TZID unless the value is a date. formatTimes and parseTimes are static and also work
 * on their own.
 */
package org.dmfs.mimedir.icalendar;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

public class DateTimeListEntity extends VCalendarEntity
{

	/**
	 * Null until the Times constructor sets it or the first getTimes call fills it.
	 */
	private List times = null;

	public DateTimeListEntity(String name, String group, ArrayList pTimes)
	{
		super(new MimeDirProperty(name, group));
		try
		{
			times = pTimes;
			// remove TZID from the property
			property.removeParameter("TZID");
			// formatTimes switches the passed Time objects in place, so the caller's non-all-day
			// times end up in UTC.
			property.setValue(formatTimes(pTimes, Time.TIMEZONE_UTC));
		}
		catch (ValueException e)
		{
			e.printStackTrace();
		}
	}


	public DateTimeListEntity(MimeDirProperty pProperty)
	{
		super(pProperty);
	}


	public static String formatTimes(List pTimes, String pProposedTimezone)
	{
		List li = new ArrayList();

		if (pProposedTimezone == null)
		{
			pProposedTimezone = Time.TIMEZONE_UTC;
		}

		for (Iterator i = pTimes.iterator(); i.hasNext();)
		{
			Time time = (Time) i.next();

			try
			{
				// Each Time is switched in place: an all-day time goes to UTC and any other time
				// goes to the proposed zone; switchTimezone changes the caller's object.
				if (time.allDay && !Time.TIMEZONE_UTC.equals(time.timezone))
				{
					time.switchTimezone(Time.TIMEZONE_UTC);
				}
				else if (!time.allDay)
				{
					time.switchTimezone(pProposedTimezone);
				}
				String reminder = time.format2445();
				li.add(reminder);
			}
			catch (Exception e)
			{
				// Any failure is rethrown unchecked, with the all-day flag and date fields in the
				// message.
				throw new IllegalArgumentException(CodecUtils.join(" ", new String[] { "couldn't serialize date:", Boolean.toString(time.allDay),
					Integer.toString(time.year), Integer.toString(time.month), Integer.toString(time.monthDay), Integer.toString(time.hour),
					Integer.toString(time.minute), Integer.toString(time.second) }), e);
			}
		}
		// Example: two UTC times give 20110516T000000Z,20110517T000000Z.
		return TextUtils.join(",", li);
	}


	public static List parseTimes(String pTimes, String pDefaultTimezone)
	{
		List r = new ArrayList();
		if (!TextUtils.isEmpty(pTimes))
		{
			/*
			 * some iCALENDER exports prepend the list of times with an offset and a time zone ID.
			 * 
			 * Example: 30:TZID;20110516T000000,2011....
			 * 
			 * The offset prefix is removed here, a time zone ID is handled below.
			 */
			String tmpVal = pTimes.startsWith("00:") || pTimes.startsWith("30:") ? pTimes.substring(3) : pTimes;

			// fallback to default timzone if necessary
			String timezoneId = pDefaultTimezone;
			// The zone is chosen in this order: a ';' prefix in the value, then the caller's zone,
			// then the device default.
			if (timezoneId == null)
			{
				timezoneId = TimeZone.getDefault().getID();
			}
			// check if the time list is prepended by a timezone identifier
			int idx = tmpVal.indexOf(';');
			// idx > 0 means a leading ';' is not taken as an empty zone ID; for example,
			// Europe/Berlin;20110516T000000 yields that zone and one time.
			if (idx > 0)
			{
				timezoneId = tmpVal.substring(0, idx);
				tmpVal = tmpVal.substring(idx + 1);
			}
			// parse time list (collection)
			List li = CodecUtils.splitUnescaped(tmpVal, ",");

			try
			{
				for (Iterator it = li.iterator(); it.hasNext();)
				{
					String value = (String) it.next();
					if (value.contains("-"))
					{
						value = value.replace("-", "");
					}
					// strip the Z from date values
					if (value.length() == 9 && value.charAt(8) == 'Z')
					{
						value = value.substring(0, 8);
					}

					Time time = new WideRangeTime(timezoneId);
					time.parse(value);

					if (time.allDay && time.timezone != Time.TIMEZONE_UTC)
					{
						time.timezone = Time.TIMEZONE_UTC;
					}
					r.add(time);
				}
			}
			catch (Exception e)
			{
				// The message shows the value after the offset prefix and zone prefix have been
				// stripped.
				throw new IllegalArgumentException("could not parse datetime list '" + tmpVal + "'", e);
			}
		}

		return r;
	}


	public final List getTimes() throws DecodeException, MissingValueException 
	{
		if (times == null)
		{
			String tmpVal, timezoneId;

			timezoneId = TimeZone.getDefault().getID();

			// Uses the same TZID rule as DateTimeEntity.getTime; without a TZID the default zone
			// is passed, and a ';' prefix in the value can still override it.
			if (property.hasParameter("TZID") && !property.hasParameterValue("VALUE", "DATE"))
			{
				tmpVal = property.getParameter("TZID");
				timezoneId = ICalTimezones.toTimezoneId(tmpVal);
			}

			times = parseTimes(property.getValue(), timezoneId);
		}
		return times;
	}
}
