/*
 * Gathers the values of every set-valued property in each response into one set supplied by the
 * caller, so duplicates across responses collapse. Accept always returns true.
 */
package org.dmfs.dav;

import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.parser.DavProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.dav.parser.SetProperty;

final class ResponseSetCollector implements ResponseFilter
{
	final CardDavClient visit;
	private final Set collected;


	ResponseSetCollector(CardDavClient visit, Set collected)
	{
		this.visit = visit;
		this.collected = collected;
	}


	@Override
	public final boolean accept(DavResponse response)
	{
		Iterator props = response.getProperties();
		while (props.hasNext())
		{
			DavProperty prop = (DavProperty) props.next();
			// Properties of other types are skipped.
			if (prop instanceof SetProperty)
			{
				SetProperty setProp = (SetProperty) prop;
				collected.addAll(setProp.getValues());
			}
		}
		return true;
	}
}
