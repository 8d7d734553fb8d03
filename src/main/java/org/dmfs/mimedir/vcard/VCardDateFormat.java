package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions to deal with dates used by vCards.
 */
public final class VCardDateFormat
{

	/**
	 * The UTC {@link TimeZone} used for date operations.
	 */
	private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

	/**
	 * The SimpleDateFormat used for parsing the basic date format: "20080303"
	 */
	private static final SimpleDateFormat basicDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/**
	 * The SimpleDateFormat used for formatting the extended date format: "2008-03-03"
	 */
	private static final SimpleDateFormat extendedDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * A regular expression pattern that matches date values. vCards allow date values like "20080303", "2008-03-03", "200803-02" and "2008-0303".
	 */
	private static final Pattern datePattern = Pattern.compile("^((\\d{4})-?(\\d\\d)-?(\\d\\d))");

	/**
	 * Creates a string from a {@link Date} object. The resulting string contains a date value in extended format: "2008-03-15". <b>It strips off the time part!</b>
	 * 
	 * @param date
	 *            the date to format
	 * @return the formatted date
	 */
	public static String formatDate(Date date)
	{
		synchronized (extendedDateFormat)
		{
			// format the date in UTC
			extendedDateFormat.setTimeZone(utcZone);
			// The time zone is set on every call before formatting in UTC. Any instant during
			// 2008-03-15 UTC gives "2008-03-15", regardless of the local day.
			return extendedDateFormat.format(date);
		}
	}

	/**
	 * Parse a date in one of the formats vCard allows. vCards allow date values like "20080303", "2008-03-03", "200803-02" and "2008-0303". <b>It strips off the time
	 * or time-zone part!</b>
	 * 
	 * @param dateString
	 *            The date string to be parsed.
	 * @return The date represented by the date string.
	 * @throws ParseException
	 *             when the string has an invalid date format
	 */
	public static Date parseDate(String dateString) throws ParseException
	{
		Matcher matcher = datePattern.matcher(dateString);
		// The pattern is anchored and lookingAt matches only a prefix, so trailing time or zone
		// text is ignored. For example, "2008-03-03T10:00:00Z" is parsed as "20080303". Each
		// hyphen is optional on its own.
		if (!matcher.lookingAt())
		{
			throw new ParseException("invalid date format in \"" + dateString + "\"", 0);
		}
		synchronized (basicDateFormat)
		{
			basicDateFormat.setTimeZone(utcZone);
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over. For example,
			// "20081301" parses as 2009-01-01 UTC midnight.
			return basicDateFormat.parse(matcher.group(2) + matcher.group(3) + matcher.group(4));
		}
	}
}
