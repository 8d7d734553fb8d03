package org.dmfs.dav.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Parses a property that holds a set of hrefs, like the addressbook-home-set, and makes the hrefs available.
 */
public class SetProperty extends DavProperty
{
	static
	{
		register(getName(), "urn:ietf:params:xml:ns:carddav", SetProperty.class);
	}

	private Set values = new HashSet();
	private ArrayList textBuffer = new ArrayList();
	private boolean unauthenticated = false;


	public SetProperty()
	{
		super(getName(), "urn:ietf:params:xml:ns:carddav");
	}


	/**
	 * Creates a {@link SetProperty} with another name.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 */
	protected SetProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	public static String getName()
	{
		return "addressbook-home-set";
	}


	public final void handleStartTag(String uri, String name, Attributes attributes)
	{
		// only the text of the innermost element is collected
		textBuffer.clear();
		if ("DAV:".equals(uri) && name.equalsIgnoreCase("unauthenticated"))
		{
			unauthenticated = true;
		}
	}


	public final void handleEndTag(String uri, String name)
	{
		// an href without a namespace is taken as well
		if ((TextUtils.isEmpty(uri) || uri.equals("DAV:")) && name.equalsIgnoreCase("href"))
		{
			values.add(TextUtils.join("", textBuffer).trim());
		}
		textBuffer.clear();
	}


	public final void handleText(char[] ch, int start, int length)
	{
		textBuffer.add(new String(ch, start, length));
	}


	public void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (SetProperty.class.isInstance(p))
		{
			values.clear();
			values.addAll(((SetProperty) p).values);
			this.unauthenticated = ((SetProperty) p).unauthenticated;
		}
	}


	/**
	 * Returns the hrefs of this property.
	 */
	public final Set getValues()
	{
		return values;
	}


	/**
	 * Returns whether the property contained an unauthenticated element instead of an href.
	 */
	public final boolean isUnauthenticated()
	{
		return unauthenticated;
	}
}
