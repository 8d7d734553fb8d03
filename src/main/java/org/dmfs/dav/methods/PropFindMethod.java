package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.MultistatusParser;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.log.Logger;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class PropFindMethod extends DavMethod
{
	private Set properties = new HashSet();
	private boolean allProp = false;
	private boolean propName = false;
	MultistatusParser multiStatusHandler;
	private StringBuilder responseText = null;
	private ResponseFilter propertyFilter = null;

	/**
	 * Create a new {@link PropFindMethod} from an URI string.
	 *
	 * @param uriString
	 *            The URI for this request.
	 */
	public PropFindMethod(String uriString)
	{
		super(uriString);
		setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		// Both constructors set the same headers and have to be kept in step.
		setHeader("Prefer", "return-minimal");
	}


	/**
	 * Create a new {@link PropFindMethod} from an URI.
	 * 
	 * @param uri
	 *            The {@link URI} for this request.
	 */
	public PropFindMethod(URI uri) 
	{
		super(uri);
		setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
		setHeader("Cache-Control", "no-cache");
		setHeader("Pragma", "no-cache");
		setHeader("Prefer", "return-minimal");
	}


	@Override
	protected HttpEntity createEntity() throws IOException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmls = new XmlWriter(writer);

		// build the request
		XmlElement propfind = new XmlElement("DAV:", "propfind");

		// allprop combined with added properties produces an include element in place of prop.
		if (this.allProp)
		{
			propfind.addChild(new XmlElement("DAV:", "allprop"));
		}

		if (this.properties.size() > 0)
		{
			XmlElement props;

			if (this.allProp)
			{
				props = new XmlElement("DAV:", "include");
			}
			else
			{
				props = new XmlElement("DAV:", "prop");
			}

			for (Iterator props2 = this.properties.iterator(); props2.hasNext();)
			{
				DavProperty p = (DavProperty) props2.next();
				props.addChild(new XmlElement(p.getNamespace(), p.getLocalName()));
			}

			propfind.addChild(props);
		}

		// propname is added whenever the flag is set, even when other children were added.
		if (this.propName)
		{
			propfind.addChild(new XmlElement("DAV:", "propname"));
		}
		// The root is set only after all children have been attached, so the complete tree is
		// written on close.
		xmls.setRootElement(propfind);

		xmls.close();
		return new StringEntity(writer.toString(), "UTF-8");
	}

	/**
	 * Sets the depth for this PROPFIND request. "0" means, this request will be made for the requested resource, "1" means, this request will be made for the
	 * resource and all of its children. Negative values cause a "<code>Depth: infinity</code>" header.
	 * 
	 * @param depth
	 *            The depth to set.
	 */
	public void setDepth(int depth)
	{
		// A negative depth sends "infinity", for example setDepth(-1) sends "Depth: infinity", and
		// setDepth(1) sends "1".
		setHeader("Depth", (depth >= 0 ? Integer.toString(depth) : "infinity"));
	}


	/**
	 * Add a property to search for.
	 * 
	 * @param property
	 *            The property to add.
	 */
	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}


	/**
	 * Set the {@link ResponseFilter} to use when parsing the response of this {@link PropFindMethod}.
	 * 
	 * @param filter
	 *            The filter to set
	 */
	public void setPropertyFilter(ResponseFilter filter)
	{
		this.propertyFilter = filter;
	}


	@Override
	public boolean processResponse(HttpResponse response) throws IOException
	{
		boolean ret = false;

		this.statusCode = response.getStatusLine().getStatusCode();

		HttpEntity entity = response.getEntity();

		// Only a 207 status that has a body is parsed, and every other response is stored as text.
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
				// A new parser is created for each response, so the results are always from the
				// latest response.
				this.multiStatusHandler = new MultistatusParser(this.getURI());
				if (this.propertyFilter != null)
				{
					multiStatusHandler.setFilter(this.propertyFilter);
				}
				// The requested properties are handed to the parser together with the optional
				// filter.
				multiStatusHandler.setProps(properties);
				xr.setContentHandler(multiStatusHandler);

				InputSource xmlSource = new InputSource();
				xmlSource.setByteStream(entity.getContent());

				xr.parse(xmlSource);
				// ret becomes true only after parse returns without throwing, so a parse error
				// leaves the method reporting failure.
				ret = true;
			}
			catch (ParserConfigurationException e)
			{
				Logger.verbose("org.dmfs.dav.methods.DavPropFind", "parser Error " + e.getMessage());
			}
			catch (SAXException e)
			{
				Logger.verbose("org.dmfs.dav.methods.DavPropFind", "parser Error " + e.getMessage());
			}

			entity.consumeContent();
		}
		else
		{
			// failed
			responseText = new StringBuilder(1024);
			Logger.verbose("org.dmfs.dav.methods.DavPropFind", "Status: " + this.statusCode);

			if (entity != null)
			{
				// create a buffered reader so we can dump wrong responses
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				String line = null;

				while ((line = reader.readLine()) != null)
				{
					responseText.append(line);
					responseText.append("\n");
					Logger.verbose("org.dmfs.dav.methods.DavPropFind", line);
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


	public Iterator getResponses()
	{
		// Call this only after processResponse has handled a 207 response with a body, because
		// before that there is no parser to ask.
		return multiStatusHandler.getResponses();
	}


	public String getResponseBody()
	{
		return responseText != null ? responseText.toString() : null;
	}


	@Override
	public String getMethod() 
	{
		return "PROPFIND";
	}

}
