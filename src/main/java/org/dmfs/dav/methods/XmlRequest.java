package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.dmfs.dav.parser.MultistatusParser;
import org.dmfs.dav.parser.ResponseFilter;

/**
 * A REPORT Method with an XML body. The multistatus response is parsed like the one of a {@link PropFindMethod}, each response passes the handler.
 */
public abstract class XmlRequest extends DavMethod
{
	/**
	 * The parser of the last multistatus response.
	 */
	protected MultistatusParser multiStatusHandler;
	private String responseBody = null;
	private ResponseFilter handler = null;


	/**
	 * Creates a new {@link XmlRequest}.
	 * 
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public XmlRequest(URI uri)
	{
		super(uri);
		setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
	}


	/**
	 * Sets the headers a request of this kind needs, by default "Depth: 0".
	 */
	public void setDefaultHeaders()
	{
		setHeader("Depth", "0");
	}


	/**
	 * Set the {@link ResponseFilter} to use when parsing the response of this request.
	 * 
	 * @param handler
	 *            The filter to set
	 */
	public void setHandler(ResponseFilter handler)
	{
		this.handler = handler;
	}


	/**
	 * The response is parsed by a {@link PropFindMethod}, which keeps the text of a failed response.
	 */
	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		PropFindMethod propFind = new PropFindMethod(getURI());
		propFind.setPropertyFilter(handler);
		boolean ret = propFind.processResponse(response);
		this.statusCode = propFind.getStatusCode();
		this.multiStatusHandler = propFind.multiStatusHandler;
		this.responseBody = propFind.getResponseBody();
		return ret;
	}


	@Override
	public boolean isRetryable()
	{
		return false;
	}


	public String getResponseBody()
	{
		return responseBody;
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}
}
