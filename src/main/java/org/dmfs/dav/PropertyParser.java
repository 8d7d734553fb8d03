/*
 * Copies collection properties from each response into fields of the owner client. Every supported
 * report name is added to supportedReports, a getctag value in the calendarserver namespace
 * becomes syncToken, and the current-user privilege set replaces allowedUrls.
 */
package org.dmfs.dav;

import java.util.Iterator;

import org.dmfs.dav.parser.CurrentUserPrivilegeSetProperty;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.SupportedReportSetProperty;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;

final class PropertyParser implements ResponseFilter
{
	final CardDavClient owner;


	PropertyParser(CardDavClient owner)
	{
		this.owner = owner;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		SupportedReportSetProperty supportedReportSet = (SupportedReportSetProperty) response.getProperty(
			SupportedReportSetProperty.getName(), "DAV:");
		if (supportedReportSet != null)
		{
			for (Iterator reports = supportedReportSet.getReports(); reports.hasNext(); /* empty */)
			{
				String report = (String) reports.next();
				Logger.debug("org.dmfs.dav.CardDav", "supported report: " + report);
				owner.supportedReports.add(report);
			}
		}

		DavProperty tmpProp = response.getProperty("getctag", "http://calendarserver.org/ns/");

		// Only an UnknownProperty provides text here; a ctag of any other type leaves syncToken
		// unchanged.
		if (tmpProp != null && tmpProp instanceof UnknownProperty)
		{
			owner.syncToken = ((UnknownProperty) tmpProp).getText();
			Logger.debug("org.dmfs.dav.CardDav", "getctag: " + owner.syncToken);
		}

		CurrentUserPrivilegeSetProperty privilegeSetProp = (CurrentUserPrivilegeSetProperty) response
			.getProperty(CurrentUserPrivilegeSetProperty.getName());
		if (privilegeSetProp != null)
		{

			// The set is replaced, not merged, so a later response carrying this property
			// overwrites it, possibly with null.
			owner.allowedUrls = privilegeSetProp.getPrivileges();
			if (owner.allowedUrls != null)
			{
				// This loop only logs each privilege; both returns give true, so every response
				// passes on.
				for (Iterator it = owner.allowedUrls.iterator(); it.hasNext();)
				{
					String urlStr = (String) it.next();
					Logger.debug("org.dmfs.dav.CardDav", "found privilege " + urlStr);
				}
				return true;
			}
		}
		return true;
	}
}
