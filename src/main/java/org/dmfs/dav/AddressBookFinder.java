/*
 * Records every response that is both a collection and an address book, by either of two type
 * names each, in a map the caller supplies and reads afterwards. The key is the href ending in
 * "/", and the value is the displayname or the final path segment. Non-matching responses are
 * ignored, and true is returned in all cases.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.util.Map;

import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResourceTypeProperty;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;

final class AddressBookFinder implements ResponseFilter
{
	final CardDavClient owner;
	private final Map addressBooks;


	AddressBookFinder(CardDavClient davClient, Map addressBooks)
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

				if (!href.endsWith("/"))
				{
					href += "/";
				}

				// A missing or empty displayname falls back to the path: "/dav/home/" becomes
				// "/dav/home", giving "home"; a path of "/" gives "".
				if (TextUtils.isEmpty(name))
				{
					String uri = response.getHref().getPath();
					uri = uri.substring(0, uri.length() + (!uri.endsWith("/") ? 0 : -1));
					name = uri.substring(uri.lastIndexOf("/") + 1);
				}

				// A repeated href overwrites the name stored earlier.
				addressBooks.put(href, name);

			}
		}
		return true;
	}
}
