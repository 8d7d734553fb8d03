/*
 * Collects discovery data from DAV responses into sets supplied by the caller. Calendar-home-set
 * hrefs always go into homeSets. Hrefs from calendar-proxy-read-for and calendar-proxy-write-for
 * go into proxyHrefs, and the calendar-user-address-set goes to the owning client, but only when
 * depth is positive. Passing depth 0 therefore collects home sets without following proxies. Every
 * response is accepted.
 */
package org.dmfs.dav;

import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.parser.CalendarHomeSetProperty;
import org.dmfs.dav.parser.CalendarUserAddressSetProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ProxyReadForProperty;
import org.dmfs.dav.parser.ProxyWriteForProperty;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.log.Logger;

/**
 * Handles properties like calendar-proxy-read-for.
 * 
 * 
 */
final class ProxyPropertyHandler implements ResponseFilter
{
	private final Set proxyHrefs;
	private final int depth;
	private final Set homeSets;
	final CalDavClient owner;


	ProxyPropertyHandler(CalDavClient owner, Set homeSets, int depth, Set proxyHrefs)
	{
		this.owner = owner;
		this.homeSets = homeSets;
		this.depth = depth;
		this.proxyHrefs = proxyHrefs;
	}


	@Override
	public boolean accept(DavResponse response)
	{

		CalendarHomeSetProperty homeSetProperty = (CalendarHomeSetProperty) response.getProperty(CalendarHomeSetProperty.getName(),
			"urn:ietf:params:xml:ns:caldav");
		if (homeSetProperty != null)
		{
			// Home sets are collected at any depth, unlike the proxy and address data below.
			homeSets.addAll(homeSetProperty.getHomeSets());
		}

		ProxyReadForProperty readProxy = (ProxyReadForProperty) response.getProperty(ProxyReadForProperty.getName(), "http://calendarserver.org/ns/");
		if (depth > 0 && readProxy != null)
		{
			for (String href : (Set<String>) readProxy.getHrefs())
			{
				// A failure on one href is logged and the loop moves on to the next one.
				try
				{
					// Example: "/caldav//users/jdoe/" becomes "/caldav/users/jdoe/"; other hrefs
					// are kept as they are.
					if (href.startsWith("/caldav//users/"))
					{
						// remove the double slash from the path
						href = href.replace("/caldav//users/", "/caldav/users/");
					}

					Logger.verbose("org.dmfs.dav.CalDav", "found calendar-proxy-read-for: '" + href + "'");
					proxyHrefs.add(href);
				}
				catch (Exception e)
				{
					// ignore anything broken
					Logger.verbose("org.dmfs.dav.CalDav", "error during calendar-proxy-read-for scan");
					e.printStackTrace();
				}
			}
		}

		ProxyWriteForProperty writeProxy = (ProxyWriteForProperty) response.getProperty(ProxyWriteForProperty.getName(), "http://calendarserver.org/ns/");
		// Write proxies follow the same rules as read proxies and go into the same set, so an href
		// listed under both is stored only once.
		if (depth > 0 && writeProxy != null)
		{
			for (String href : (Set<String>) writeProxy.getHrefs())
			{
				try
				{
					if (href.startsWith("/caldav//users/"))
					{
						// remove the double slash from the path
						href = href.replace("/caldav//users/", "/caldav/users/");
					}

					Logger.verbose("org.dmfs.dav.CalDav", "found calendar-proxy-write-for: '" + href + "'");
					proxyHrefs.add(href);
				}
				catch (Exception e)
				{
					// ignore anything broken
					Logger.verbose("org.dmfs.dav.CalDav", "error during calendar-proxy-write-for scan");
					e.printStackTrace();
				}
			}
		}

		CalendarUserAddressSetProperty cuas = (CalendarUserAddressSetProperty) response.getProperty(CalendarUserAddressSetProperty.getName(),
			"urn:ietf:params:xml:ns:caldav");
		// calendarUrls is set only while it is null. The first response that carries a non-null
		// address set wins, and later ones are ignored.
		if (this.owner.calendarUrls == null && depth > 0 && cuas != null)
		{
			this.owner.calendarUrls = cuas.getAddresses();
			if (this.owner.calendarUrls != null)
			{
				Iterator iterator = this.owner.calendarUrls.iterator();
				while (iterator.hasNext())
				{
					Logger.verbose("org.dmfs.dav.CalDav", "found calendar user address " + (String) iterator.next());
				}
				return true;
			}
		}
		return true;
	}
}
