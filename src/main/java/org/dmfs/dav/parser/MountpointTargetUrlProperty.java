/*
 * Parses a mountpoint-target-URL property into a set of href strings and an unauthenticated flag.
 * It tracks its position in a state field: 0 outside the property, 1 inside it, 2 inside an href,
 * 3 inside a child of that href, and 4 inside an unauthenticated element. handleText buffers every
 * text event and each end tag clears the buffer, so an href's value is the text seen since the
 * previous end tag.
 */
package org.dmfs.dav.parser;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parse the mountpoint-target-URL property and retrieve the contained url.
 */
public class MountpointTargetUrlProperty extends DavProperty
{
	static
	{
		// The name is lowercased because DavResponse lowercases element names before calling
		// createProperty. Registration runs only once this class has been initialized.
		register("mountpoint-target-URL".toLowerCase(), "http://yahoo.com/ns/", MountpointTargetUrlProperty.class);
	}

	private int state = 0;
	private Set hrefs = new HashSet();
	private ArrayList textBuffer = new ArrayList();
	private boolean unauthenticated = false;


	public MountpointTargetUrlProperty()
	{
		super("mountpoint-target-URL", "http://yahoo.com/ns/");
	}


	public final String getHref()
	{
		// When several hrefs were parsed, the one returned depends on HashSet iteration order.
		// Returns null when none was parsed.
		return hrefs.isEmpty() ? null : (String) hrefs.iterator().next();
	}


	public final void handleEndTag(String uri, String name) throws SAXException
	{
		switch (state)
		{
			case 2:
				if (!TextUtils.isEmpty(uri) && !uri.equals("DAV:")
					|| !name.equalsIgnoreCase("href"))
				{
					break;
				}
				// The encoding leaves ':', '/', '.' and '%' unescaped, so percent escapes already
				// in the href survive. The href is accepted only in DAV: or with no namespace.
				hrefs.add(Uri.encode(TextUtils.join("", textBuffer).trim(), ":/.%"));
				state = 1;
				break;

			case 4:
				state = 1;
				break;

			case 3:
				state = 2;
				break;

			case 1:
				if (uri.equals("http://yahoo.com/ns/")
					&& name.equalsIgnoreCase("mountpoint-target-URL"))
				{
					state = 0;
				}
				break;

			case 0:
				throw new SAXException("Got closing tag after all tags were closed!");
		}
		textBuffer.clear();
	}


	public final void handleStartTag(String uri, String name, Attributes attributes)
		throws SAXException
	{
		switch (state)
		{
			case 4:
			case 3:
				throw new SAXException("unxecpected child node of href");

			case 0:
				if (uri.equals("http://yahoo.com/ns/")
					&& name.equalsIgnoreCase("mountpoint-target-URL"))
				{
					state = 1;
				}
				break;

			case 2:
				textBuffer.clear();
				state = 3;
			break;

			case 1:
				if (!TextUtils.isEmpty(uri) && !uri.equals("DAV:")
					|| !name.equalsIgnoreCase("href"))
				{
					if (uri.equals("DAV:") && name.equalsIgnoreCase("unauthenticated"))
					{
						unauthenticated = true;
						state = 4;
					}
					break;
				}
				state = 2;
				break;
		}
	}


	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (MountpointTargetUrlProperty.class.isInstance(p))
		{
			// Unlike the sibling properties, the copied hrefs replace this set instead of being
			// merged into it.
			hrefs.clear();
			hrefs.addAll(((MountpointTargetUrlProperty) p).hrefs);
			this.unauthenticated = ((MountpointTargetUrlProperty) p).unauthenticated;
		}
	}


	public final void handleText(char[] ch, int start, int length)
	{
		textBuffer.add(new String(ch, start, length));
	}

}
