/*
 * Applies a rename from a dialog: on click the entry takes the text field's current text as its
 * name, then the list adapter redraws and the activity updates its saved preferences.
 */
package org.dmfs.dialogtoolbox.activities;

import android.content.DialogInterface;
import android.widget.EditText;

final class RenameClickListener implements DialogInterface.OnClickListener
{
	final MultiselectActivity activity;

	private final EditText input;
	private final SelectionItem entry;


	RenameClickListener(MultiselectActivity activity, SelectionItem entry, EditText input)
	{
		this.activity = activity;
		this.entry = entry;
		this.input = input;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		entry.setName(this.input.getText().toString());
		activity.adapter.notifyDataSetChanged();
		activity.updateSavedPrefs();
	}

}
