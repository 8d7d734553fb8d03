package org.dmfs.dav.methods;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.dmfs.dav.parser.DavProperty;
import org.dmfs.xml.XmlElement;
import org.dmfs.xml.XmlWriter;

/**
 * A sync-collection REPORT Method (RFC 6578) that returns the members of a collection that changed since a sync token.
 */
public final class SyncCollectionReport extends XmlRequest
{
	private Set properties = new HashSet();
	private String syncToken = null;
	private int limit = 0;


	/**
	 * Creates a new {@link SyncCollectionReport}.
	 * 
	 * @param collectionUri
	 *            The URI of the collection to sync.
	 */
	public SyncCollectionReport(URI collectionUri)
	{
		super(collectionUri);
	}


	@Override
	protected HttpEntity createEntity() throws IOException
	{
		StringWriter writer = new StringWriter();
		XmlWriter xmls = new XmlWriter(writer);

		xmls.registerNamespace("DAV:");

		XmlElement sync = new XmlElement("DAV:", "sync-collection");
		xmls.setRootElement(sync);

		// an empty token requests an initial sync
		XmlElement token = new XmlElement("DAV:", "sync-token");
		if (!TextUtils.isEmpty(syncToken))
		{
			token.addText(syncToken);
		}
		sync.addChild(token);
		sync.addChild(new XmlElement("DAV:", "sync-level").addText("1"));

		if (limit > 0)
		{
			sync.addChild(new XmlElement("DAV:", "limit").addChild(new XmlElement("DAV:", "nresults").addText(Integer.toString(limit))));
		}

		XmlElement prop = new XmlElement("DAV:", "prop");
		for (Iterator props = properties.iterator(); props.hasNext();)
		{
			DavProperty p = (DavProperty) props.next();
			prop.addChild(new XmlElement(p.getNamespace(), p.getLocalName()));
		}
		sync.addChild(prop);

		xmls.close();
		return new StringEntity(writer.toString(), "UTF-8");
	}


	/**
	 * Sets the token of the last sync, <code>null</code> or an empty token request all members.
	 */
	public void setSyncToken(String syncToken)
	{
		this.syncToken = syncToken;
	}


	/**
	 * Limits the number of results, 0 means no limit.
	 */
	public void setLimit(int limit)
	{
		this.limit = limit;
	}


	/**
	 * Adds a single property to this report.
	 * 
	 * @param property
	 *            The {@link DavProperty} to add.
	 */
	public void addProperty(DavProperty property)
	{
		properties.add(property);
	}


	/**
	 * Returns the new sync token of the collection, once the response has been parsed.
	 */
	public String getSyncToken()
	{
		return multiStatusHandler != null ? multiStatusHandler.getSyncToken() : null;
	}
}
