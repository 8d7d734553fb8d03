/*
 * Registers and parses the calendarserver.org calendar-proxy-read-for property of a principal;
 * SetProperty collects the hrefs, which getHrefs returns.
 */
package org.dmfs.dav.parser;

import java.util.Set;

/**
 * Parses the calendar-proxy-read-for property of a principal.
 */
public class ProxyReadForProperty extends SetProperty
{
	static
	{
		register(getName(), "http://calendarserver.org/ns/", ProxyReadForProperty.class);
	}


	public ProxyReadForProperty()
	{
		super(getName(), "http://calendarserver.org/ns/");
	}


	public static String getName()
	{
		return "calendar-proxy-read-for";
	}


	public final Set getHrefs()
	{
		return getValues();
	}
}
