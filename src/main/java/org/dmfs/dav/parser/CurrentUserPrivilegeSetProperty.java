/*
 * Collects the privilege names inside a DAV current-user-privilege-set property as SAX events
 * arrive. A four-level state tracks how deep the parser is, and each element directly inside a
 * privilege element adds one lowercased name. Text is ignored. copyFrom merges the privileges of
 * another instance into this one.
 */
package org.dmfs.dav.parser;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the privileges the current user has on a dav resource.
 */
public class CurrentUserPrivilegeSetProperty extends DavProperty
{

	static
	{
		register(getName(), "DAV:", CurrentUserPrivilegeSetProperty.class);
	}

	/**
	 * 0 is outside the property, 1 inside it, 2 inside a privilege element, 3 inside the privilege's child.
	 */
	private int state = 0;
	/**
	 * Filled while parsing and also returned directly by getPrivileges, so callers see later
	 * additions.
	 */
	private Set privileges = new HashSet();


	public CurrentUserPrivilegeSetProperty()
	{
		super(getName());
	}


	public static String getName()
	{
		return "current-user-privilege-set";
	}


	public final void handleEndTag(String uri, String name) throws SAXException
	{
		switch (state)
		{
			case 3:
				state = 2;
				break;

			case 2:
				// Any other closing tag at this level keeps the state, so only the privilege's own
				// end returns to 1.
				if (uri.equals("DAV:") && name.equalsIgnoreCase("privilege"))
				{
					state = 1;
				}
				break;

			case 1:
				if (uri.equals("DAV:") && name.equalsIgnoreCase(getName()))
				{
					state = 0;
				}
				break;

			case 0:
				// A closing tag while at level 0 means the events are unbalanced, so parsing
				// stops.
				throw new SAXException("Got closing tag after all tags were closed!");
		}
	}


	public final void handleStartTag(String uri, String name, Attributes attributes) throws SAXException
	{
		switch (state)
		{
			case 3:
				// A privilege's child may not contain further elements.
				throw new SAXException("unxecpected child node of privilege");

			case 2:
				// the privilege is stored by its lowercased local name, for example "write-content"
				privileges.add(name.toLowerCase());
				state = 3;
				break;

			case 1:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("privilege"))
				{
					state = 2;
				}
				break;

			case 0:
				if (uri.equals("DAV:") && name.equalsIgnoreCase(getName()))
				{
					state = 1;
				}
				break;
		}
	}


	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (CurrentUserPrivilegeSetProperty.class.isInstance(p))
		{
			// Unlike the replacing copy in SetProperty, the other instance's privileges are added
			// to the ones already held here.
			privileges.addAll(((CurrentUserPrivilegeSetProperty) p).privileges);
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
}
