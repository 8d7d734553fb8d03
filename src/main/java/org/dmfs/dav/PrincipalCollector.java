/*
 * Response filter that DavClient.discoverPrincipals attaches to its current-user-principal
 * PROPFIND. Each accepted response adds its principal hrefs to the caller's set, which
 * discoverPrincipals then checks and copies into the client.
 */
package org.dmfs.dav;

import java.util.Iterator;
import java.util.Set;

import org.dmfs.dav.parser.CurrentUserPrincipalProperty;
import org.dmfs.dav.parser.DavResponse;
import org.dmfs.dav.parser.ResponseFilter;
import org.dmfs.log.Logger;

final class PrincipalCollector implements ResponseFilter
{
	final DavClient owner;

	private final Set principalSet;

	PrincipalCollector(final DavClient client, final Set set)
	{
		owner = client;
		principalSet = set;
	}

	@Override
	public boolean accept(final DavResponse response)
	{

		final CurrentUserPrincipalProperty currentUserPrincipal = (CurrentUserPrincipalProperty) response.getProperty("current-user-principal", "DAV:");
		// A missing or unauthenticated principal adds nothing and the response is rejected.
		// discoverPrincipals handles the unauthenticated case by enabling preemptive
		// authentication and retrying.
		if (currentUserPrincipal != null && !currentUserPrincipal.isUnauthenticated())
		{
			for (final Iterator it2 = currentUserPrincipal.getHrefs().iterator(); it2.hasNext();)
			{
				final String principal = (String) it2.next();
				Logger.verbose("org.dmfs.dav.Dav", "user principal: " + principal);
				principalSet.add(principal);
			}

			return true;
		}
		else
		{
			return false;
		}

	}

}
