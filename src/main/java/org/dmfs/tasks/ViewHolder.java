/*
 * Caches one row's looked-up views; ListSelectionAdapter fills them after inflating the row and
 * stores the holder as the view's tag.
 */
package org.dmfs.tasks;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public final class ViewHolder
{
	TextView title;
	TextView subtitle;
	CheckBox checkBox;
	View colorView;
	final ListSelectionAdapter adapter;


	public ViewHolder(ListSelectionAdapter adapter)
	{
		this.adapter = adapter;
	}
}
