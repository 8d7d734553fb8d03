/*
 * Renders the server calendars as list rows with display name, path and a gradient colour chip.
 * Rows for calendars flagged as missing on the server are disabled.
 */
package org.dmfs.caldav.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.dmfs.dialogtoolbox.drawables.GradientFactory;

/**
 * An {@link ArrayAdapter} for the list of calendars on the server. It renders the title, path, and color of a {@link CalendarItem}
 */
final class CalendarListAdapter extends ArrayAdapter
{
	final EditCalendarsActivity activity;
	private final LayoutInflater inflater;

	public CalendarListAdapter(EditCalendarsActivity activity, Context context, List items)
	{
		// The row layout id given here is the same one inflated in getView.
		super(context, EditCalendarsActivity.CalendarRowLayout, items);
		this.activity = activity;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CalendarItem item = (CalendarItem) getItem(position);
		if (item == null)
		{
			// A null item produces a null row view, and any recycled view is dropped.
			convertView = null;
		}
		else
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(EditCalendarsActivity.CalendarRowLayout, parent, false);
			}
			TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
			TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

			// Each text view is optional, so the row layout may omit either one.
			if (text1 != null)
			{
				text1.setText(item.getDisplayName());
			}

			if (text2 != null)
			{
				text2.setText(item.getPath());
			}

			// The layout must contain a color_chip view; there is no null check here.
			convertView.findViewById(R.id.color_chip).setBackgroundDrawable(GradientFactory.createGradient(item.getColor()));
		}
		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		CalendarItem item = (CalendarItem) getItem(position);
		// A row is clickable only while its calendar still exists on the server.
		final boolean missing = item.isMissingOnServer();
		return !missing;
	}
}
