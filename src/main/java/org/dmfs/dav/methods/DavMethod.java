package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpProtocolParams;

/**
 * Base of all DAV methods. A method builds its own request body in {@link #createEntity()} and evaluates the response in
 * {@link #processResponse(HttpResponse)}.
 */
public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * The status code of the last processed response.
	 */
	protected int statusCode;

	/**
	 * The entity of this method: the request body of a PUT, the response body kept by GET and HEAD.
	 */
	protected HttpEntity entity;


	/**
	 * Create a new {@link DavMethod} from an URI string.
	 * 
	 * @param uriString
	 *            The URI for this request.
	 */
	public DavMethod(String uriString)
	{
		this(URI.create(uriString));
	}


	/**
	 * Create a new {@link DavMethod} from an URI.
	 * 
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public DavMethod(URI uri)
	{
		setURI(uri);
		// the client sends "Expect: 100-continue" only for methods that ask for it
		HttpProtocolParams.setUseExpectContinue(getParams(), expectContinue());
	}


	/**
	 * Create the body of this request.
	 * 
	 * @return An {@link HttpEntity} or <code>null</code> if this request has no body.
	 * @throws IOException
	 */
	protected abstract HttpEntity createEntity() throws IOException;


	/**
	 * Returns whether this request writes to the server.
	 */
	public abstract boolean isRetryable();


	/**
	 * Evaluate the response to this request.
	 * 
	 * @param response
	 *            The {@link HttpResponse}.
	 * @return <code>true</code> if the request succeeded.
	 * @throws IOException
	 */
	public abstract boolean processResponse(HttpResponse response) throws IOException;


	public int getStatusCode()
	{
		return statusCode;
	}


	/**
	 * Returns the request body if this method builds one, otherwise the entity of this method.
	 */
	@Override
	@SneakyThrows(IOException.class)
	public HttpEntity getEntity()
	{
		HttpEntity body = createEntity();
		return body != null ? body : entity;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	@Override
	public boolean expectContinue()
	{
		return false;
	}
}
