package org.dmfs.dav.parser;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A XMLHandler for a single property of a DAV response.
 */
public abstract class DavProperty
{

	/**
	 * Maps qualified key to property class; subclasses add themselves in static initializers, so a
	 * type is found only once its class has been loaded.
	 */
	private static final Map registry = new HashMap();
	/**
	 * Caches namespace to (name to qualified key), so repeated lookups reuse the same key string.
	 */
	private static final Map namespaces = new HashMap();

	/**
	 * Reference to the containing {@link DavResponse}.
	 */
	protected DavResponse response = null;

	/**
	 * This properties status code.
	 */
	private int status = 0;

	/**
	 * The key this property is indexed with.
	 */
	protected /* readonly */String key;

	/**
	 * The length of the namespace of this property's key.
	 */
	/* readonly */int nsLength;


	/**
	 * Creates a {@link DavProperty} in the default namespace which is "DAV:".
	 *
	 * @param name
	 *            The name of the property.
	 */
	public DavProperty(String name)
	{
		// nsLength lets the key be split without searching for '|'. For "DAV:|resourcetype",
		// nsLength is 4: namespace is chars 0 to 3, local name starts at 5.
		this.nsLength = "DAV:".length();
		this.key = qualifiedName(name, "DAV:");
	}


	/**
	 * Creates a {@link DavProperty} in a non-default namespace.
	 *
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 */
	public DavProperty(String name, String namespace)
	{
		this.nsLength = namespace.length();
		this.key = qualifiedName(name, namespace);
	}


	/**
	 * This is just a convenience function for createProperty that's hiding the default namespace.
	 * 
	 * @param name
	 *            The name of the property.
	 */
	public static DavProperty create(String name)
	{
		return createProperty(name, "DAV:");
	}


	/**
	 * This registers a {@link DavProperty} type in the namespace.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 */
	protected static void register(String name, String namespace, Class type)
	{
		registry.put(qualifiedName(name, namespace), type);
	}


	/**
	 * Create a qualified name from a namespace / name tuple.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The name of the namespace.
	 */
	public static String qualifiedName(String name, String namespace)
	{
		Map ns = (Map) namespaces.get(namespace);
		if (ns != null)
		{
			String s = (String) ns.get(name);
			if (s == null)
			{
				// Key format is namespace, '|', name, for example "DAV:|resourcetype".
				s = new StringBuilder(String.valueOf(namespace)).append("|").append(name)
					.toString();
				ns.put(name, s);
			}
			return s;
		}
		else
		{
			// namespace has not been used yet
			Map m = new HashMap();
			namespaces.put(namespace, m);
			String s = new StringBuilder(String.valueOf(namespace)).append("|").append(name)
				.toString();

			m.put(name, s);
			return s;
		}
	}


	/**
	 * This creates a property.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 * @return The registered property type for this name, or an {@link UnknownProperty}.
	 */
	public static DavProperty createProperty(String name, String namespace)
	{
		String key = qualifiedName(name, namespace);

		if (registry.containsKey(key))
		{
			Class type = (Class) registry.get(key);
			try
			{
				// Needs a public no-argument constructor; if instantiation fails, the element
				// falls back to UnknownProperty.
				return (DavProperty) type.newInstance();
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InstantiationException e)
			{
			}
		}

		// Unregistered names still get a property object that collects the element text.
		return new UnknownProperty(name, namespace);
	}


	/**
	 * Sets this property's status code.
	 */
	public final void setStatus(int status)
	{
		this.status = status;
	}


	/**
	 * Handle a XML closing tag.
	 * 
	 * @param uri
	 *            The namespace of the tag.
	 * @param name
	 *            The local name of the tag.
	 * @throws SAXException
	 */
	public abstract void handleEndTag(String uri, String name)
		throws SAXException;


	/**
	 * Handle a XML opening tag.
	 * 
	 * @param uri
	 *            The namespace of the tag.
	 * @param name
	 *            The local name of the tag.
	 * @param attributes
	 *            The {@link Attributes} of the tag.
	 * @throws SAXException
	 */
	public abstract void handleStartTag(String uri, String name,
		Attributes attributes) throws SAXException;


	/**
	 * Copy the supplied properties state into this property.
	 * 
	 * @param p
	 *            The {@link DavProperty} to copy state from.
	 */
	public void copyFrom(DavProperty p)
	{
		// Only base state is copied here; subclasses copy their own parsed values after calling
		// this.
		this.status = p.status;
		this.response = p.response;
	}


	/**
	 * This is called by our {@link DavResponse} to pass a reference to it self.
	 * 
	 * @param response
	 *            The {@link DavResponse} that contains this property.
	 */
	public final void setResponse(DavResponse response)
	{
		this.response = response;
	}


	/**
	 * Handles a body of text retrieved by the XML handler.
	 * <p>
	 * This can be called multiple times to read the entire body.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The first position to read from.
	 * @param length
	 *            The number of characters to read.
	 */
	public abstract void handleText(char[] ch, int start, int length);


	/**
	 * This returns the local name of this property.
	 */
	public final String getLocalName()
	{
		return this.key.substring(nsLength + 1);
	}


	/**
	 * This returns the namespace of this property.
	 */
	public final String getNamespace()
	{
		return this.key.substring(0, nsLength);
	}


	/**
	 * This return's this property's status.
	 */
	public final int getStatus()
	{
		return status;
	}


	@Override
	public int hashCode()
	{
		// Hash and toString both use the qualified key, which DavResponse uses as its map key.
		return key.hashCode();
	}


	@Override
	public String toString()
	{
		return key;
	}
}
