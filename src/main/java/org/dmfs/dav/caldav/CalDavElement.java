package org.dmfs.dav.caldav;

import org.dmfs.xml.XmlElement;

/**
 * A skeleton for a CalDav {@link XmlElement}.
 * 
 */
public abstract class CalDavElement extends XmlElement
{
	/**
	 * The CalDav XML name space.
	 */
	private final static String NAMESPACE = "urn:ietf:params:xml:ns:caldav";


	/**
	 * Creates a {@link XmlElement} with the given name.
	 * 
	 * @param name
	 */
	public CalDavElement(String name)
	{
		// Every subclass lands in the CalDAV namespace, so subclasses pass only the local element
		// name.
		super(NAMESPACE, name);
	}

}
