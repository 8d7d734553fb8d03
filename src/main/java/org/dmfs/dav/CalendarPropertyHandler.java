/*
 * Copies collection properties from a DAV response onto the owning CalDavClient. Supported report
 * names go to supportedReports and supported calendar components to filterUrls. It also stores
 * getctag, displayname, sync-token, calendar color and current-user privileges in owner fields.
 * Each property is optional: an absent one leaves its owner field unchanged, so values build up
 * across responses. Every path returns true, and no response is recycled here.
 */
package org.dmfs.dav;

import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.parser.CurrentUserPrivilegeSetProperty;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.SupportedCalendarComponentSetProperty;
import org.dmfs.dav.parser.SupportedReportSetProperty;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;

/**
 * Handles properties like supported-report-set, supported-component-set-...
 * 
 * 
 */
final class CalendarPropertyHandler implements ResponseFilter
{

	final CalDavClient owner;


	CalendarPropertyHandler(CalDavClient cal)
	{
		owner = cal;
	}


	@Override
	public boolean accept(DavResponse response)
	{

		SupportedReportSetProperty supportedReportSetProperty = (SupportedReportSetProperty) response
			.getProperty(SupportedReportSetProperty.getName(), "DAV:");
		if (supportedReportSetProperty != null)
		{
			Iterator<String> it = supportedReportSetProperty.getReports();
			while (it.hasNext())
			{
				String report = it.next();
				Logger.debug("org.dmfs.dav.CalDav", "supported report: " + report);
				// Each supported report name is added to owner.supportedReports.
				owner.supportedReports.add(report);
			}
		}

		SupportedCalendarComponentSetProperty supportedCalendarComponentSetProperty = (SupportedCalendarComponentSetProperty) response
			.getProperty(SupportedCalendarComponentSetProperty.getName(), "urn:ietf:params:xml:ns:caldav");
		if (supportedCalendarComponentSetProperty != null)
		{
			// getComponents is cast unchecked to Set<String>, so a non-String element would fail
			// inside the loop.
			for (String component : (Set<String>) supportedCalendarComponentSetProperty.getComponents())
			{
				Logger.debug("org.dmfs.dav.CalDav", "supported component: " + component);
				owner.filterUrls.add(component);
			}
		}

		DavProperty ctag = response.getProperty("getctag", "http://calendarserver.org/ns/");
		// The ctag is taken whatever its status, unlike the sync-token below.
		if (ctag != null && ctag instanceof UnknownProperty)
		{
			this.owner.ctag = ((UnknownProperty) ctag).getText();
			Logger.debug("org.dmfs.dav.CalDav", "getctag: " + this.owner.ctag);
		}
		// The displayname text is stored in owner.etag and replaces any earlier value.
		UnknownProperty etag = (UnknownProperty) response.getProperty("displayname");
		if (etag != null)
		{
			this.owner.etag = etag.getText();
		}
		DavProperty syncToken = response.getProperty("sync-token");
		// Only a sync-token with status 200 is stored; for example, a 404 leaves owner.syncToken
		// as it was.
		if (syncToken != null && syncToken instanceof UnknownProperty && syncToken.getStatus() == 200)
		{
			this.owner.syncToken = ((UnknownProperty) syncToken).getText();
			Logger.debug("org.dmfs.dav.CalDav", "sync-token: " + this.owner.syncToken);
		}

		UnknownProperty color = (UnknownProperty) response.getProperty("calendar-color", "http://apple.com/ns/ical/");

		if (color != null)
		{
			Logger.debug("org.dmfs.dav.CalDav", "calendar color " + color.getText());
			// The raw color text is converted by CalDavClient.parseColor, and the result is stored
			// in owner.revision.
			this.owner.revision = CalDavClient.parseColor(color.getText());
		}
		CurrentUserPrivilegeSetProperty cups = (CurrentUserPrivilegeSetProperty) response.getProperty(CurrentUserPrivilegeSetProperty.getName());
		if (cups != null)
		{
			// allowedNames is replaced even if getPrivileges returns null; the logging loop runs
			// only for a non-null set.
			this.owner.allowedNames = cups.getPrivileges();
			if (this.owner.allowedNames != null)
			{
				Iterator iterator = this.owner.allowedNames.iterator();
				while (iterator.hasNext())
				{
					Logger.debug("org.dmfs.dav.CalDav", "found privilege " + (String) iterator.next());
				}
				return true;
			}
		}
		return true;
	}
}
