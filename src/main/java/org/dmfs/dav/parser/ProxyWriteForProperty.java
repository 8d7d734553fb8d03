/*
 * Registers and parses the calendarserver.org calendar-proxy-write-for property of a principal;
 * SetProperty collects the hrefs, which getHrefs returns.
 */
package org.dmfs.dav.parser;

import java.util.Set;

/**
 * Parses the calendar-proxy-write-for property of a principal.
 */
public class ProxyWriteForProperty extends SetProperty
{
	static
	{
		register(getName(), "http://calendarserver.org/ns/", ProxyWriteForProperty.class);
	}


	public ProxyWriteForProperty()
	{
		super(getName(), "http://calendarserver.org/ns/");
	}


	public static String getName()
	{
		return "calendar-proxy-write-for";
	}


	public final Set getHrefs()
	{
		return getValues();
	}
}
