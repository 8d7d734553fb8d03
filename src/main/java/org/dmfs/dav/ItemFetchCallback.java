/*
 * Records every member of a listed collection: the unquoted etag goes into owner.calendarNames and
 * the href into owner.addedUrls. A member must have an etag with status 200 or 0, a response
 * status of 200, 201 or 0, and must not be ignored by the owner's listener. No content type check
 * is made, and accept returns true in every case.
 */
package org.dmfs.dav;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.util.CodecUtils;

/**
 * Collects the resources of a collection together with their etags.
 */
final class ItemFetchCallback implements ResponseFilter
{
	final CalDavClient owner;
	/**
	 * Compared exactly with each href path to skip the collection itself, so a differing trailing
	 * slash would let the collection through as an item.
	 */
	private final String requestPath;


	@Override
	public boolean accept(DavResponse response)
	{
		// skip the collection itself and anything without a valid etag
		DavProperty eTag = response.getProperty("getetag");
		if (eTag != null && (eTag.getStatus() == 200 || eTag.getStatus() == 0) && !requestPath.equals(response.getHref().getPath()))
		{
			if (response.getStatusCode() == 200 || response.getStatusCode() == 201 || response.getStatusCode() == 0)
			{
				String item = response.getHref().toString();
				if (owner.ignoredItemListener == null || !owner.ignoredItemListener.isIgnored(item))
				{
					String eTagValue = CodecUtils.unquote(((UnknownProperty) eTag).getText());

					owner.calendarNames.put(item, eTagValue);
					org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "item: " + item.substring(item.lastIndexOf('/') + 1) + " " + response.getStatusCode() + " "
						+ eTagValue);
					owner.addedUrls.add(item);
				}
			}
			// Also reached for skipped statuses and ignored items, so every entry with a usable
			// etag is recycled.
			response.recycle();
		}
		return true;
	}


	ItemFetchCallback(CalDavClient aOwner, String aRequestPath)
	{
		owner = aOwner;
		requestPath = aRequestPath;
	}
}
