/*
 * Orders ProviderInfo objects by descending priority: priority 5 sorts before 2, because rhs minus
 * lhs is 2 - 5 = -3.
 */
package org.dmfs.carddav.lib;

import java.util.Comparator;

final class ProviderComparator implements Comparator
{
	final ProviderAdapter adapter;


	ProviderComparator(ProviderAdapter adapter)
	{
		super();
		this.adapter = adapter;
	}


	@Override
	public final int compare(Object _lhs, Object _rhs)
	{
		ProviderInfo lhs = (ProviderInfo) _lhs;
		ProviderInfo rhs = (ProviderInfo) _rhs;

		return rhs.priority - lhs.priority;
	}

}
