package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

public final class PutMethod extends DavMethod 
{
	private String etag;
	private String location = null;

	/**
	 * Create a new {@link PutMethod} from an URI.
	 *
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public PutMethod(URI uri)
	{
		super(uri);
	}

	@Override
	protected HttpEntity createEntity() 
	{
		// return the entity of this request
		return entity;
	}

	public void setContentType(String type)
	{
		setHeader("Content-Type", type);
	}

	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		this.statusCode = response.getStatusLine().getStatusCode();
		Logger.verbose("org.dmfs.dav.methods.DavPut", "Code : " + this.statusCode);

		entity = response.getEntity();

		if (entity != null)
		{
			// The whole response body is read and logged, which drains the entity before the
			// headers are checked.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line = null;

			while ((line = reader.readLine()) != null)
			{
				Logger.verbose("org.dmfs.dav.methods.DavPut", line);
			}
		}

		// The statuses 200, 201 and 204 count as success.
		if ((statusCode == HttpStatus.SC_NO_CONTENT) || (statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_CREATED))
		{
			// get the etag header
			Header h = response.getFirstHeader("Etag");

			if (h != null)
			{
				etag = CodecUtils.unquote(h.getValue());
			}
			else
			{
				// no etag returned
				etag = "no etag returned";
			}

			// get the location
			h = response.getFirstHeader("Location");
			if (h != null)
			{
				this.location = CodecUtils.unquote(h.getValue());
			}

			// special treatment for David-WebBox servers
			h = response.getFirstHeader("Server");

			// For this server any returned ETag is overwritten with the placeholder text.
			if ((h != null) && h.getValue().contains("David-WebBox"))
			{
				Logger.verbose("org.dmfs.dav.methods.DavPut", "David-WebBox detected, 'PUT-ETag' workaround triggered.");
				etag = "no etag returned by david webbox";
			}

			Logger.verbose("org.dmfs.dav.methods.DavPut", "ETag : " + etag);

			// ok success
			return true;
		}

		return false;
	}

	/**
	 * Set the update sequence to update, which will prevent the current
	 * operations from happening in case the current etag does not match the
	 * given one.
	 *
	 * @param etag
	 *            The old update sequence.
	 */
	public void setIfMatchEtag(String etag) {

		// The value is passed through CodecUtils.unquote and then wrapped in one pair of double
		// quotes.
		setHeader("If-Match", "\"" + CodecUtils.unquote(etag) + "\"");
	}


	@Override
	public boolean isRetryable()
	{
		// Unlike GET, HEAD, OPTIONS and PROPFIND, a PUT reports itself as retryable.
		return true;
	}


	@Override
	public boolean expectContinue()
	{
		// we always use expect-continue when we put something
		return true;
	}
	
	/**
	 * matches none etag -> request will fail if any entity already exists
	 */
	public void setIfNoneMatchAny() 
	{
		setHeader("If-None-Match", "*");
	}

	public void setIfMatchRaw(String etag) 
	{
		// Unlike setIfMatchEtag, no quotes are added around the value.
		setHeader("If-Match", CodecUtils.unquote(etag));
	}

	public String getEtag() 
	{
		return etag;
	}

	/**
	 * Get the value of the "Location" header from the response, or null
	 * if the header was not present.
	 * 
	 * @return the URI location.
	 */
	public String getLocation()
	{
		return this.location;
	}

	@Override
	public String getMethod() 
	{
		return "PUT";
	}
}
