/*
 * Handles a tap on a list row: when the activity has no following step it finishes at once with
 * the row's position, otherwise the position is only stored in selectedKey.
 */
package org.dmfs.dialogtoolbox.activities;

import android.view.View;
import android.widget.AdapterView;

final class MultiselectItemClickListener implements AdapterView.OnItemClickListener
{

	final MultiselectActivity activity;

	MultiselectItemClickListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!activity.hasNext)
		{
			activity.finishWithResult(position);
		}
		else
		{
			activity.selectedKey = position;
		}
	}

}
