/*
 * Parses the calendar-data property of each DAV response into a VCalendar and caches it in the
 * owner's prefetchedCalendarsMap, keyed by the response href. It keeps a single ContentLineReader
 * on the owner and feeds it each response's text in turn. Each parsed calendar is named with the
 * unquoted getetag value. Responses rejected by the first check are left as they are. Every other
 * response is recycled, whether parsing worked or not.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.error.InvalidLineException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.util.CodecUtils;

/**
 * Handles calendar data responses.
 * 
 * 
 */
final class CalendarDataHandler implements ResponseFilter
{

	final CalDavClient owner;


	CalendarDataHandler(CalDavClient calDavClient)
	{
		owner = calDavClient;
	}


	@Override
	public boolean accept(DavResponse response)
	{
		// check for calendar data

		try
		{
			UnknownProperty data = (UnknownProperty) response.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav");
			UnknownProperty etag = (UnknownProperty) response.getProperty("getetag");

			// && binds tighter than ||, so the status test reads "neither 200 nor 0": an etag with
			// status 404 skips the response, status 0 lets it through. Hrefs ending in "/" are
			// collections and are skipped as well.
			if (etag == null || data == null || data.isEmpty() || etag.getStatus() != 200 && etag.getStatus() != 0
				|| response.getHref().toString().endsWith("/"))
			{
				// nothing to parse, the response is not recycled in this case
				return true;
			}

			ByteArrayInputStream is = new ByteArrayInputStream(data.getText().getBytes());

			// The reader is created on first use and then reused, so later responses only swap its
			// input stream.
			if (owner.icalParser == null)
			{
				this.owner.icalParser = new ContentLineReader(is, "UTF-8", 31);
			}
			else
			{
				this.owner.icalParser.setInputStream(is);
			}
			VCalendar calendar = null;

			try
			{
				// A parse error is printed and leaves calendar null, so nothing is cached for this
				// href.
				calendar = (VCalendar) ComponentFactory.createComponent(this.owner.icalParser, 95);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (InvalidLineException e)
			{
				e.printStackTrace();
			}

			if (calendar != null)
			{
				String uid = etag.getText();
				if (!TextUtils.isEmpty(uid))
				{
					calendar.setCalendarName(CodecUtils.unquote(uid));
				}
				this.owner.prefetchedCalendarsMap.put(response.getHref().toString(), calendar);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// recycle the response
		response.recycle();
		return true;
	}
}
