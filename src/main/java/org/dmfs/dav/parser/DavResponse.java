package org.dmfs.dav.parser;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This {@link Handler} parses a response node of a multistatus document and provides access to the prop tags. For each prop tag there's a
 * {@link DavProperty} instantiated. If you need the specific properties features you need to recast the {@link DavProperty} into the specific property
 * class.
 */
public final class DavResponse extends DavHandler
{

	// Parser states

	/**
	 * Inside response, waiting for <propstat> tag.
	 *
	 * <pre>
	 * Expected: &lt;propstat&gt;
	 * Expected: &lt;href&gt;
	 * Expected: &lt;status&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_RESPONSE = 1;

	/**
	 * Inside &lt;href&gt;, collecting characters.
	 *
	 * <pre>
	 * Expected: &lt;/href&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_HREF_BODY = 2;

	/**
	 * Inside propstat, waiting for <prop> tag.
	 *
	 * <pre>
	 * Expected: &lt;prop&gt;
	 * Expected: &lt;status&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_PROPSTAT = 3;

	/**
	 * Inside &lt;status&gt; of the response, collecting characters.
	 *
	 * <pre>
	 * Expected: &lt;/status&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_PROPSTATUS_BODY = 4;

	/**
	 * Inside prop, waiting for property element tag.
	 *
	 * <pre>
	 * Expected: &lt;[Property]&gt;
	 * Expected: &lt;/prop&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_PROP = 5;

	/**
	 * Inside &lt;status&gt; of a propstat, collecting characters.
	 *
	 * <pre>
	 * Expected: &lt;/status&gt;
	 * </pre>
	 */
	private final static int STATE_EXPECT_PROPSTAT_TRAILER = 6;

	/**
	 * The response's status code.
	 */
	private int statusCode = 0;

	/**
	 * Current state.
	 */
	private int state = STATE_EXPECT_RESPONSE;

	/**
	 * Nesting depth of the current property's elements.
	 */
	private int depth = 0;

	/**
	 * The response's href.
	 */
	private URI href;

	/**
	 * Buffer to collect character events when parsing textual content.
	 */
	private ArrayList textBuffer = new ArrayList();

	/**
	 * The properties of this response.
	 */
	private Map props = new HashMap();

	/**
	 * All the properties of a propstate.
	 */
	private Set propStats = new HashSet();

	/**
	 * Current property tree. Used to call handleStartTag, handleEndTag and handleText between state changes.
	 */
	private DavProperty current = null;


	/**
	 * Create a response which expects to be offloaded to a {@link MultistatusParser} or one of its subclasses.
	 * 
	 * @param href
	 *            The base URI to resolve relative urls.
	 */
	public DavResponse(URI href)
	{
		// Starts as the base URI and is replaced by the resolved value once the href element
		// closes.
		this.href = href;
	}


	/**
	 * Return all properties that are currently registered in this response.
	 * 
	 * @return An {@link Iterator} providing all registered {@link DavProperty} instnaces of this response.
	 */
	public final Iterator getProperties()
	{
		return props.values().iterator();
	}


	/**
	 * Return a named property.
	 * 
	 * @param name
	 *            The name of the property.
	 * @return The {@link DavProperty}. Make sure you check the status of the property though to get information on the status of the property.
	 */
	public final DavProperty getProperty(String name)
	{
		return getProperty(name, "DAV:");

	}


	/**
	 * Return a named property.
	 * 
	 * @param name
	 *            The name of the property.
	 * @param namespace
	 *            The namespace of the property.
	 * @return The {@link DavProperty}. Make sure you check the status of the property though to get information on the status of the property.
	 */
	public final DavProperty getProperty(String name, String namespace)
	{
		String key = DavProperty.qualifiedName(name, namespace);
		if (props.containsKey(key))
		{
			return (DavProperty) props.get(key);
		}
		return null;
	}


	/**
	 * For each requested property, state already parsed under the same key is copied into the
	 * requested instance, which then replaces the parsed one, so callers holding the requested set
	 * see the values.
	 */
	public final void addProperties(Set p, URI baseUri)
	{
		// only merge the properties into the response of the requested URI
		if (baseUri.getPath().equals(href.getPath()))
		{
			// we have a match
			Iterator i = p.iterator();
			while (i.hasNext())
			{
				DavProperty dp = (DavProperty) i.next();
				String key = dp.toString();
				if (props.containsKey(key))
				{
					dp.copyFrom((DavProperty) props.get(key));
				}
				props.put(key, dp);
			}
		}

	}


	/**
	 * Returns the response's status code.
	 * 
	 * @return A status code.
	 */
	public final int getStatusCode()
	{
		return statusCode;
	}


	/**
	 * Returns the response's href. Since the href could have been resolved against another href, don't rely on it to reflect the original one.
	 * 
	 * @return The response's Href.
	 */
	public final URI getHref()
	{
		return this.href;
	}


	@Override
	public final void characters(char[] ch, int start, int length)
	{
		if (current != null)
		{
			// While in a property we can assume that all text belongs to it.
			current.handleText(ch, start, length);
		}
		else
		{
			textBuffer.add(new String(ch, start, length));
		}
	}


	/**
	 * Recycles the properties held by this object.
	 */
	public final void recycle()
	{
		// After this, href is null, so toString and hashCode must not be called.
		this.props = null;
		this.propStats = null;
		this.current = null;
		this.href = null;
		this.textBuffer = null;
	}


	@Override
	public final void endElement(String uri, String name, String qName)
		throws SAXException
	{

		// depth above 0 means inside a property element; the property's own end tag is delegated
		// too, which brings depth back to 0.
		if (depth > 0 && current != null)
		{
			// we are in a property, don't touch our status and delegate the event
			current.handleEndTag(uri, name);
			depth -= 1;
			return;
		}

		switch (state)
		{
			case STATE_EXPECT_PROP:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("prop"))
				{
					state = STATE_EXPECT_PROPSTAT;
				}
				// Dropped on any depth-0 end tag, so text after prop no longer reaches the last
				// property.
				current = null;
			break;

			case STATE_EXPECT_HREF_BODY:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("href"))
				{

					String hrefString = TextUtils
						.join("", this.textBuffer).trim();
					state = STATE_EXPECT_RESPONSE;
					try
					{
						href = href.resolve(URI.create(hrefString).getRawPath());
					}
					catch (IllegalArgumentException e)
					{
						// the initial attempt failed to resolve the uri - try
						// it again with
						// the hrefString uri encoded. This is possible since a
						// href is allowed
						// to be a uri.
						href = href.resolve(URI.create(
							Uri.encode(hrefString, ":/")).getRawPath());
					}
				}
				break;

			case STATE_EXPECT_PROPSTAT_TRAILER:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("status"))
				{
					state = STATE_EXPECT_PROPSTAT;

					int status = 0;

					String statusline = TextUtils.join("", this.textBuffer).trim();

					// Only 200 and 404 are recognised here; any other status line gives 0.
					if (statusline.endsWith(" 200 OK"))
					{
						status = 200;
					}
					else if (statusline.endsWith(" 404 Not Found"))
					{
						status = 404;
					}

					// The status follows the prop element, so it is applied afterwards to every
					// property created in this propstat.
					Iterator i = propStats.iterator();
					while (i.hasNext())
					{
						((DavProperty) i.next()).setStatus(status);
					}
				}
			break;

			case STATE_EXPECT_PROPSTAT:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("propstat"))
				{
					// Cleared so the next propstat's status touches only its own properties.
					propStats.clear();
					state = STATE_EXPECT_RESPONSE;
				}
				break;

			case STATE_EXPECT_PROPSTATUS_BODY:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("status"))
				{
					String statusline = TextUtils.join("", this.textBuffer).trim();

					// Matched with surrounding spaces, so "HTTP/1.1 201 Created" gives 201;
					// unrecognised codes give 0.
					if (statusline.contains(" 200 "))
					{
						statusCode = 200;
					}
					else if (statusline.contains(" 201 "))
					{
						statusCode = 201;
					}
					else if (statusline.contains(" 404 "))
					{
						statusCode = 404;
					}
					else if (statusline.contains(" 405 "))
					{
						statusCode = 405;
					}
					else if (statusline.contains(" 507 "))
					{
						statusCode = 507;
					}
					else
					{
						statusCode = 0;
					}

					state = STATE_EXPECT_RESPONSE;
				}
				break;

		}

		// clear text buffer
		this.textBuffer.clear();
	}


	@Override
	public final int hashCode()
	{
		// The hash follows href, which changes when href is parsed, so add a response to hash
		// collections only after it is complete.
		return toString().hashCode();
	}


	@Override
	public final void startElement(String uri, String name, String qName,
		Attributes attributes) throws SAXException
	{

		if (depth > 0 && current != null)
		{
			current.handleStartTag(uri, name, attributes);
			depth += 1;

			// don't touch status
			return;
		}

		switch (state)
		{
			case STATE_EXPECT_HREF_BODY:
				throw new SAXException("no child nodes in href expected");

			case STATE_EXPECT_PROP:
				String key = null;
				// The name is lowercased to match the lowercase registry keys; the namespace keeps
				// its case.
				current = DavProperty.createProperty(name.toLowerCase(), uri);
				key = current.toString();
				DavProperty existing = (DavProperty) props.get(key);
				// The first value seen for a key wins unless it had 404, so a later propstat can
				// replace a not-found entry.
				if (existing == null || existing.getStatus() == 404)
				{
					props.put(key, current);
					propStats.add(current);
					current.setResponse(this);

					// we also need to run the start handler therefore
					current.handleStartTag(uri, name, attributes);
					depth += 1;
				}
				else
				{
					current = null;
				}
			break;

			case STATE_EXPECT_PROPSTAT:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("status"))
				{
					state = STATE_EXPECT_PROPSTAT_TRAILER;
				}
				else if (uri.equals("DAV:") && name.equalsIgnoreCase("prop"))
				{
					state = STATE_EXPECT_PROP;
				}
				break;

			case STATE_EXPECT_RESPONSE:
				if (uri.equals("DAV:") && name.equalsIgnoreCase("href"))
				{
					state = STATE_EXPECT_HREF_BODY;
					break;
				}
				else if (uri.equals("DAV:") && name.equalsIgnoreCase("status"))
				{
					state = STATE_EXPECT_PROPSTATUS_BODY;
				}
				else if (uri.equals("DAV:") && name.equalsIgnoreCase("propstat"))
				{
					state = STATE_EXPECT_PROPSTAT;
				}
				break;

			case STATE_EXPECT_PROPSTAT_TRAILER:
			case STATE_EXPECT_PROPSTATUS_BODY:
				throw new SAXException("no child nodes in status expected");
		}
	}


	@Override
	public final String toString()
	{
		return "DavResponse:" + this.href.toString();
	}
}
