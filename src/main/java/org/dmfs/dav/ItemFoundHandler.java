/*
 * Collects the items of a listing response into the owner's receivedUrls and stores each unquoted
 * etag in displayNames, keyed by href. On hosts other than the listed ones, an item is kept only
 * if its href does not end in "/". It also needs a non-empty content type mentioning vcard, or a
 * .vcf href on the matched host, and an etag status of 200 or 0. Everything else is logged and
 * skipped, and accept always returns true.
 */
package org.dmfs.dav;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

final class ItemFoundHandler implements ResponseFilter
{
	final CardDavClient owner;


	ItemFoundHandler(CardDavClient davClient)
	{
		this.owner = davClient;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		UnknownProperty type = (UnknownProperty) response.getProperty("getcontenttype");
		DavProperty etagProp = response.getProperty("getetag");
		String url = response.getHref().toString();

		// on Google hosts every item not ending with "/" is taken, elsewhere only valid vCard results
		if (("google.com".equals(this.owner.baseUri.getHost()) || "www.googleapis.com".equals(this.owner.baseUri.getHost())) && !url.endsWith("/")
			|| type != null && etagProp != null && !type.isEmpty()
			&& (type.getText().toLowerCase().contains("vcard") || url.toLowerCase().endsWith(".vcf") && this.owner.baseUri.getHost().contains("contacts.icloud.com"))
			&& (etagProp.getStatus() == 200 || etagProp.getStatus() == 0) && !url.endsWith("/"))
		{
			String name = CodecUtils.unquote(((UnknownProperty) etagProp).getText());
			this.owner.displayNames.put(url, name);

			// A kept item with any other status still has its etag recorded but is not added to
			// receivedUrls.
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201 || response.getStatusCode() == 0)
			{
				Logger.verbose("org.dmfs.dav.CardDav", "found item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatusCode() + " " + name + "  " + type.getText());
				this.owner.receivedUrls.add(url);
			}
			response.recycle();
		}
		else
		{
			Logger.info("org.dmfs.dav.CardDav", "ignoring non-contact result " + url + " with content-type: " + (type == null ? "null" : type.getText()));
		}
		return true;
	}
}
