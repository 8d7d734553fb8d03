/*
 * Turns the address-data of each response into a VCard and caches it in the owner's cachedCards
 * under the href, with the unquoted etag set as the card's boundary. A single ContentLineReader is
 * created lazily on the owner and then reused by swapping in each new input stream. Parse errors
 * are printed and skipped, and accept always returns true.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.UnknownProperty;
import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.error.InvalidLineException;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.CodecUtils;

final class VCardParser implements ResponseFilter
{

	final CardDavClient owner;


	VCardParser(CardDavClient owner)
	{
		this.owner = owner;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		try
		{
			UnknownProperty data = (UnknownProperty) response.getProperty("address-data", "urn:ietf:params:xml:ns:carddav");
			UnknownProperty etagprop = (UnknownProperty) response.getProperty("getetag");

			// Skipped entries return before recycle: missing etag or data, empty data, an etag
			// status other than 200 or 0, or an href ending in "/".
			if (etagprop == null || data == null || data.isEmpty() || etagprop.getStatus() != 200 && etagprop.getStatus() != 0
				|| response.getHref().toString().endsWith("/"))
			{
				return true;
			}

			final ByteArrayInputStream in = new ByteArrayInputStream(data.getText().getBytes());
			if (owner.vCardParser == null)
			{
				owner.vCardParser = new ContentLineReader(in, "UTF-8", (SyncAdapter.syncOther ? 128 : 0) | 0x1f);
			}
			else
			{
				owner.vCardParser.setInputStream(in);
			}

			// The factory gets the same flag value as the reader; a null result caches nothing.
			VCard card = (VCard) ComponentFactory.createComponent(owner.vCardParser, (SyncAdapter.syncOther ? 128 : 0) | 0x1f);

			if (card != null)
			{
				String etag = etagprop.getText();
				if (!TextUtils.isEmpty(etag))
				{
					card.setBoundary(CodecUtils.unquote(etag));
				}
				owner.cachedCards.put(response.getHref().toString(), card);
			}
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (InvalidLineException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		response.recycle();
		return true;
	}
}
