package org.dmfs.dav.caldav;

import android.text.format.Time;

import java.io.IOException;

import org.dmfs.xml.ResourceException;

/**
 * A <code>&lt;time-range /&gt;</code> CalDav element.
 * 
 */
public final class TimeRange extends CalDavElement
{
	/**
	 * Creates an new <code>&lt;time-range /&gt;</code> element. The start and end time are switched to UTC and formatted according to RFC 2445. If a
	 * <code>null</code> parameter value is found the respective parameter is ignored.
	 * 
	 * @param start
	 *            The start time
	 * @param end
	 *            The end time
	 * @throws IOException
	 * @throws ResourceException
	 */
	public TimeRange(Time start, Time end) throws IOException, ResourceException
	{
		// A null start or end leaves that attribute out, which gives a range that is open on that
		// side.
		super("time-range");

		// switchTimezone changes the passed Time in place, so the caller's object is in UTC after
		// this constructor runs.
		if (start != null)
		{
			// switch to UTC

			start.switchTimezone(Time.TIMEZONE_UTC);
			// The time is in UTC at this point, so format2445 yields the UTC form with a trailing
			// "Z".
			setAttribute("start", start.format2445());
		}

		if (end != null)
		{
			// switch to UTC

			end.switchTimezone(Time.TIMEZONE_UTC);
			setAttribute("end", end.format2445());
		}
	}

}
