/*
 * Collects the children of a DAV: resourcetype element as strings, tracking its position as 0
 * outside, 1 inside resourcetype, and 2 inside one child type. Any element nested inside a child
 * type throws.
 */
package org.dmfs.dav.parser;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the DAV resource type of a dav resource and makes the resource types available.
 */
public class ResourceTypeProperty extends DavProperty
{

	static
	{
		register(getName(), "DAV:", ResourceTypeProperty.class);
	}

	private int state = 0;
	private Set privileges = new HashSet();


	public ResourceTypeProperty()
	{
		super(getName());
	}


	public static String getName()
	{
		return "resourcetype";
	}


	public final void handleEndTag(String uri, String name) throws SAXException
	{
		switch (state)
		{
			case 1:
				if (uri.equals("DAV:") && name.equalsIgnoreCase(getName()))
				{
					state = 0;
				}
				break;

			case 2:
				// Any end tag closes the single child level, whatever its name.
				state = 1;
				break;

			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");
		}
	}


	public final void handleStartTag(String uri, String name, Attributes attributes)
		throws SAXException
	{
		switch (state)
		{
			case 2:
				throw new SAXException("unxecpected child node of privilege");

			case 0:
				if (uri.equals("DAV:") && name.equalsIgnoreCase(getName()))
				{
					state = 1;
				}
				break;

			case 1:
				// Each entry is the namespace, a colon, then the lowercased name. So a collection
				// element in DAV: becomes "DAV::collection", and hasPrivilege must be given
				// exactly that form.
				privileges.add(uri + ":" + name.toLowerCase());
				state = 2;
			break;

		}
	}


	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (ResourceTypeProperty.class.isInstance(p))
		{
			// Merges rather than replaces, so the types from both objects are kept.
			privileges.addAll(((ResourceTypeProperty) p).privileges);
		}
	}


	public final void handleText(char[] ch, int start, int length)
	{
		// unused
	}


	public final Set getPrivileges()
	{
		return privileges;
	}


	public final boolean hasPrivilege(String privilege)
	{
		return privileges.contains(privilege);
	}
}
