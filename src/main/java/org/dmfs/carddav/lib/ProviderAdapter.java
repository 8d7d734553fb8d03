/*
 * Builds the list of account providers that AccountChooserActivity shows, from parallel resource
 * arrays, and draws each one as a row with text and an icon. The constructor walks the arrays by
 * index, keeps only the enabled entries, may narrow them to the visible ones, then shuffles and
 * sorts them by priority. After that the list stays fixed, and getProvider, getCount and getView
 * all index into it.
 */
package org.dmfs.carddav.lib;

import android.accounts.Account;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

final class ProviderAdapter extends BaseAdapter
{
	final AccountChooserActivity activity;

	/**
	 * Both lists hold ProviderInfo objects; providers is what the adapter exposes, and
	 * visibleProviders is used only to filter it in the constructor.
	 */
	private final ArrayList providers = new ArrayList();
	private final ArrayList visibleProviders = new ArrayList();
	private LayoutInflater inflater;


	public ProviderAdapter(AccountChooserActivity activity, Context context, Account[] knownAccounts)
	{
		super();
		this.activity = activity;

		Resources res = context.getResources();

		// The arrays are read in parallel by index, so each must have at least as many items as
		// enabled.
		String[] labels = res.getStringArray(ArrayIds.labels);
		int[] enabled = res.getIntArray(ArrayIds.enabled);
		String[] urls = res.getStringArray(ArrayIds.urls);
		int[] visible = res.getIntArray(ArrayIds.visible);
		TypedArray icons = res.obtainTypedArray(ArrayIds.icons);
		String[] signUpLinks = res.getStringArray(ArrayIds.signUpLinks);
		int[] priorities = res.getIntArray(ArrayIds.priorities);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// An entry counts only when its enabled value is positive; it also needs a positive
		// visible value to count as visible.
		for (int i = 0; i < enabled.length; ++i)
		{
			if (enabled[i] > 0)
			{
				// getResourceId returns -1 for an entry without an icon, and getView then hides
				// the icon.
				ProviderInfo prov = new ProviderInfo(activity, labels[i], urls[i], icons.getResourceId(i, -1), signUpLinks[i], priorities[i]);
				providers.add(prov);
				if (visible[i] > 0)
				{
					visibleProviders.add(prov);
				}
			}
		}
		icons.recycle();
		// When there are fewer known accounts than visible providers, only the visible providers
		// stay; otherwise hidden but enabled ones are offered too. For example, 2 accounts and 3
		// visible providers keep just those 3, while 3 accounts keep every enabled entry.
		if (knownAccounts.length < visibleProviders.size())
		{
			providers.retainAll(visibleProviders);
		}

		// mix up the list and then sort it by priorities (as the sort is stable it will keep the shuffled order)
		Collections.shuffle(providers);
		// After the shuffle, providers with equal priority can appear in a different order each
		// time an adapter is built.
		Collections.sort(providers, new ProviderComparator(this));
	}


	public final ProviderInfo getProvider(int position)
	{
		return (ProviderInfo) providers.get(position);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount()
	{
		return providers.size();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public final Object getItem(int position)
	{
		return getProvider(position);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public final long getItemId(int position)
	{
		// The position doubles as the id, because the list order never changes after construction.
		return position;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ProviderViewHolder holder = null;

		// A new row gets a holder stored in its tag; a recycled row reuses that holder instead of
		// looking up its views again.
		if (convertView == null)
		{
			convertView = inflater.inflate(LayoutIds.providerItem, parent, false);
			holder = new ProviderViewHolder(this, (TextView) convertView.findViewById(android.R.id.text1), (ImageView) convertView.findViewById(android.R.id.icon));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ProviderViewHolder) convertView.getTag();
		}

		ProviderInfo provider = getProvider(position);

		// An empty label or a negative icon id hides that view. The else branches make it visible
		// again, because a recycled row may have been hidden for an earlier provider.
		if (TextUtils.isEmpty(provider.label))
		{
			holder.text.setVisibility(View.GONE);
		}
		else
		{
			holder.text.setText(provider.label);
			holder.text.setVisibility(View.VISIBLE);
		}

		if (provider.iconResId < 0)
		{
			holder.icon.setVisibility(View.GONE);
		}
		else
		{
			holder.icon.setImageResource(provider.iconResId);
			holder.icon.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
