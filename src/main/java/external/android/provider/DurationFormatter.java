package external.android.provider;

import java.text.ParseException;

/**
 * Parses and formats durations in the RFC 5545 DURATION form, e.g. "-PT15M", "P1D" or "P2W". A day counts as 24 hours. Parsing
 * also takes the form of the calendar provider, which leaves out the "T", e.g. "P3600S".
 */
public final class DurationFormatter
{
	private final static long SECOND = 1000L;
	private final static long MINUTE = 60 * SECOND;
	private final static long HOUR = 60 * MINUTE;
	private final static long DAY = 24 * HOUR;
	private final static long WEEK = 7 * DAY;

	private long millis = 0;


	/**
	 * Parses the given duration.
	 * 
	 * @param duration
	 *            a duration like "-PT15M" or "P1DT12H".
	 * @throws ParseException
	 *             if the value is not a valid duration.
	 */
	public void parse(String duration) throws ParseException
	{
		if (duration == null)
		{
			throw new ParseException("no duration", 0);
		}
		String value = duration.trim().toUpperCase();
		int pos = 0;
		int sign = 1;
		if (value.startsWith("-") || value.startsWith("+"))
		{
			sign = value.charAt(0) == '-' ? -1 : 1;
			pos++;
		}
		if (pos >= value.length() || value.charAt(pos) != 'P')
		{
			throw new ParseException("invalid duration " + duration, pos);
		}
		pos++;

		long result = 0;
		boolean time = false;
		boolean any = false;
		int number = -1;
		for (; pos < value.length(); pos++)
		{
			char c = value.charAt(pos);
			if (c >= '0' && c <= '9')
			{
				number = (number < 0 ? 0 : number * 10) + (c - '0');
				continue;
			}
			if (c == 'T' && number < 0 && !time)
			{
				time = true;
				continue;
			}
			if (number < 0)
			{
				throw new ParseException("invalid duration " + duration, pos);
			}
			if (c == 'W' && !time)
			{
				result += number * WEEK;
			}
			else if (c == 'D' && !time)
			{
				result += number * DAY;
			}
			else if (c == 'H')
			{
				result += number * HOUR;
			}
			else if (c == 'M')
			{
				result += number * MINUTE;
			}
			else if (c == 'S')
			{
				result += number * SECOND;
			}
			else
			{
				throw new ParseException("invalid duration " + duration, pos);
			}
			number = -1;
			any = true;
		}
		if (!any || number >= 0)
		{
			throw new ParseException("invalid duration " + duration, pos);
		}
		millis = sign * result;
	}


	public long getMillis()
	{
		return millis;
	}


	public void setMillis(long millis)
	{
		this.millis = millis;
	}


	/**
	 * Returns the duration in the RFC 5545 form. Whole weeks are written as weeks, anything else as days and time.
	 */
	@Override
	public String toString()
	{
		long rest = Math.abs(millis) / SECOND;
		StringBuilder result = new StringBuilder(millis < 0 ? "-P" : "P");
		if (rest == 0)
		{
			return result.append("T0S").toString();
		}
		if (rest % (WEEK / SECOND) == 0)
		{
			return result.append(rest / (WEEK / SECOND)).append('W').toString();
		}
		long days = rest / (DAY / SECOND);
		long hours = rest % (DAY / SECOND) / 3600;
		long minutes = rest % 3600 / 60;
		long seconds = rest % 60;
		if (days > 0)
		{
			result.append(days).append('D');
		}
		if (hours > 0 || minutes > 0 || seconds > 0)
		{
			result.append('T');
			if (hours > 0)
			{
				result.append(hours).append('H');
			}
			if (minutes > 0)
			{
				result.append(minutes).append('M');
			}
			if (seconds > 0)
			{
				result.append(seconds).append('S');
			}
		}
		return result.toString();
	}
}
