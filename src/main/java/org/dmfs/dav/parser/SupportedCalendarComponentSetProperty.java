/*
 * Collects the name attribute of each CalDAV comp element inside supported-calendar-component-set,
 * tracking its position as 0 outside, 1 inside the set, and 2 inside a comp. Elements nested in a
 * comp and non-comp children of the set are ignored rather than rejected, so unlike the sibling
 * parsers, handleStartTag never throws.
 */
package org.dmfs.dav.parser;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the supported calendar component set of a dav resource.
 */
public class SupportedCalendarComponentSetProperty extends DavProperty
{

	static
	{
		register(getName(), "urn:ietf:params:xml:ns:caldav",
			SupportedCalendarComponentSetProperty.class);
	}

	private int state = 0;
	private Set components = new HashSet();


	public SupportedCalendarComponentSetProperty()
	{
		super(getName(), "urn:ietf:params:xml:ns:caldav");
	}


	public static String getName()
	{
		return "supported-calendar-component-set";
	}


	public final void handleEndTag(String uri, String name) throws SAXException
	{
		switch (state)
		{
			case 2:
				if (uri.equals("urn:ietf:params:xml:ns:caldav")
					&& name.equalsIgnoreCase("comp"))
				{
					// Only the comp end tag leaves state 2, so the closing tags of elements nested
					// inside a comp are skipped here.
					state = 1;
				}
				break;

			case 1:
				if (uri.equals("urn:ietf:params:xml:ns:caldav")
					&& name.equalsIgnoreCase(getName()))
				{
					state = 0;
				}
				break;

			case 0:
				throw new SAXException(
					"Got closing tag after all tags were closed!");
		}
	}


	public final void handleStartTag(String uri, String name,
		Attributes attributes)
	{
		switch (state)
		{
			case 1:
				if (uri.equals("urn:ietf:params:xml:ns:caldav")
					&& name.equalsIgnoreCase("comp"))
				{
					state = 2;
					// getValue yields null when the name attribute is missing, and HashSet accepts
					// that null, so getComponents may contain it.
					components.add(attributes.getValue("name"));
				}
				break;

			case 0:
				if (uri.equals("urn:ietf:params:xml:ns:caldav")
					&& name.equalsIgnoreCase(getName()))
				{
					state = 1;
				}
				break;

			case 2:
				break;
		}
	}


	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (SupportedCalendarComponentSetProperty.class.isInstance(p))
		{
			// Merges into the existing components instead of replacing them.
			components.addAll(((SupportedCalendarComponentSetProperty) p).components);
		}
	}


	public final void handleText(char[] ch, int start, int length)
	{
		// unused
	}


	public final Set getComponents()
	{
		return components;
	}

}
