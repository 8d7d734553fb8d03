package org.dmfs.dav.parser;

import java.util.ArrayList;

import org.dmfs.util.CodecUtils;
import org.xml.sax.Attributes;

/**
 * Represents a non-standard extension property
 */
public class UnknownProperty extends DavProperty
{

	/**
	 * Buffer to collect character events when parsing textual content.
	 */
	private ArrayList textParts = null;
	/**
	 * Lazily joined, trimmed form of textParts, cached by getText.
	 */
	private String text = null;


	/**
	 * Creates an {@link UnknownProperty}.
	 * 
	 * @param name
	 *            The local name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 */
	public UnknownProperty(String name, String namespace)
	{
		super(name, namespace);
	}


	/**
	 * Creates an {@link UnknownProperty} in the "DAV:" namespace.
	 * 
	 * @param name
	 *            The local name of the property.
	 */
	public UnknownProperty(String name)
	{
		super(name);
	}


	/**
	 * This returns the text content of the element if it has any (textual) content. If it has child nodes instead it will return null.
	 */
	public final String getText()
	{
		if (this.text == null)
		{
			if ((textParts != null) && textParts.size() > 0)
			{
				// The parts are dropped after joining; text arriving later starts a new list and
				// clears the cache.
				this.text = CodecUtils.concat(textParts).trim();
			}
			textParts = null;
			return this.text;
		}
		return this.text;
	}


	@Override
	public final void handleEndTag(String uri, String name)
	{
		// unused

	}


	@Override
	public final void handleStartTag(String uri, String name,
		Attributes attributes)
	{
		// unused
	}


	@Override
	public final void copyFrom(DavProperty p)
	{
		super.copyFrom(p);
		if (UnknownProperty.class.isInstance(p))
		{
			if (((UnknownProperty) p).textParts != null)
			{
				// The list is copied so that later text added to either property does not reach
				// the other.
				this.textParts = new ArrayList(((UnknownProperty) p).textParts);
			}
			else
			{
				this.textParts = null;
			}
			this.text = ((UnknownProperty) p).text;
		}
	}


	@Override
	public final void handleText(char[] ch, int start, int length)
	{
		if (textParts == null)
		{
			textParts = new ArrayList();
			this.text = null;
		}
		String part = new String(ch, start, length);
		textParts.add(part);
	}


	public final boolean isEmpty()
	{
		// Whitespace-only content still counts as not empty, since only getText trims.
		return this.text == null && (textParts == null || textParts.size() == 0);
	}
}
