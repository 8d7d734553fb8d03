/*
 * Registers and parses the CalDAV calendar-user-address-set property; SetProperty collects the
 * href values, and getAddresses hands back that same set.
 */
package org.dmfs.dav.parser;

import java.util.Set;

/**
 * Parses the calendar-user-address-set of a principal.
 */
public class CalendarUserAddressSetProperty extends SetProperty
{
	static
	{
		register(getName(), "urn:ietf:params:xml:ns:caldav", CalendarUserAddressSetProperty.class);
	}


	public CalendarUserAddressSetProperty()
	{
		super(getName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String getName()
	{
		return "calendar-user-address-set";
	}


	public final Set getAddresses()
	{
		return getValues();
	}
}
