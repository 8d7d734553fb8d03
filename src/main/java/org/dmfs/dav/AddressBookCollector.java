/*
 * Picks address-book collections out of WebDAV responses. A resource counts when its resource
 * types include a collection type and an address-book type. It is then stored in the caller's map
 * under its href, with the display name or the last path segment as the value. Accept always
 * returns true, so every response passes on.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResourceTypeProperty;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;

final class AddressBookCollector implements ResponseFilter
{
	final CardDavClient owner;
	private final Map addressBooks;


	AddressBookCollector(CardDavClient davClient, Map addressBooks)
	{
		this.owner = davClient;
		this.addressBooks = addressBooks;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		String name = null;
		ResourceTypeProperty resourceProp = (ResourceTypeProperty) response.getProperty("resourcetype");

		if (resourceProp != null)
		{
			Logger.verbose("org.dmfs.dav.CardDav", "resourcetypes " + TextUtils.join(" ", resourceProp.getPrivileges()));
			if ((resourceProp.hasPrivilege("DAV::collection") || resourceProp.hasPrivilege(":collection")) && // generic
																												// collection
				(resourceProp.hasPrivilege("urn:ietf:params:xml:ns:carddav:addressbook") || resourceProp
					.hasPrivilege("http://groupdav.org/:vcard-collection")))
			{ // carddav
																		// collection

				if (response.getProperty("displayname") != null)
				{
					name = ((UnknownProperty) response.getProperty("displayname")).getText();
					Logger.verbose("org.dmfs.dav.CardDav", "addressbook found " + name);
				}

				String href = response.getHref().toString();

				// Appending the slash makes hrefs with and without it map to the same key.
				if (!href.endsWith("/"))
				{
					href += "/";
				}

				// Without a usable displayname the last path segment is taken: "/books/work/"
				// loses its final slash to become "/books/work", and "work" follows the last
				// slash.
				if (TextUtils.isEmpty(name))
				{
					String uri = response.getHref().getPath();
					uri = uri.substring(0, uri.length() + (!uri.endsWith("/") ? 0 : -1));
					name = uri.substring(uri.lastIndexOf("/") + 1);
				}

				addressBooks.put(href, name);

			}
		}
		return true;
	}
}
