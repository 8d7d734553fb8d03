/*
 * Records the calendar members of a listed collection with their unquoted etags, in
 * owner.calendarNames and owner.addedUrls. The collection's own entry, entries without an etag of
 * status 200 or 0, statuses other than 200, 201 or 0, and items the owner's listener ignores are
 * all skipped. Unlike a plain fetch, a member whose content type parses to something other than
 * text/calendar, or whose component parameter differs from componentType, is skipped as well.
 */
package org.dmfs.dav;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.util.CodecUtils;

/**
 * Collects the calendar resources of a collection, skipping resources with a different content type or component.
 */
final class ItemUpdateCallback implements ResponseFilter
{
	final CalDavClient owner;
	/**
	 * Must equal the href path of the collection's own entry exactly, or that entry is processed
	 * as an item.
	 */
	private final String requestPath;
	/**
	 * When null, any component parameter is accepted.
	 */
	private final String componentType;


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

					String shortFileName = item.substring(item.lastIndexOf('/') + 1);
					DavProperty contentType = response.getProperty("getcontenttype");
					// Only a parsed mismatch excludes the resource. A missing, failed or
					// unparsable content type keeps it. For example, "text/calendar;
					// component=VTODO" is dropped when componentType is "VEVENT" and kept when
					// componentType is null.
					if (contentType != null && contentType instanceof UnknownProperty && contentType.getStatus() == 200) // and
																															// if
																															// it
																															// is
																															// there,
																															// and
																															// has
																															// the
																															// right
																															// content
																															// type
					{
						String contentTypeValue = ((UnknownProperty) contentType).getText();
						try
						{
							ContentType contentTypeParser = new ContentType(contentTypeValue);
							if (!"text/calendar".equalsIgnoreCase(contentTypeParser.mediaType))
							{
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + shortFileName
									+ " with invalid content type " + contentTypeParser.mediaType);
								return true;
							}
							ContentTypeParameter component = contentTypeParser.getParameter("component");
							if (component != null && componentType != null && !componentType.equalsIgnoreCase(component.value))
							{
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + shortFileName
									+ " with wrong component type " + component.value);
								return true;
							}
						}
						catch (IllegalArgumentException e)
						{
							org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeValue);
						}
					}

					org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "item: " + shortFileName + " " + response.getStatusCode() + " " + eTagValue);
					owner.calendarNames.put(item, eTagValue);
					owner.addedUrls.add(item);
				}
			}
			// The early returns above skip this recycle, so filtered-out entries are not recycled.
			response.recycle();
		}
		return true;
	}


	ItemUpdateCallback(CalDavClient aOwner, String aRequestPath, String aComponentType)
	{
		owner = aOwner;
		requestPath = aRequestPath;
		componentType = aComponentType;
	}
}
