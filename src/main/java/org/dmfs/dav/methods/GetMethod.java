package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

public final class GetMethod extends DavMethod
{
	private String contentType;
	private String etag;


	/**
	 * Create a new {@link GetMethod} from an URI string
	 *
	 * @param uriString
	 *            The URI to the get resource.
	 */
	public GetMethod(String uriString) {
		super(uriString);
	}


	/**
	 * Create a new {@link GetMethod} from an URI.
	 *
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public GetMethod(URI uri) 
	{
		super(uri);
	}
	
	@Override
	protected HttpEntity createEntity() 
	{
		// just return null -> we always use a GET request.

		return null;
	}

	@Override
	public boolean isRetryable() 
	{
		return false;
	}

	@Override
	public boolean processResponse(HttpResponse response) {
		this.statusCode = response.getStatusLine().getStatusCode();

		Logger.verbose("org.dmfs.dav.methods.DavGet", "Code : " + this.statusCode);
		// The 207 status counts as success only when the host ends with "secureserver.net".
		if ((statusCode == HttpStatus.SC_OK) || (statusCode == 207 && getURI().getHost().endsWith("secureserver.net"))) {
			// a multi status from secureserver.net is accepted as well

			// get the content type header
			Header h = response.getFirstHeader("Content-Type");

			if (h != null)
			{
				// parse the content type
				contentType = h.getValue();
			}

			h = response.getFirstHeader("Etag");
			if (h != null)
			{
				// The ETag is passed through CodecUtils.unquote before it is stored.
				etag = CodecUtils.unquote(h.getValue());
			}
			else
			{
				// no etag returned
				etag = "---no etag returned on GET---";
			}
			Logger.verbose("org.dmfs.dav.methods.DavGet", "ETag : " + etag);

			// The entity is kept open, so the caller reads the body later through getContent.
			entity = response.getEntity();
			return true;
		}

		// On failure the entity still holds the error body, and getContent returns that body.
		entity = response.getEntity();

		return false;
	}

	public InputStream getContent() throws IOException
	{
		return entity.getContent();
	}

	public String getEtag() {
		return etag;
	}

	@Override
	public String getMethod() 
	{
		return "GET";
	}
}
