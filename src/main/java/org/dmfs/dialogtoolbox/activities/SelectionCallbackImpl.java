/*
 * Takes a color picked for one entry and stores it as the entry's value, then redraws the
 * activity's list and calls updateSavedPrefs so the new color is shown and saved.
 */
package org.dmfs.dialogtoolbox.activities;

import org.dmfs.dialogtoolbox.colorpicker.ColorSelectionListener;

final class SelectionCallbackImpl implements ColorSelectionListener
{
	final MultiselectActivity activity;
	private final SelectionItem entry;


	SelectionCallbackImpl(MultiselectActivity activity, SelectionItem entry)
	{
		this.activity = activity;
		this.entry = entry;
	}


	@Override
	public final void onColorSelected(int color)
	{
		this.entry.setValue(color);
		activity.adapter.notifyDataSetChanged();
		activity.updateSavedPrefs();
	}

}
