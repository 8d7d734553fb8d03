/*
 * Opens the activity's rename dialog for the long-pressed row's position.
 */
package org.dmfs.dialogtoolbox.activities;

import android.view.View;
import android.widget.AdapterView;

final class MultiselectItemLongClickListener implements AdapterView.OnItemLongClickListener
{

	final MultiselectActivity activity;

	MultiselectItemLongClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		activity.showRenameDialog(position);
		// Returning false marks the long press as not consumed, so the list can still go on to
		// show its context menu.
		return false;
	}

}
