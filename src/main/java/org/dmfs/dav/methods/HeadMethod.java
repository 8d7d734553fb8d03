/*
 * Sends a HEAD request with no body. On status 200 or 204 it records the ETag, content type, the
 * filename from Content-Disposition and the Expires value. The response entity, if any, is
 * consumed on both the success and the failure path so the connection can be released. Only the
 * ETag is exposed through a getter.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

public final class HeadMethod extends DavMethod
{
	private String etag;
	private String expires; 
	private String contentType;
	private String filename;

	/**
	 * Create a new {@link HeadMethod} from an URI.
	 * 
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public HeadMethod(URI uri) 
	{
		super(uri);
	}
	
	@Override
	protected HttpEntity createEntity() 
	{
		// just return null -> we always use a HEAD request.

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
		this.statusCode = response.getStatusLine().getStatusCode();

		// Only 200 and 204 count as success, so any other code, including other 2xx codes, returns
		// false.
		if ((statusCode == 200) || (statusCode == 204)) 
		{
			// get Content-Type
			Header h = response.getFirstHeader("Content-Type");

			if (h != null) 
			{
				// parse the content type
				contentType = h.getValue();
			}
			
			// get the etag header
			h = response.getFirstHeader("Etag");
			// A missing ETag header yields a fixed marker string instead of null, so getEtag is
			// non-null after a successful response.
			if (h != null)
			{
				etag = CodecUtils.unquote(h.getValue());
			}
			else
			{
				// no etag returned
				etag = "---no etag returned on HEAD---";
			}



			// get filename from content disposition
			h = response.getFirstHeader("Content-Disposition");

			if (h != null) 
			{
				HeaderElement[] elements = h.getElements();
				// If several elements carry a filename parameter, the last one wins.
				for (HeaderElement hh : elements) 
				{
					NameValuePair filenameParameter = hh.getParameterByName("filename");
					if (filenameParameter != null)
					{
						filename = filenameParameter.getValue();
					}
				}

			}
			
			h = response.getFirstHeader("Expires");

			if (h != null) 
			{
				expires = CodecUtils.unquote(h.getValue());
			}
			
			Logger.verbose("org.dmfs.dav.methods.DavHead", "ETag : " + etag);
		}
		else
		{
			entity = response.getEntity();
			if (entity != null)
			{
				entity.consumeContent();
			}
			
			// On failure, etag, contentType, filename and expires keep whatever values they
			// already held.
			return false;
		}
		entity = response.getEntity();

		if (entity != null)
		{
			entity.consumeContent();
		}

		return true;
	}

	public String getEtag() 
	{
		return etag;
	}


	@Override
	public String getMethod() 
	{
		return "HEAD";
	}
}
