package org.dmfs.dav.parser;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a multistatus xml document. Use this in conjunction with {@link SAXParserFactory} to create a multistatus parser.
 */
public final class MultistatusParser extends DavHandler
{

	/**
	 * Set of requested properties.
	 */
	private Set props = new HashSet();

	/**
	 * The parsed responses.
	 */
	private Set responses = new HashSet();

	/**
	 * The sync token.
	 */
	private String syncToken = null;

	/**
	 * The response filter.
	 */
	private ResponseFilter filter = null;

	/**
	 * Uri used to resolve relative URIs.
	 */
	private URI baseUri;

	// Parser states

	/**
	 * Current parser state, initially expecting the opening multistatus tag.
	 */
	private int state = 0;

	/**
	 * Nesting depth of the elements inside the current response.
	 */
	private int depth = 0;

	/**
	 * The current response to pass events.
	 */
	private DavHandler currentResponse = null;

	/**
	 * Buffer to collect character events when parsing textual content.
	 */
	private ArrayList textBuffer = new ArrayList();


	/**
	 * Creates a {@link MultistatusParser}.
	 *
	 * @param baseUri
	 *            The {@link URI} of the resource whose DAV document represents.
	 */
	public MultistatusParser(URI baseUri)
	{
		// Used both as the base for every new DavResponse and as the path that addProperties
		// compares against.
		this.baseUri = baseUri;
	}


	/**
	 * Return a list of DAV responses from the parsed document.
	 * <p>
	 * Make sure you have completed parsing the document otherwise the result of this call is undefined.
	 * 
	 * @return An {@link Iterator} providing the parsed {@link DavResponse}.
	 */
	public final Iterator getResponses()
	{
		return responses.iterator();
	}


	public final void setProps(Set props)
	{
		this.props = props;
	}


	public final void setFilter(ResponseFilter filter)
	{
		this.filter = filter;
	}


	public final String getSyncToken()
	{
		return syncToken;
	}


	@Override
	public final void characters(char[] ch, int start, int length)
	{
		// While inside a response element every event goes to that response; only text outside it
		// is buffered, for sync-token.
		if ((depth > 0) && (currentResponse != null))
		{
			currentResponse.characters(ch, start, length);
		}
		else
		{
			textBuffer.add(new String(ch, start, length));
		}
	}


	@Override
	public final void endElement(String uri, String localName, String name) throws SAXException
	{
		// depth counts elements open below the response tag, so the response's own closing tag
		// arrives here with depth 0 and is handled by the switch.
		if ((depth > 0) && (currentResponse != null))
		{
			currentResponse.endElement(uri, localName, name);
			depth -= 1;
		}
		else
		{
			switch (state)
			{
				case 3:
					state = 1;
					// Chunks are joined untrimmed, so whitespace around the token is kept.
					syncToken = TextUtils.join("", textBuffer);
					break;
				case 2:
					if (("response").equalsIgnoreCase(localName)
						&& ("DAV:").equals(uri) && currentResponse != null)
					{
						// A filter that accepts a response drops it, as ResponseFilter defines.
						if (filter == null || !((filter.accept((DavResponse) currentResponse))))
						{
							((DavResponse) currentResponse).addProperties(props, baseUri);
							responses.add((DavResponse) currentResponse);
						}
						currentResponse = null;
					}
					else if (("sync-response").equalsIgnoreCase(localName)
						&& ("DAV:").equals(uri) && currentResponse != null)
					{
						if (filter == null || !((filter.accept((DavResponse) currentResponse))))
						{
							((DavResponse) currentResponse).addProperties(props, baseUri);
							responses.add((DavResponse) currentResponse);
						}
						currentResponse = null;
					}
					// Any closing tag at depth 0 in state 2, including responsedescription,
					// returns to expecting the next child of multistatus.
					state = 1;
					break;
				case 1:
					if (!("multistatus").equalsIgnoreCase(localName))
					{
						throw new SAXException(
							"malformed multistatus xml: closing multistatus expected");
					}
					state = 0;
					break;
				case 0:
					throw new SAXException(
						"malformed multistatus xml: closing tag without open tag");
			}
			textBuffer.clear();
		}
	}


	@Override
	public final void startElement(String uri, String localName, String name,
		Attributes attributes) throws SAXException
	{
		switch (state)
		{
			case 3:
				throw new SAXException(
					"sync-token is not expected to have a child node");
			case 2:
				if (currentResponse != null)
				{
					currentResponse.startElement(uri, localName,
						name, attributes);
				}
				depth += 1;
				break;
			case 1:
				if (("response").equalsIgnoreCase(localName)
					&& ("DAV:").equals(uri))
				{
					currentResponse = new DavResponse(baseUri);
					state = 2;
				}
				else if (("sync-response").equalsIgnoreCase(localName)
					&& ("DAV:").equals(uri))
				{
					currentResponse = new DavResponse(baseUri);
					state = 2;
				}
				else if (("responsedescription").equalsIgnoreCase(localName)
					&& ("DAV:").equals(uri))
				{
					// A responsedescription has no response object, so its text only goes to the
					// local buffer.
					state = 2;
				}
				else if (("sync-token").equalsIgnoreCase(localName)
					&& ("DAV:").equals(uri))
				{
					textBuffer.clear();
					state = 3;
				}
				break;
			case 0:
				// Only the local name is checked here, not the namespace.
				if (!("multistatus").equalsIgnoreCase(localName))
				{
					throw new SAXException(
						"malformed multistatus xml: multistatus expected");
				}
				state = 1;
		}
	}
}
