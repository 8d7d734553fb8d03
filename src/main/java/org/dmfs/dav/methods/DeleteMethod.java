package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.dmfs.log.Logger;

public final class DeleteMethod extends DavMethod
{
	/**
	 * Create a new {@link DeleteMethod} from an URI.
	 *
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public DeleteMethod(URI uri) 
	{
		super(uri);
		Logger.verbose("org.dmfs.dav.methods.DavDelete", uri.toString());
	}

	@Override
	protected HttpEntity createEntity() 
	{
		// a DELETE request has no body

		return null;
	}

	@Override
	public boolean isRetryable() 
	{
		return true;
	}
	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		HttpEntity entity = response.getEntity();
		if (entity != null) 
		{
			// The body is consumed so the connection can be reused even though it is never read.
			entity.consumeContent();
		}
		
		statusCode = response.getStatusLine().getStatusCode();
		
		// A 200 or 204 status counts as success here.
		return (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT);
	}
	@Override
	public String getMethod() 
	{
		return "DELETE";
	}
}
