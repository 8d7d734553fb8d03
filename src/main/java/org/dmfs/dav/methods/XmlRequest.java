package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.dmfs.dav.parser.MultistatusParser;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.log.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A REPORT Method with an XML body. The multistatus response is parsed like the one of a {@link PropFindMethod}, each response passes the handler.
 */
public abstract class XmlRequest extends DavMethod
{
	/**
	 * The parser of the last multistatus response.
	 */
	protected MultistatusParser multiStatusHandler;
	private StringBuilder responseText = null;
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


	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		boolean ret = false;

		this.statusCode = response.getStatusLine().getStatusCode();

		HttpEntity entity = response.getEntity();

		if (this.statusCode == 207 && entity != null)
		{
			try
			{
				XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// never resolve external entities of the server response
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// element names are matched by namespace and local name
				xr.setFeature("http://xml.org/sax/features/namespaces", true);
				this.multiStatusHandler = new MultistatusParser(this.getURI());
				if (this.handler != null)
				{
					multiStatusHandler.setFilter(this.handler);
				}
				xr.setContentHandler(multiStatusHandler);

				InputSource xmlSource = new InputSource();
				xmlSource.setByteStream(entity.getContent());

				xr.parse(xmlSource);
				ret = true;
			}
			catch (ParserConfigurationException e)
			{
				Logger.verbose("org.dmfs.dav.methods.DavReport", "parser Error " + e.getMessage());
			}
			catch (SAXException e)
			{
				Logger.verbose("org.dmfs.dav.methods.DavReport", "parser Error " + e.getMessage());
			}

			entity.consumeContent();
		}
		else
		{
			// failed, keep the response for the error message
			responseText = new StringBuilder(1024);
			Logger.verbose("org.dmfs.dav.methods.DavReport", "Status: " + this.statusCode);

			if (entity != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = null;

				while ((line = reader.readLine()) != null)
				{
					responseText.append(line);
					responseText.append("\n");
					Logger.verbose("org.dmfs.dav.methods.DavReport", line);
				}
			}
		}

		return ret;
	}


	@Override
	public boolean isRetryable()
	{
		return false;
	}


	public String getResponseBody()
	{
		return responseText != null ? responseText.toString() : null;
	}


	@Override
	public String getMethod()
	{
		return "REPORT";
	}
}
