package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.log.Logger;

public final class OptionsMethod extends DavMethod
{
	private final Set allowedMethods = new HashSet();
	private final Set davFeatures = new HashSet();
	/**
	 * The map keys use the header name exactly as sent, so getResponseHeaders is case-sensitive, whereas
	 * Allow and DAV are matched without regard to case.
	 */
	private final Map headers = new HashMap();
	private boolean iCloud = false;


	/**
	 * Creates a new {@link OptionsMethod}.
	 * 
	 * @param homeSetUri
	 *            The URI to request the headers from.
	 */
	public OptionsMethod(URI homeSetUri)
	{
		super(homeSetUri);
	}


	/**
	 * @param key
	 *            the name of the headers
	 * @return all headers with the given name or null if there is no such header.
	 */
	public List getResponseHeaders(String key)
	{
		// This returns null when the header is absent, and otherwise the list of all headers with
		// that name in the order received.
		return (List) headers.get(key);
	}


	@Override
	protected HttpEntity createEntity()
	{
		// just return null -> an OPTIONS request has no body.
		return null;
	}


	@Override
	public boolean isRetryable()
	{
		return false;
	}


	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		boolean ret = true;

		this.statusCode = response.getStatusLine().getStatusCode();
		Logger.verbose("org.dmfs.dav.methods.DavOptions", "Code : " + this.statusCode);

		HttpEntity entity = response.getEntity();

		if ((this.statusCode == 200) || (this.statusCode == 204))
		{
			HeaderIterator headerIterator = response.headerIterator();

			// a 200 response on a "/dav/" path without Allow or DAV headers marks a DAV path
			this.iCloud = (this.statusCode == 200) && (this.getURI().getPath() != null) && this.getURI().getPath().startsWith("/dav/");

			while (headerIterator.hasNext())
			{
				Header header = headerIterator.nextHeader();

				// build headers map
				List currentHeaders = (List) this.headers.get(header.getName());
				if (currentHeaders == null)
				{
					currentHeaders = new ArrayList();
					this.headers.put(header.getName(), currentHeaders);
				}
				// Every header is recorded, including those that are neither Allow nor DAV.
				currentHeaders.add(header);

				Set featureSet = null;

				// check for allowed methods and dav features
				if (header.getName().equalsIgnoreCase("Allow"))
				{
					featureSet = this.allowedMethods;
					this.iCloud = false;
				}
				else if (header.getName().equalsIgnoreCase("DAV"))
				{
					featureSet = this.davFeatures;
					this.iCloud = false;
				}
				else
				{
					// not relevant
					continue;
				}

				// split allowed methods and add them to the set
				HeaderElement[] methods = header.getElements();
				// The comma-separated values are split into elements, so "Allow: GET, PROPFIND"
				// adds "GET" and "PROPFIND".
				for (HeaderElement e : methods)
				{
					featureSet.add(e.getName());
				}
			}

			// fake DAV headers for secureserver.net if none were returned
			if (davFeatures.isEmpty() && allowedMethods.isEmpty() && response.containsHeader("X-CalDAV-Status")
					&& "204 No Content".equals(response.getLastHeader("X-CalDAV-Status").getValue()) && getURI().getHost().endsWith("secureserver.net"))
			{
				allowedMethods.add("PROPFIND");
				davFeatures.add("calendar");
				davFeatures.add("1");
			}

			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		else
		{
			// fake a DAV response for iCloud and Google
			if ((this.statusCode == 404) && (getURI().getHost().endsWith("icloud.com") || getURI().getHost().endsWith("google.com") || getURI().getHost().endsWith("googleapis.com")))
			{
				Logger.info("org.dmfs.dav.methods.DavOptions", "iCloud/Google workaround triggered, faking DAV headers");
				allowedMethods.add("PROPFIND");
				davFeatures.add("addressbook");
				davFeatures.add("1");

				if (entity != null)
				{
					entity.consumeContent();
				}

				return ret;
			}

			// Any other status fails, and the headers and body are only logged.
			ret = false;
			Header[] h;
			h = response.getAllHeaders();
			for (Header h1 : h)
			{
				Logger.verbose("org.dmfs.dav.methods.DavOptions", h1.getName() + ":" + h1.getValue());
			}
			if (entity != null)
			{
				// dump the response body
				BufferedReader reader;
				reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					Logger.verbose("org.dmfs.dav.methods.DavOptions", line);
				}
			}
		}

		return ret;
	}


	/**
	 * Returns <code>true</code> if a given method is allowed according to the result of the OPTIONS request.
	 * 
	 * @param method
	 *            The method to check for.
	 * @return <code>true</code> if the method was allowed, <code>false</code> otherwise.
	 */
	public boolean isMethodAllowed(String method)
	{
		// This matches the exact spelling or its lowercase form, so "PROPFIND" is found when the
		// server sent "PROPFIND" or "propfind".
		return allowedMethods.contains(method) || allowedMethods.contains(method.toLowerCase(Locale.ENGLISH));
	}
	
	
	public boolean isDavPath()
	{
		// This is true only for a 200 status on a path starting with "/dav/" that had no Allow or
		// DAV header.
		return iCloud;
	}


	public boolean hasDavFeature(String feature)
	{
		// The lookup is case-sensitive and uses the values as the server sent them, such as "1" or
		// "calendar".
		return davFeatures.contains(feature);
	}


	@Override
	public String getMethod()
	{
		return "OPTIONS";
	}
}
