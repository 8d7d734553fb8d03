package org.dmfs.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element with a name space, attributes, child elements and text. The tree is written by an {@link XmlWriter}.
 */
public class XmlElement
{
	final String namespace;
	final String name;

	/**
	 * Attributes in insertion order. Attributes have no name space.
	 */
	final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * The content of this element, {@link XmlElement}s and {@link String}s in insertion order.
	 */
	final List<Object> content = new ArrayList<Object>();


	/**
	 * Creates an empty element.
	 * 
	 * @param namespace
	 *            The name space URI of the element, like "DAV:".
	 * @param name
	 *            The local name of the element.
	 */
	public XmlElement(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}


	/**
	 * Appends a child element.
	 * 
	 * @return this element, to enable call chaining.
	 */
	public XmlElement addChild(XmlElement child)
	{
		content.add(child);
		return this;
	}


	/**
	 * Appends text. The text is escaped when written.
	 * 
	 * @return this element, to enable call chaining.
	 */
	public XmlElement addText(String text)
	{
		content.add(text);
		return this;
	}


	/**
	 * Sets an attribute, replacing any former value of that attribute.
	 */
	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}
}
