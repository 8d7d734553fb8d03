/*
 * Sorts the entries of a change report into the owner client's removedUrls, receivedUrls and
 * changedUrls, and records each kept card's unquoted etag in displayNames. A 507 status makes it
 * call continueSync on the owner instead of handling an item, and a 404 marks the item as removed.
 * Any other entry counts only if its etag status is 200 or 0 and it has a vCard content type, or a
 * .vcf href on the listed host. Accept always returns true.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.log.Logger;
import org.dmfs.util.CodecUtils;

final class ItemChangeHandler implements ResponseFilter
{
	final CardDavClient owner;
	/**
	 * A null or empty token makes status-200 items count as received rather than changed.
	 */
	private final String syncToken;


	ItemChangeHandler(CardDavClient davClient, String syncToken)
	{
		this.owner = davClient;
		this.syncToken = syncToken;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		DavProperty etagProp = response.getProperty("getetag");
		UnknownProperty type = (UnknownProperty) response.getProperty("getcontenttype");

		// Because 507 is checked first, a 507 entry is never recorded as an item.
		if (response.getStatusCode() == 507)
		{
			Logger.verbose("org.dmfs.dav.CardDav", "more to come");
			CardDavClient.continueSync(this.owner);
		}
		else if (response.getStatusCode() == 404 || (etagProp != null && (etagProp.getStatus() == 200 || etagProp.getStatus() == 0)
			&& (type != null && type.getText().toLowerCase().contains("vcard") || response.getHref().toString().toLowerCase().endsWith(".vcf") && this.owner.baseUri
				.getHost().contains("contacts.icloud.com"))))
		{
			// accept to be .vcf files (only icloud then)
			String url = response.getHref().toString();
			if (response.getStatusCode() == 404)
			{
				Logger.verbose("org.dmfs.dav.CardDav", "removed item: " + url + " " + response.getStatusCode());
				this.owner.removedUrls.add(url);
			}
			else if (response.getStatusCode() == 201 || response.getStatusCode() == 0)
			{
				String name = CodecUtils.unquote(((UnknownProperty) etagProp).getText());
				this.owner.displayNames.put(url, name);
				Logger.verbose("org.dmfs.dav.CardDav", "new item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatusCode() + " " + name);
				this.owner.receivedUrls.add(url);
			}
			else if (response.getStatusCode() == 200)
			{
				// On a 200 status the etag is recorded. With a non-empty sync token the url goes
				// to changedUrls, otherwise to receivedUrls.
				String name = CodecUtils.unquote(((UnknownProperty) etagProp).getText());
				this.owner.displayNames.put(url, name);
				// changed card
				if (!TextUtils.isEmpty(syncToken))
				{
					Logger.verbose("org.dmfs.dav.CardDav", "changed item: " + url.substring(url.lastIndexOf('/') + 1) + " " + response.getStatusCode() + " " + name);
					this.owner.changedUrls.add(url);
				}
				else
				{
					this.owner.receivedUrls.add(url);
				}
			}
			// Only entries that passed the filter are recycled; ignored responses are left
			// untouched.
			response.recycle();
		}
		return true;
	}
}
