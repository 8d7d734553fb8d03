/*
 * Caches a provider row's text and icon views; the holder sits in the row's tag, so getView can
 * reuse it for recycled rows.
 */
package org.dmfs.carddav.lib;

import android.widget.ImageView;
import android.widget.TextView;

final class ProviderViewHolder
{
	final ProviderAdapter adapter;
	public final TextView text;
	public final ImageView icon;


	public ProviderViewHolder(ProviderAdapter adapter, TextView text, ImageView icon)
	{
		super();
		this.adapter = adapter;
		this.text = text;
		this.icon = icon;
	}
}
