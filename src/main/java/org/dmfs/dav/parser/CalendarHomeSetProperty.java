/*
 * Registers and parses the CalDAV calendar-home-set property of a principal; SetProperty collects
 * the hrefs, which getHomeSets returns.
 */
package org.dmfs.dav.parser;

import java.util.Set;

/**
 * Parses the calendar-home-set of a principal.
 */
public class CalendarHomeSetProperty extends SetProperty
{
	/**
	 * Registration runs once, when the class is loaded.
	 */
	static
	{
		register(getName(), "urn:ietf:params:xml:ns:caldav", CalendarHomeSetProperty.class);
	}


	public CalendarHomeSetProperty()
	{
		super(getName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String getName()
	{
		return "calendar-home-set";
	}


	public final Set getHomeSets()
	{
		return getValues();
	}
}
