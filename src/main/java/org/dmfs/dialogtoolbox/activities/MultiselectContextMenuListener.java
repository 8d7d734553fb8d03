/*
 * Builds the context menu for a multiselect list row from two activity flags: a rename entry when
 * modifying is allowed and an edit-color entry when color editing is on.
 */
package org.dmfs.dialogtoolbox.activities;

import android.view.ContextMenu;
import android.view.View;

import org.dmfs.dialogtoolbox.DialogToolboxStrings;

final class MultiselectContextMenuListener implements View.OnCreateContextMenuListener
{

	final MultiselectActivity activity;

	MultiselectContextMenuListener(MultiselectActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (activity.allowModify)
		{
			// Item ids 2 and 3 identify these entries when one is chosen; with both flags false
			// the menu gets no items.
			menu.add(0, 2, 0, activity.getString(DialogToolboxStrings.rename));
		}
		if (activity.editColor)
		{
			menu.add(0, 3, 0, activity.getString(DialogToolboxStrings.edit_color));
		}
	}

}
