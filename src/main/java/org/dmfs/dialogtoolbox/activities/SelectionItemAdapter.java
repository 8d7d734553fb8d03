/*
 * Renders each SelectionItem as a list row: getView reuses or inflates a row, puts the name in
 * text1, puts the subtitle in text2 or hides it, and paints the color indicator from the item's
 * value when the activity shows colors. The subtitle and layout flags are fixed at construction,
 * while showColors is read from the activity on every call.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.dialogtoolbox.DialogToolboxIds;
import org.dmfs.dialogtoolbox.drawables.GradientFactory;

/**
 * A helper class for the adapter we're using to display entries in multiselect mode.
 */
final class SelectionItemAdapter extends ArrayAdapter
{
	final MultiselectActivity activity;

	private final LayoutInflater inflater;
	private final boolean showSubtitle;
	private final boolean useSecondaryLayout;


	public SelectionItemAdapter(MultiselectActivity activity, Context context, List<SelectionItem> items, boolean showSubtitle,
		boolean useSecondaryLayout)
	{
		// itemLayoutRes is only the base resource here; getView inflates rows itself and picks the
		// layout from useSecondaryLayout.
		super(context, MultiselectActivity.itemLayoutRes, items);

		this.activity = activity;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.showSubtitle = showSubtitle;
		this.useSecondaryLayout = useSecondaryLayout;
	}


	/**
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 * */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final SelectionItem item = (SelectionItem) getItem(position);

		if (item == null)
		{
			return null;
		}

		// Only a null convertView is inflated; a recycled row keeps the layout it was made with,
		// which holds because useSecondaryLayout is final for this adapter.
		if (convertView == null)
		{
			// this relies on the *LayoutRes fields pointing to existing resources
			convertView = inflater.inflate(useSecondaryLayout ? MultiselectActivity.checkedItemLayoutRes : MultiselectActivity.itemLayoutRes, parent,
				false);
		}

		final TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
		final TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

		if (text1 != null)
		{
			text1.setText(item.getName());
		}

		if (showSubtitle)
		{
			if (text2 != null)
			{
				text2.setText(item.getSubtitle());
			}
		}
		else
		{
			text2.setVisibility(View.GONE);
		}

		final View textColor = convertView.findViewById(DialogToolboxIds.color_indicator);

		if (activity.showColors)
		{
			if (textColor != null)
			{
				// The gradient keeps only the value's RGB and uses fixed alphas, so a value of
				// 0x80FF0000 draws as opaque red fading to red with alpha 0xB4 and then 0x96.
				final Drawable bg = GradientFactory.createGradient(item.getValue());
				textColor.setBackgroundDrawable(bg);
			}
		}
		else
		{
			if (textColor != null)
			{
				textColor.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
