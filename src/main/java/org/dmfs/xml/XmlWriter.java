package org.dmfs.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes an {@link XmlElement} tree as an XML document. All name spaces are declared on the root element; name spaces that have not been registered
 * are registered when the document is written.
 */
public final class XmlWriter
{
	private final Writer writer;

	/**
	 * Maps name space URIs to their prefixes.
	 */
	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

	private XmlElement root = null;


	public XmlWriter(Writer writer)
	{
		this.writer = writer;
	}


	/**
	 * Registers a name space, giving it the next free prefix.
	 * 
	 * @param namespace
	 *            The name space URI.
	 */
	public void registerNamespace(String namespace)
	{
		if (!namespaces.containsKey(namespace))
		{
			namespaces.put(namespace, "ns" + namespaces.size());
		}
	}


	public void setRootElement(XmlElement root)
	{
		this.root = root;
	}


	/**
	 * Writes the document and closes the underlying {@link Writer}.
	 */
	public void close() throws IOException
	{
		writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		if (root != null)
		{
			registerAll(root);
			write(root, true);
		}
		writer.close();
	}


	private void registerAll(XmlElement element)
	{
		registerNamespace(element.namespace);
		for (Object child : element.content)
		{
			if (child instanceof XmlElement)
			{
				registerAll((XmlElement) child);
			}
		}
	}


	private void write(XmlElement element, boolean isRoot) throws IOException
	{
		String tag = namespaces.get(element.namespace) + ":" + element.name;
		writer.write("<" + tag);
		if (isRoot)
		{
			for (Map.Entry<String, String> ns : namespaces.entrySet())
			{
				writer.write(" xmlns:" + ns.getValue() + "=\"" + escape(ns.getKey()) + "\"");
			}
		}
		for (Map.Entry<String, String> attribute : element.attributes.entrySet())
		{
			writer.write(" " + attribute.getKey() + "=\"" + escape(attribute.getValue()) + "\"");
		}

		if (element.content.isEmpty())
		{
			writer.write("/>");
			return;
		}

		writer.write(">");
		for (Object child : element.content)
		{
			if (child instanceof XmlElement)
			{
				write((XmlElement) child, false);
			}
			else
			{
				writer.write(escape((String) child));
			}
		}
		writer.write("</" + tag + ">");
	}


	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
