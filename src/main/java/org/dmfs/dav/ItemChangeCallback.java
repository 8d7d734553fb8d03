/*
 * Sorts each entry of a calendar sync report into the owner's sets. A 507 entry tells the owner
 * more results remain, and a 404 entry is recorded as removed, with the ignore listener notified
 * when it ignores that item. Entries with status 201, 0 or 200 and a usable etag pass a content
 * type check, and their unquoted etag is then stored in owner.calendarNames. An entry with status
 * 200 goes to changedUrls when changeTag is non-empty and to addedUrls otherwise; other accepted
 * entries go to addedUrls. Every path returns true.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.util.CodecUtils;

/**
 * Collects new, changed and removed calendar resources from a multistatus response.
 */
final class ItemChangeCallback implements ResponseFilter
{
	/**
	 * The client whose package-visible collections are filled.
	 */
	final CalDavClient owner;
	/**
	 * When null, resources are not checked for a component parameter.
	 */
	private final String componentType;
	/**
	 * A non-empty value switches 200 entries from addedUrls to changedUrls and enables the
	 * new-item log.
	 */
	private final String changeTag;


	@Override
	public boolean accept(DavResponse response)
	{
		String item = response.getHref().toString();
		DavProperty eTag = response.getProperty("getetag");

		if (response.getStatusCode() == 507)
		{
			org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "more to come");
			CalDavClient.handleMoreToCome(owner);
		}
		else if (response.getStatusCode() == 404 || (eTag != null && (eTag.getStatus() == 200 || eTag.getStatus() == 0)))
		{
			// removed
			if (response.getStatusCode() == 404)
			{
				org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "removed item: " + item.substring(item.lastIndexOf('/') + 1) + " " + response.getStatusCode());
				owner.removedUrls.add(item);

				if (owner.ignoredItemListener != null && owner.ignoredItemListener.isIgnored(item))
				{
					owner.ignoredItemListener.notifyIgnored(item);
				}
			}
			// new
			else if (response.getStatusCode() == 201 || response.getStatusCode() == 0)
			{
				if (!(owner.ignoredItemListener != null && owner.ignoredItemListener.isIgnored(item)))
				{
					String eTagValue = CodecUtils.unquote(((UnknownProperty) eTag).getText());
					DavProperty contentType = response.getProperty("getcontenttype");
					// Only a parsed mismatch excludes a resource. A missing content type, one with
					// a non-200 status, or one that throws IllegalArgumentException keeps it. For
					// example, "text/vcard" is skipped, and "text/calendar; component=VTODO" is
					// skipped when componentType is "VEVENT".
					if (contentType != null && contentType instanceof UnknownProperty && contentType.getStatus() == 200) // and if it is there, and has the
																															// right content type
					{
						String contentTypeValue = ((UnknownProperty) contentType).getText();
						try
						{
							ContentType contentTypeParser = new ContentType(contentTypeValue);
							if (!"text/calendar".equalsIgnoreCase(contentTypeParser.mediaType))
							{
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + item.substring(item.lastIndexOf('/') + 1)
									+ " with invalid content type " + contentTypeParser.mediaType);
								return true;
							}
							ContentTypeParameter component = contentTypeParser.getParameter("component");
							if (component != null && componentType != null && !componentType.equalsIgnoreCase(component.value))
							{
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + item.substring(item.lastIndexOf('/') + 1)
									+ " with wrong component type " + component.value);
								return true;
							}
						}
						catch (IllegalArgumentException e)
						{
							org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeValue);
						}
					}
					owner.calendarNames.put(item, eTagValue);
					if (!TextUtils.isEmpty(changeTag))
					{
						org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "new item: " + item.substring(item.lastIndexOf('/') + 1) + " " + response.getStatusCode() + " "
							+ eTagValue);
					}
					owner.addedUrls.add(item);
				}
			}
			// existing
			else if (response.getStatusCode() == 200)
			{
				if (!(owner.ignoredItemListener != null && owner.ignoredItemListener.isIgnored(item)))
				{
					DavProperty contentType = response.getProperty("getcontenttype");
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
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + item.substring(item.lastIndexOf('/') + 1)
									+ " with invalid content type " + contentTypeParser.mediaType);
								return true;
							}
							ContentTypeParameter component = contentTypeParser.getParameter("component");
							if (component != null && componentType != null && !componentType.equalsIgnoreCase(component.value))
							{
								org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "ignoring resource " + item.substring(item.lastIndexOf('/') + 1)
									+ " with wrong component type " + component.value);
								return true;
							}
						}
						catch (IllegalArgumentException e)
						{
							org.dmfs.log.Logger.debug("org.dmfs.dav.CalDav", "could not parse content-type: " + contentTypeValue);
						}
					}

					String eTagValue = CodecUtils.unquote(((UnknownProperty) eTag).getText());
					owner.calendarNames.put(item, eTagValue);
					// With a non-empty changeTag, a 200 entry goes to changedUrls, otherwise to
					// addedUrls. Its etag is stored in calendarNames in both cases.
					if (!TextUtils.isEmpty(changeTag))
					{
						org.dmfs.log.Logger.verbose("org.dmfs.dav.CalDav", "changed item: " + item.substring(item.lastIndexOf('/') + 1) + " " + response.getStatusCode()
							+ " " + eTagValue);
						owner.changedUrls.add(item);
					}
					else
					{
						owner.addedUrls.add(item);
					}
				}
			}

			// Called after any branch that did not return early, once the entry has been recorded
			// or skipped.
			response.recycle();
		}

		return true;
	}


	ItemChangeCallback(CalDavClient aOwner, String aComponentType, String aChangeTag)
	{
		owner = aOwner;
		componentType = aComponentType;
		changeTag = aChangeTag;
	}
}
